/*
 * Lists DiscountCard records page by page from Constants.Url.REQUEST_DISCOUNT_CARD in one of two
 * modes chosen by the flagCard argument. With flagCard true, the default, it requests status "0",
 * shows every card and allows pulling in both directions. With flagCard false it requests status
 * "1", keeps only the cards that fit the cartList passed in, and a tap on a card returns that card
 * to the calling activity with result code 280. requestListener builds discountCards on the
 * network callback and then posts 200, and handler's refreshListView creates or notifies the
 * adapter.
 */
package com.melsavan.mi.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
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
import com.melsavan.mi.activity.FragmentManagementActivity;
import com.melsavan.mi.adapter.DiscountAdapter;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.mode.Product;
import com.melsavan.mi.mode.json.DiscountCard;
import com.melsavan.mi.mode.json.Results;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;
import com.melsavan.mi.utils.T;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DiscountCardFragment extends Fragment implements
        View.OnClickListener {
    PullToRefreshListView pullToRefreshListView;
    private DiscountAdapter adapter;
    ListView listView;
    Dialog loadingDialog;
    Gson gson;
    LinearLayout layout_wallet;
    TextView text_err;
    TextView my_wallet;
    /**
     * Stays null until a card is kept. In cart mode it stays null when no card fits, which is the
     * case that shows text_err.
     */
    private ArrayList<DiscountCard> discountCards = null;
    private LoadControler loadControler = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadControler != null) {
            loadControler.cancel();
            loadControler = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without a bundle flagCard keeps its default of true. With a bundle that lacks the
            // key, getBoolean returns false, which switches to cart mode.
            flagCard = bundle.getBoolean("flagCard");
            if (!flagCard) {
                // index and cartList are read only in cart mode, and only cart mode uses them.
                index = bundle.getInt("index");
                cartList = bundle.getParcelableArrayList("cartList");
            }
        }
        gson = new Gson();
        requestDiscountList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myLayout = inflater.inflate(
                R.layout.fragment_discount_list_layout, container, false);
        text_err = (TextView) myLayout.findViewById(R.id.text_err);
        my_wallet = (TextView) myLayout.findViewById(R.id.my_wallet);
        // The balance is read from SPUtils under "mywallet", defaulting to "0", and is set only
        // once when the view is created.
        my_wallet.setText(getString(R.string.my_wallet) + "\t\t\t ￥"
                + SPUtils.get(getActivity(), "mywallet", "0"));
        layout_wallet = (LinearLayout) myLayout.findViewById(R.id.layout_wallet);
        layout_wallet.setOnClickListener(this);
        pullToRefreshListView = (PullToRefreshListView) myLayout
                .findViewById(R.id.pull_refresh_list);
        listView = pullToRefreshListView.getRefreshableView();
        // BOTH is set first and then overridden in cart mode, so only the full list can page with
        // a pull-up.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        if (!flagCard) {
            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }

        pullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Restarts from page 1 and clears the shared list in place; the adapter
                        // may still be null if no page has loaded yet, so it is notified only when
                        // it exists.
                        pageNum = 1;
                        if (discountCards != null) {
                            discountCards.clear();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        requestDiscountList();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        requestDiscountList();
                        // pageNum advances only in onSuccess, so these labels show the page being
                        // fetched. For example, after page 1 has loaded pageNum is 2, and both
                        // labels name page 2.
                        pullToRefreshListView.getLoadingLayoutProxy(false, true)
                                .setLastUpdatedLabel("加载第" + pageNum + "页");
                        pullToRefreshListView.getLoadingLayoutProxy(false, true)
                                .setRefreshingLabel("正在加载第" + pageNum + "页");
                    }
                });
        initView();

        return myLayout;

    }

    private void initView() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position counts the header row that the pull-to-refresh list adds, so
                // subtracting 1 indexes discountCards.
                final DiscountCard dis = discountCards.get(position - 1);
                if (!flagCard) {
                    // pos keeps the raw position. Tapping the selected row again clears the
                    // selection without leaving. Tapping another row selects it, returns the card
                    // and its couponId under "index" with result 280, and finishes the activity.
                    // In full mode a tap has no effect.
                    if (pos == position) {
                        pos = -1;
                        adapter.setSeclection(-1);
                        adapter.notifyDataSetChanged();
                    } else {
                        pos = position;
                        adapter.setSeclection(position - 1);
                        adapter.notifyDataSetChanged();
                        Intent data = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("discountCard", dis);
                        bundle.putInt("index", dis.getCouponId());
                        getActivity().setResult(280,
                                                data.putExtras(bundle));
                        getActivity().finish();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_wallet:
                // Opens FragmentManagementActivity with the wallet title and tag 1.
                startActivity(new Intent(getActivity(), FragmentManagementActivity.class).putExtra("titleName", R.string.wallet_detailed).putExtra("tag", 1));
                break;
            default:
                break;
        }
    }

    /**
     * index is the row passed in the arguments; refreshListView hands it to setSeclection when the
     * cart-mode adapter is first created.
     */
    int index = -1;
    boolean flagCard = true;
    int pageNum = 1;
    ArrayList<Product> cartList;

    private void requestDiscountList() {
        String user_id = (String) SPUtils.get(getActivity(), "user_id", "");
        long time = System.currentTimeMillis();
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("userId", "" + user_id);
        paramMap.put("time_stamp", "" + time);
        paramMap.put("pageNum", "" + pageNum);
        RequestMap map = new RequestMap();
        // status is "0" in full mode and "1" in cart mode, and it is part of the signed parameters
        // as well as the sent map.
        if (flagCard) {
            paramMap.put("status", "0");
            map.put("status", "0");
        } else {
            paramMap.put("status", "1");
            map.put("status", "1");
        }
        map.put("pageNum", "" + pageNum);
        map.put("sign", SignUtils.sign("YOUR_APP_SECRET", paramMap));
        map.put("userId", "" + user_id);
        map.put("time_stamp", "" + time);
        loadControler = RequestManager.getInstance().post(
                Constants.Url.REQUEST_DISCOUNT_CARD, map, requestListener, 0);
    }


    RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
        @Override
        public void onRequest() {
            loadingDialog = LoadingDialog.createLoadingDialog(getActivity(), getString(R.string.loading_text));
            loadingDialog.show();
        }

        @Override
        public void onSuccess(String response, String url, int actionId) {
            Log.i("response--", response);
            loadingDialog.dismiss();
            try {
                pullToRefreshListView.onRefreshComplete();
                // An empty response makes Gson return null, and the resulting NullPointerException
                // from getCode is caught and reported as 400.
                Results results = gson.fromJson(response, Results.class);
                if (results.getCode() == 200) {
                    ArrayList<DiscountCard> bodys = results.getBody();
                    // An empty page posts no message, so the list stays as it was, no toast
                    // appears and pageNum does not move.
                    if (bodys != null && bodys.size() > 0) {
                        // pageNum advances in both modes, even when the cart filter keeps none of
                        // the cards on this page.
                        pageNum++;
                        if (!flagCard) {
                            // type 1: usable if any cart product matches; type 2: matching products must reach the minimum price
                            for (DiscountCard card : bodys) {
                                // priceToal sums boxPrice * cartNum over cart products whose id
                                // appears in productId. For example, 50 × 2 plus 30 × 1 gives 130,
                                // and the card is kept if that is above zero and at least getMinPrice().
                                double priceToal = 0;
                                String ids = card.getProductId();
                                int type = card.getType();
                                if (!TextUtils.isEmpty(ids)) {
                                    String[] idsA = ids.split(",");
                                    for (Product pr : cartList) {
                                        // A type 1 card is added on its first matching product and
                                        // the loop breaks. priceToal stays 0 for type 1, so the
                                        // minimum-price check after the loop cannot add it a
                                        // second time.
                                        if (Arrays.asList(idsA).contains(
                                                pr.id)
                                                && type == 1) {
                                            if (discountCards == null) {
                                                discountCards = new ArrayList<DiscountCard>();
                                            }
                                            discountCards.add(card);
                                            break;
                                        } else if (type == 2) {
                                            if (Arrays.asList(idsA).contains(
                                                    pr.id))
                                                priceToal += pr.boxPrice
                                                        * pr.cartNum;
                                        }
                                    }
                                    if (priceToal > 0 && priceToal >= card.getMinPrice()) {
                                        if (discountCards == null) {
                                            discountCards = new ArrayList<DiscountCard>();
                                        }
                                        discountCards.add(card);
                                    }
                                } else {
                                    // A card with an empty productId applies to no product and
                                    // is skipped.
                                    continue;
                                }
                            }
                            // text_err appears only when no card from any page so far has been
                            // kept.
                            if (discountCards == null) {
                                text_err.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (discountCards == null) {
                                discountCards = new ArrayList<DiscountCard>();
                            }
                            // Full mode appends the whole page without filtering.
                            discountCards.addAll(bodys);
                        }
                        // The list is changed on this callback before the message is posted, so
                        // refreshListView only needs to create or notify the adapter.
                        handler.sendEmptyMessage(200);
                    }
                } else if (results.getCode() == 1005) {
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
            // Ends the pull spinner so another pull can start after a failure.
            pullToRefreshListView.onRefreshComplete();
            handler.sendEmptyMessage(400);
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages posted after the fragment is detached are ignored, so refreshListView and
            // the toasts never run without an activity.
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case 200:
                    refreshListView();
                    break;
                case 1005:
                    T.show(getActivity(), getString(R.string.no_added_receiver_tip), Toast.LENGTH_SHORT);
                    break;
                case 400:
                    T.show(getActivity(), getString(R.string.error_text), Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The adapter is created once over discountCards, and later pages only notify it. In cart mode
     * the preselected index is applied just once, at creation. Nothing happens while discountCards
     * is null.
     */
    private void refreshListView() {
        if (discountCards != null) {
            if (adapter == null) {
                adapter = new DiscountAdapter(getActivity(), discountCards,
                        flagCard);
                listView.setAdapter(adapter);
                if (!flagCard) {
                    adapter.setSeclection(index);
                    adapter.notifyDataSetChanged();
                }
            } else {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Raw list position of the selected row, including the header offset; -1 means no row is
     * selected.
     */
    int pos = -1;

}
