/*
 * Shows a paged list of messages in a pull-to-refresh list. The first page is requested in
 * onCreate. Pulling down clears the list and restarts at page 1; pulling up requests pageNum. Each
 * request posts user_id, pageNum and time_stamp with a signature. On code 200, parseMesList
 * appends the body array and advances the page. The Handler only reports code 1005 and failures.
 */
package com.melsavan.mi.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melsavan.mi.R;
import com.melsavan.mi.adapter.MesAdapter;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.mode.json.Mes;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;
import com.melsavan.mi.utils.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 消息列表 界面的Fragment类（MesListActivity 的内容）
 * 下拉从第1页重新加载，上拉加载下一页；pageNum 只在取到非空的一页后前进。
 */
public class MesFragment extends Fragment {
    PullToRefreshListView pullToRefreshListView;
    ListView listView;
    MesAdapter mesAdapter;
    Gson gson;
    Dialog loadingDialog;
    private ArrayList<Mes> mesList = null;
    private LoadControler loadControler = null;
    /**
     * The next page to fetch, starting at 1. It advances only after a non-empty page has been
     * appended, so an empty reply leaves it unchanged and the next pull asks for the same page
     * again.
     */
    int pageNum = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        // This request starts before onCreateView runs, so the success and error callbacks check
        // pullToRefreshListView for null before ending the refresh.
        requestMesList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myLayout = inflater.inflate(R.layout.fragment_mes_list_layout, container, false);

        pullToRefreshListView = (PullToRefreshListView) myLayout.findViewById(R.id.pull_refresh_list);
        listView = pullToRefreshListView.getRefreshableView();
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is reset to 1 before the request. Clearing the list first removes the
                // old rows during the reload and keeps page 1 from being appended after them.
                pageNum = 1;
                if (mesList != null) {
                    mesList.clear();
                    mesAdapter.notifyDataSetChanged();
                }
                requestMesList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestMesList();
                pullToRefreshListView
                        .getLoadingLayoutProxy(false, true).setLastUpdatedLabel("加载第" + pageNum + "页");
            }
        });
        return myLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadControler != null) {
            loadControler.cancel();
            loadControler = null;
        }
        // Removes pending messages so no tip appears after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private void requestMesList() {
        String user_id = (String) SPUtils.get(getActivity(), "user_id", "");
        long time = System.currentTimeMillis();
        // The same three values are put into both the signed map and the posted map. The signature
        // is computed over paramMap only, so a parameter added to one map must also be added to
        // the other.
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("user_id", user_id + "");
        paramMap.put("pageNum", pageNum + "");
        paramMap.put("time_stamp", time + "");
        RequestMap map = new RequestMap();
        map.put("sign", SignUtils.sign("YOUR_API_SECRET", paramMap));
        map.put("user_id", user_id + "");
        map.put("time_stamp", time + "");
        map.put("pageNum", pageNum + "");
        // The listener does not read the action id 0.
        loadControler = RequestManager.getInstance().post(Constants.Url.MES_LIST_URL, map, requestListener, 0);
    }

    RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

        @Override
        public void onRequest() {
            loadingDialog = LoadingDialog.createLoadingDialog(getActivity(), getString(R.string.loading_text));
            loadingDialog.show();
        }

        @Override
        public void onSuccess(String response, String url, int actionId) {
            loadingDialog.dismiss();
            // The pull indicator is ended on every reply, whether it succeeds or fails.
            if (pullToRefreshListView != null) {
                pullToRefreshListView.onRefreshComplete();
            }
            try {
                JSONObject responseJson = new JSONObject(response);
                if (responseJson.getInt("code") == 200) {
                    parseMesList(responseJson);
                    handler.sendEmptyMessage(200);
                } else if (responseJson.getInt("code") == 1005) {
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
        public void onError(String error, String url, int actionId) {
            loadingDialog.dismiss();
            if (pullToRefreshListView != null) {
                pullToRefreshListView.onRefreshComplete();
            }
            handler.sendEmptyMessage(400);
        }
    };

    /**
     * 把 body 的消息接到 mesList 之后；适配器只在第一页非空时建一次，之后只通知刷新。
     */
    private void parseMesList(JSONObject responseJson) throws Exception {
        // Gson reads body as an array of Mes, with a TypeToken supplying the generic list type. If
        // body is missing, an exception is thrown, and onSuccess turns it into message 400.
        ArrayList<Mes> mess = gson.fromJson(responseJson.getJSONArray("body").toString(),
                new TypeToken<ArrayList<Mes>>() {
                }.getType());
        // An empty page leaves pageNum, the list and the adapter untouched. For example, after two
        // pages pageNum is 3, and an empty page 3 keeps it at 3.
        if (mess != null && mess.size() > 0) {
            pageNum++;
            if (mesList == null) {
                mesList = new ArrayList<Mes>();
            }
            mesList.addAll(mess);
            if (mesAdapter == null) {
                // The adapter holds mesList itself, so the later addAll and clear calls show up
                // after notifyDataSetChanged.
                mesAdapter = new MesAdapter(getActivity(), mesList, false);
                pullToRefreshListView.setAdapter(mesAdapter);
            } else {
                mesAdapter.notifyDataSetChanged();
            }
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() != null) {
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
