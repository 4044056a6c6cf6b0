/*
 * Lists products held by the host ProductListActivity and loads further pages when the user pulls
 * up from the end. The host owns the paging state (totalCount, indexPage, type) and the list
 * itself. refreshList copies the host's list, updates the footer and pull mode, and refreshes the
 * adapter. Cart plus/minus taps in rows are forwarded to the host as codes 0 and 1, and opening a
 * product uses request code 275 so a return from it refreshes the list.
 */
package com.melsavan.mi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melsavan.mi.R;
import com.melsavan.mi.activity.ProductInfoActivity;
import com.melsavan.mi.activity.ProductListActivity;
import com.melsavan.mi.adapter.CartAdapter;
import com.melsavan.mi.mode.Product;

import java.util.List;

public class ProductListFragment extends Fragment implements View.OnClickListener, CartAdapter.PriceAddDesListener {

	public List<Product> productList;
	PullToRefreshListView pullToRefreshListView;
	ListView listView;
	CartAdapter adapter;
	View footer;
	TextView footer_tv;

	private ProductListActivity productListActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a ProductListActivity; the cast fails otherwise.
		productListActivity = (ProductListActivity) getActivity();
		Bundle bundle = getArguments();
		if (bundle != null) {
			productList = getArguments().getParcelableArrayList("product_list");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View productListLayout = inflater.inflate(R.layout.fragment_productlist_layout, container, false);
		pullToRefreshListView = (PullToRefreshListView)productListLayout.findViewById(R.id.pull_refresh_list); 
		listView = pullToRefreshListView.getRefreshableView();
		
		PullToRefreshBase.OnRefreshListener2<ListView> onRefreshListView = new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// An empty or null list ends here with no request and no refresh completion.
				if (productList != null && productList.size() >= 1) {
					// More pages remain: asks the host for page indexPage + 1, filtered by a JSON
					// body {"type":"<type>"}. With totalCount 25 and 20 items loaded this requests
					// the next page; with 25 loaded it takes the else branch and shows the no-more
					// label.
					if (productList.size() < ((ProductListActivity) getActivity()).totalCount) {
						productListActivity.navi_Tag = false;
						((ProductListActivity) getActivity()).
							requestProductList(1, 
									"{\"type\":\"" + ((ProductListActivity) getActivity()).type + "\"}", 
									((ProductListActivity) getActivity()).indexPage + 1);
					} else {
						pullToRefreshListView.getLoadingLayoutProxy(false, true).setLoadingDrawable(null);
						pullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.no_more_data_text));
						pullToRefreshListView.onRefreshComplete();
					}
				} else {
					return;
				}
			}
		};
		
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullToRefreshListView.setOnRefreshListener(onRefreshListView);
		// Inflated with no parent, so it is only attached when refreshList adds it as a list
		// footer.
		footer = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null);
		footer_tv = (TextView)footer.findViewById(R.id.footer_tv);
		setListView();
		return productListLayout;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on each resume picks up changes the host made to its list while this fragment
		// was off screen.
		refreshList();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 275 matches the request code used when opening a product, and a null result data is
		// ignored.
		if (data != null && requestCode == 275) {
			refreshList();
		}
	}
	
	private void setListView() {
		if (productList != null) {
			adapter = new CartAdapter(productListActivity, productList);
			adapter.setPriceAddDesListener(this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// List positions count one row ahead of the products, hence the -1; the bound
					// check skips taps past the last product. With 10 products, a footer at
					// position 11 gives pos 10, which is ignored.
					int pos = position -1;
					if (pos < productList.size()) {
						Product product = productList.get(pos);
						Intent intent = new Intent(getActivity(), ProductInfoActivity.class);
						intent.putExtra("product", product);
						startActivityForResult(intent, 275);
					}
				}
			});
		}
	}

	/**
	 * Re-reads the host's list. Once every item is loaded (size == totalCount) it disables pulling
	 * and shows the footer with the no-more text. Otherwise it clears the footer text and
	 * re-enables pull-from-end. The adapter is created here if the list was null at creation time.
	 */
	public void refreshList() {
		productList = productListActivity.productList;
		if (productList != null) {
			if (pullToRefreshListView.isRefreshing()) {
				pullToRefreshListView.onRefreshComplete();
			}

			if (productList.size() == ((ProductListActivity) getActivity()).totalCount) {
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				// Adds the footer only while at most one footer view is present, so repeated
				// refreshes do not stack copies.
				if (listView.getFooterViewsCount() <= 1) {
					listView.addFooterView(footer);
				}
				footer_tv.setText(getString(R.string.no_more_data_text));
			} else {
				if (footer != null) {
					footer_tv.setText("");
				}
				pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			}
			if (adapter == null) {
				setListView();
			} else {
				adapter.notifyDataSetChanged();
			}
			
			((ProductListActivity) getActivity()).cartlistsUpdate();
		}
	}

	public void refreshComplete() {
		if (pullToRefreshListView.isRefreshing()) {
			pullToRefreshListView.onRefreshComplete();
		}
	}
	
	/**
	 * Requires the adapter to exist, i.e. a non-null product list has been set.
	 */
	public void notifyDataSet() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
	
	@Override
	public void add(Product product) {
		productListActivity.refreshCartNumPriceTv(product, 0);
	}

	@Override
	public void des(Product product) {
		productListActivity.refreshCartNumPriceTv(product, 1);
	}
}
