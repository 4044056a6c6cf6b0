/*
 * Shows a paged list of Cover records fetched from Constants.Url.COVER_QUERY, and lets the user
 * submit a box count to Constants.Url.COVER_ADD. onCreate requests the first page.
 * requestListener's onSuccess reads the JSON code, calls parseCoverList on 200 and then posts a
 * code to handler, which shows toasts and the err text. parseCoverList appends the page to
 * coverList, updates the two limits and advances pageNum. onClick checks the typed count against
 * those limits before requestAddCover posts it, and a successful add resets pageNum, clears the
 * list and reloads page 1.
 */
package com.melsavan.mi.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.melsavan.mi.adapter.CoverAdapter;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.mode.json.Cover;
import com.melsavan.mi.mode.json.Results_Cover;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;
import com.melsavan.mi.utils.StringUtils;
import com.melsavan.mi.utils.T;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Both request paths share loadingDialog and loadControler, and both report results through the
 * single handler below.
 */
public class CoverListFragment extends Fragment implements View.OnClickListener {
    TextView err;
    TextView cover_text;
    PullToRefreshListView pullToRefreshListView;
    private AddressAdapter adapter;
    Button add_cover;
    EditText number;
    ListView listView;
    CoverAdapter coverAdapter;
    Dialog loadingDialog;
    /**
     * Stays null until the first non-empty page arrives. Pull-down and a successful add clear it
     * in place, so the adapter, which holds this same list, empties with it.
     */
    private ArrayList<Cover> coverList = null;
    /**
     * Holds the latest request from either requestCoverList or requestAddCover, because each call
     * overwrites it; onDestroy cancels only that one.
     */
    private LoadControler loadControler = null;
    Gson gson;
    Results_Cover cover_Result;
    /**
     * Next page to request. It is reset to 1 by pull-down and by a successful add, and incremented
     * in parseCoverList only when the page was non-empty.
     */
    int pageNum = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        gson = new Gson();
        // The first page is requested as soon as the fragment is created, not in onResume, so
        // returning to the fragment does not reload it.
        requestCoverList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myLayout = inflater.inflate(R.layout.fragment_cover_list_layout,
                container, false);
        pullToRefreshListView = (PullToRefreshListView) myLayout
                .findViewById(R.id.pull_refresh_list);
        add_cover = (Button) myLayout.findViewById(R.id.add_cover);
        number = (EditText) myLayout.findViewById(R.id.number);
        err = (TextView) myLayout.findViewById(R.id.err);
        cover_text = (TextView) myLayout.findViewById(R.id.cover_text);
        // A blank fills the count slot until parseCoverList formats the same string with
        // MaxEmptyBottleNum.
        cover_text.setText(String.format(getString(R.string.cover_text), " "));
        add_cover.setOnClickListener(this);
        listView = pullToRefreshListView.getRefreshableView();
        // Only pull-down is enabled, so the empty onPullUpToRefresh is not reached and later pages
        // are not fetched by pulling up.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // pageNum is reset before the request so it asks for page 1, and coverList
                        // is cleared instead of replaced so coverAdapter keeps its reference.
                        pageNum = 1;
                        if (coverList != null) {
                            coverList.clear();
                            coverAdapter.notifyDataSetChanged();
                        }
                        requestCoverList();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {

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
        // Cancelling the pending request and clearing queued messages stops callbacks from
        // reaching this fragment's views after it is destroyed. The loading dialog, which only
        // those callbacks close, is closed here.
        if (loadControler != null) {
            loadControler.cancel();
            loadingDialog.dismiss();
            loadControler = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frame_layout_back:
                getActivity().finish();
                break;
            case R.id.add_cover:
                String num = number.getText().toString();
                // minNum is the smaller of the two limits. For example, MaxEmptyBottleNum 5 and
                // recycleBox 3 give 3, so an input of 4 is refused with a toast naming 3. Both
                // limits start at 0, so before any page is parsed every nonzero count is refused.
                int minNum = 0;
                if (MaxEmptyBottleNum > recycleBox) {
                    minNum = recycleBox;
                } else {
                    minNum = MaxEmptyBottleNum;
                }

                if (StringUtils.isNull(num)) {
                    T.show(getActivity(), "申请数量不能为空", Toast.LENGTH_SHORT);
                } else if (Integer.valueOf(num) == 0) {
                    T.show(getActivity(), "无法申请退0箱", Toast.LENGTH_SHORT);
                } else if (Integer.valueOf(num) > minNum) {
                    T.show(getActivity(), "抱歉，你目前可申请的最大退瓶箱数为" + minNum + "箱", Toast.LENGTH_SHORT);
                } else {
                    // The count is sent as the typed string, unchanged.
                    requestAddCover(num);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The sign is computed over userId, pageNum and time_stamp only. The request map repeats those
     * same values beside sign. user_id falls back to "" when nothing is stored.
     */
    private void requestCoverList() {
        String user_id = (String) SPUtils.get(getActivity(), "user_id", "");
        long time = System.currentTimeMillis();
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("userId", "" + user_id);
        paramMap.put("pageNum", "" + pageNum);
        paramMap.put("time_stamp", "" + time);
        RequestMap map = new RequestMap();
        map.put("sign", SignUtils.sign("YOUR_APP_SECRET", paramMap));
        map.put("userId", "" + user_id);
        map.put("time_stamp", "" + time);
        map.put("pageNum", "" + pageNum);
        // Replacing loadControler here means a list reload started after an add becomes the
        // request that onDestroy cancels.
        loadControler = RequestManager.getInstance().post(
                Constants.Url.COVER_QUERY, map, requestListener, 0);
    }


    RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
        @Override
        public void onRequest() {
            // A new dialog is created for every request; onSuccess and onError of this listener
            // dismiss it.
            loadingDialog = LoadingDialog.createLoadingDialog(getActivity(), getString(R.string.loading_text));
            loadingDialog.show();
        }

        @Override
        public void onSuccess(String response, String url, int actionId) {
            loadingDialog.dismiss();
            // Ends the pull spinner whether the load came from a pull or from onCreate.
            pullToRefreshListView.onRefreshComplete();
            Log.d("pqy", response);
            try {
                JSONObject responseJson = new JSONObject(response);
                // parseCoverList runs on this callback before message 200 is posted, so by the
                // time the handler sees 200 the list and limits are already updated.
                if (responseJson.getInt("code") == 200) {
                    parseCoverList(response);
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
        public void onError(String errorMsg, String url, int actionId) {
            loadingDialog.dismiss();
            pullToRefreshListView.onRefreshComplete();
            handler.sendEmptyMessage(400);
        }
    };
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the fragment is detached are dropped, so the toasts never
            // get a null context.
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case 200:
                    // Nothing more to do here, because parseCoverList has already filled the
                    // list and the limits.
                    break;
                case 1005:
                    T.show(getActivity(), getString(R.string.no_added_receiver_tip), Toast.LENGTH_SHORT);
                    break;
                case 400:
                    // Code 400 both shows the err text and raises a toast, whereas an empty page
                    // in parseCoverList only shows the err text.
                    err.setVisibility(View.VISIBLE);
                    err.setText("没有回收记录");
                    T.show(getActivity(), getString(R.string.error_text), Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

    /**
     * MaxEmptyBottleNum and recycleBox are read before the list, so the limits update even when
     * the page is empty. Any exception, including one from a missing body, is reported as message
     * 400 and the earlier state is kept.
     */
    private void parseCoverList(String response) {
        try {
            cover_Result = gson.fromJson(response, Results_Cover.class);
            if (cover_Result != null) {
                MaxEmptyBottleNum = cover_Result.getBody().getMaxEmptyBottleNum();
                // The count slot is filled with the value just read, and the text is rewritten on
                // every page.
                cover_text.setText(String.format(getString(R.string.cover_text), "" + MaxEmptyBottleNum));
                recycleBox = cover_Result.getBody().getRecycleBox();
                List<Cover> covers = cover_Result.getBody()
                        .getEmptyBottleRecoveryList();
                if (covers != null && covers.size() > 0) {
                    pageNum++;
                    if (coverList == null) {
                        coverList = new ArrayList<Cover>();
                    }
                    coverList.addAll(covers);
                    // The adapter is created once over coverList; later pages only call
                    // notifyDataSetChanged.
                    if (coverAdapter == null) {
                        coverAdapter = new CoverAdapter(getActivity(),
                                coverList);
                        pullToRefreshListView.setAdapter(coverAdapter);
                    } else {
                        coverAdapter.notifyDataSetChanged();
                    }
                    err.setVisibility(View.GONE);
                } else {
                    err.setVisibility(View.VISIBLE);
                    err.setText("没有回收记录");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(400);
        }
    }

    /**
     * Both limits are written by parseCoverList and read by onClick to cap the count a user may
     * submit.
     */
    int MaxEmptyBottleNum = 0;
    int recycleBox = 0;

    /**
     * The signed parameters are userId, pageNum, exceptRecoveryNum and time_stamp, and the same
     * values are sent beside sign.
     */
    private void requestAddCover(String number) {
        String user_id = (String) SPUtils.get(getActivity(), "user_id", "");
        long time = System.currentTimeMillis();
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("userId", "" + user_id);
        paramMap.put("pageNum", "" + pageNum);
        paramMap.put("exceptRecoveryNum", number);
        paramMap.put("time_stamp", "" + time);
        RequestMap map = new RequestMap();
        map.put("sign", SignUtils.sign("YOUR_APP_SECRET", paramMap));
        map.put("userId", "" + user_id);
        map.put("exceptRecoveryNum", number);
        map.put("time_stamp", "" + time);
        map.put("pageNum", "" + pageNum);
        // Uses requestListener_Add, so the add response never goes through parseCoverList
        // directly.
        loadControler = RequestManager.getInstance().post(
                Constants.Url.COVER_ADD, map, requestListener_Add, 0);
    }

    RequestManager.RequestListener requestListener_Add = new RequestManager.RequestListener() {
        @Override
        public void onRequest() {
            loadingDialog = LoadingDialog.createLoadingDialog(getActivity(), getString(R.string.loading_text));
            loadingDialog.show();
        }

        @Override
        public void onSuccess(String response, String url, int actionId) {
            loadingDialog.dismiss();
            try {
                JSONObject responseJson = new JSONObject(response);
                // On code 200 the server's msg is shown, the input is cleared and page 1 is
                // reloaded, so the new record and the updated limits appear.
                if (responseJson.getInt("code") == 200) {
                    T.show(getActivity(), responseJson.getString("msg"), Toast.LENGTH_SHORT);
                    number.setText("");
                    pageNum = 1;
                    if (coverList != null) {
                        coverList.clear();
                        coverAdapter.notifyDataSetChanged();
                    }
                    requestCoverList();
                } else {
                    // Any other code only shows the server's msg; the input and the list stay as
                    // they were.
                    T.show(getActivity(), responseJson.getString("msg"), Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(400);
            }
        }

        @Override
        public void onError(String errorMsg, String url, int actionId) {
            // A network error here only closes the dialog; no toast or err text is shown.
            loadingDialog.dismiss();
        }
    };
}
