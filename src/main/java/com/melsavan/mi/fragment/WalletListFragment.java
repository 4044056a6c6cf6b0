/*
 * Shows the signed-in user's wallet entries as a paged list with pull-to-refresh in both
 * directions. onCreate asks for page 1 straight away. Pulling down resets to page 1, empties the
 * list and asks again; pulling up asks for the next page. requestWalletList signs and posts the
 * user id, page number and timestamp. The shared requestListener then shows a loading dialog,
 * parses a successful reply into walletList, and posts a result code to handler, which shows a
 * toast for failures. loadControler keeps the latest request so onDestroy can cancel it.
 */
package com.melsavan.mi.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melsavan.mi.R;
import com.melsavan.mi.adapter.AddressAdapter;
import com.melsavan.mi.adapter.WalletAdapter;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.mode.json.Results_Wallet;
import com.melsavan.mi.mode.json.Wallet;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;
import com.melsavan.mi.utils.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 账户页面 界面的Fragment类
 *
 */
public class WalletListFragment extends Fragment implements View.OnClickListener {
    /**
     * Wraps listView; the mode set in onCreateView turns on both the pull-down and pull-up
     * gestures.
     */
    PullToRefreshListView pullToRefreshListView;
    ListView listView;
    WalletAdapter walletAdapter;
    Gson gson;
    /**
     * Pages received so far, appended in order; it stays null until the first non-empty page
     * arrives. walletAdapter holds this same list object, so clearing it or adding to it and then
     * notifying updates the rows shown.
     */
    private ArrayList<Wallet> walletList = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        gson = new Gson();
        requestWalletList();
    }


    /**
     * A new dialog is made in each onRequest; onSuccess, onError and onDestroy dismiss whichever
     * one was made last.
     */
    Dialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myLayout = inflater.inflate(R.layout.fragment_wallet_list_layout, container, false);

        pullToRefreshListView = (PullToRefreshListView)myLayout.findViewById(R.id.pull_refresh_list);
        listView = pullToRefreshListView.getRefreshableView();
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The list is cleared in place rather than replaced, so the adapter, which holds
                // the same list, shows it empty at once.
                pageNum = 1;
                if(walletList != null){
                    walletList.clear();
                    walletAdapter.notifyDataSetChanged();
                }
                requestWalletList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The request is asynchronous, so pageNum has not changed yet when the label is
                // set; it names the page being fetched. For example, after page 1 has loaded,
                // pageNum is 2 and the label reads "加载第2页".
                requestWalletList();
                pullToRefreshListView
                        .getLoadingLayoutProxy(false, true).setLastUpdatedLabel("加载第" + pageNum + "页");
            }
        });
        return myLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancel the last request so its callbacks do not run against a destroyed fragment, and
        // close the loading dialog they would have closed. Then drop any queued toast messages.
        if(loadControler != null){
            loadControler.cancel();
            loadingDialog.dismiss();
            loadControler = null;
        }
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    public void onClick(View v) {
        // Only the back button is handled; it closes the whole host activity.
        switch(v.getId()){
            case R.id.frame_layout_back:
                getActivity().finish();
                break;
        }
    }

    /**
     * Overwritten by every requestWalletList call, so only the newest request can be cancelled.
     */
    private LoadControler loadControler = null;
    /**
     * The next page to ask for. It starts at 1, parseWalletList raises it only after a non-empty
     * page, and a pull-down sets it back to 1.
     */
    int pageNum = 1;

    private void requestWalletList(){
        // When no user_id is stored, the empty default is still sent and signed.
        String user_id = (String) SPUtils.get(getActivity(),"user_id","");
        // The time is taken once so that the signed timestamp and the sent timestamp are the same
        // value.
        long time = System.currentTimeMillis();
        Map<String,String> paramMap = new HashMap<>();
        paramMap.put("user_id",user_id+"");
        paramMap.put("pageNum",pageNum+"");
        paramMap.put("time_stamp",time+"");
        RequestMap map = new RequestMap();
        // The signature covers exactly user_id, pageNum and time_stamp with the same values sent
        // below; a new request field added only to map would be sent unsigned.
        map.put("sign", SignUtils.sign("YOUR_APP_SECRET",paramMap));
        map.put("user_id",user_id+"");
        map.put("time_stamp",time+"");
        map.put("pageNum",pageNum+"");
        loadControler = RequestManager.getInstance().post(Constants.Url.REQUEST_WALLET, map, requestListener, 0);
    }

    RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

        @Override
        public void onRequest() {
            loadingDialog = LoadingDialog.createLoadingDialog(getActivity(), getString(R.string.loading_text));
            loadingDialog.show();
        }

        @Override
        public void onSuccess(String response, String method, int errorCode) {
            // The dialog and the refresh spinner are stopped before parsing, so they end whatever
            // the result.
            loadingDialog.dismiss();
            pullToRefreshListView.onRefreshComplete();
            JSONObject responseJson;
            try {
                responseJson = new JSONObject(response);
                // Code 200 parses the page; 1005 selects a specific tip; any other code, or a
                // failure such as a reply that is not JSON or has no "code", falls through to the
                // generic 400 toast.
                if (responseJson.getInt("code") == 200) {
                    parseWalletList(response);
                    // Message 200 does nothing in handler; the list was already updated inside
                    // parseWalletList.
                    handler.sendEmptyMessage(200);
                }else if(responseJson.getInt("code") == 1005){
                    handler.sendEmptyMessage(1005);
                } else {
                    handler.sendEmptyMessage(400);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(400);
            }
        }

        @Override
        public void onError(String error, String method, int errorCode) {
            loadingDialog.dismiss();
            if (pullToRefreshListView != null) {
                pullToRefreshListView.onRefreshComplete();
            }
            handler.sendEmptyMessage(400);
        }
    };

    private AddressAdapter adapter;
    private TextView commonRightTv;
    private View frame_layout_back;
    /**
     * Parses the whole reply into Results_Wallet and appends its body to walletList. A null or
     * empty body changes nothing, so pageNum stays put and the next pull-up asks for the same page
     * again. The adapter is created and attached once; later pages only notify it. Parse errors
     * are printed and ignored, so the 200 message is still sent.
     */
    private void parseWalletList(String response){
        try {
            Results_Wallet wallets_Result = gson.fromJson(response, Results_Wallet.class);
            if(wallets_Result != null) {
                ArrayList<Wallet> wallets = wallets_Result.getBody();
                if (wallets != null && wallets.size() > 0) {
                    // For example, a 10-item reply for page 1 moves pageNum to 2, and the next
                    // pull-up asks for page 2.
                    pageNum++;
                    if (walletList == null) {
                        walletList = new ArrayList<Wallet>();
                    }
                    walletList.addAll(wallets);
                    if (walletAdapter == null) {
                        walletAdapter = new WalletAdapter(getActivity(), walletList);
                        pullToRefreshListView.setAdapter(walletAdapter);
                    } else {
                        walletAdapter.notifyDataSetChanged();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns the result codes from requestListener into toasts. Messages that arrive after the
     * fragment has lost its activity are dropped by the getActivity() check, because getString and
     * the toast need it.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(getActivity() != null) {
                switch (msg.what) {
                    case 200:
                        break;
                    case 1005:
                        T.show(getActivity(), getString(R.string.no_added_receiver_tip), Toast.LENGTH_SHORT);
                        break;
                    case 400:
                        T.show(getActivity(), getString(R.string.error_text), Toast.LENGTH_SHORT);
                        break;
                }
            }
        }
    };

}
