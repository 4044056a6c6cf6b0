/*
 * One tab of the order list. The tag argument picks which of the host activity's four order lists
 * is shown; an unknown or missing tag shows all orders. The fragment keeps its own list for the
 * adapter and refills it from the activity in refreshList. Pulling up asks the activity for the
 * next page while fewer orders are loaded than totalCount.
 */
package com.melsavan.mi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melsavan.mi.R;
import com.melsavan.mi.activity.OrderListActivity;
import com.melsavan.mi.adapter.OrderAdapter;
import com.melsavan.mi.mode.Order;
import com.melsavan.mi.utils.T;

import java.util.ArrayList;

/**
 * 订单列表的一个选项卡（参数 tag：all / closed / payed / shipping），
 * 显示 OrderListActivity 中对应的订单列表，上拉加载下一页
 */
public class OrderListFragment extends Fragment {

	private String tag;
	private OrderListActivity activity;
	private PullToRefreshListView pullToRefreshListView;
	private OrderAdapter adapter;
	/** 适配器持有的列表，refreshList 时用 Activity 当前的列表重新填充 */
	private ArrayList<Order> orderList = new ArrayList<Order>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = getArguments().getString("tag");
		// The host must be an OrderListActivity, or this cast throws ClassCastException.
		activity = (OrderListActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_order_list_layout, container, false);
		pullToRefreshListView = (PullToRefreshListView) layout.findViewById(R.id.order_refresh_list);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 已显示的订单少于总数时请求下一页，返回后 Activity 调用 refreshList
				if (activity.allOrderList != null && activity.allOrderList.size() < activity.totalCount) {
					activity.requestOrderList(activity.pageNum + 1, 0);
				} else {
					T.show(activity, getString(R.string.order_no_more_text), Toast.LENGTH_SHORT);
					// onRefreshComplete is posted so that it runs after this refresh callback has
					// returned, not from inside it.
					pullToRefreshListView.post(new Runnable() {
						@Override
						public void run() {
							pullToRefreshListView.onRefreshComplete();
						}
					});
				}
			}
		});
		// 以 Activity 为 context：OrderAdapter 用它 startActivityForResult（274、2）
		adapter = new OrderAdapter(activity, orderList);
		pullToRefreshListView.setAdapter(adapter);
		refreshList();
		return layout;
	}

	/**
	 * 按 Activity 当前的订单列表重绘本选项卡
	 */
	public void refreshList() {
		// The list is cleared and refilled in place so the adapter keeps the same instance.
		// Assigning a new list would leave the adapter showing the old one.
		orderList.clear();
		ArrayList<Order> list = null;
		if ("closed".equals(tag)) {
			list = activity.closedOrderList;
		} else if ("payed".equals(tag)) {
			list = activity.payedOrderList;
		} else if ("shipping".equals(tag)) {
			list = activity.shippingOrderList;
		} else {
			list = activity.allOrderList;
		}
		if (list != null) {
			orderList.addAll(list);
		}
		// Before onCreateView the adapter and list view are still null. The data is still copied,
		// and it appears once onCreateView sets the adapter.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (pullToRefreshListView != null) {
			pullToRefreshListView.onRefreshComplete();
		}
	}
}
