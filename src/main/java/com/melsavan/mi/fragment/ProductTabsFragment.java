/*
 * Places a ProductSpecificationFragment into tab_content through the child fragment manager and
 * passes it this fragment's own arguments.
 */
package com.melsavan.mi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavan.mi.R;

/**
 * 商品详情下方的标签页：规格参数（ProductSpecificationFragment，使用相同的参数 product）。
 */
public class ProductTabsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View tabsLayout = inflater.inflate(R.layout.fragment_product_tabs, container, false);
		// The child is added only on first creation. After a state restore, the child fragment
		// manager brings the existing child back, and adding another would stack a second copy.
		if (savedInstanceState == null) {
			ProductSpecificationFragment specificationFragment = new ProductSpecificationFragment();
			specificationFragment.setArguments(getArguments());
			getChildFragmentManager().beginTransaction()
					.add(R.id.tab_content, specificationFragment).commit();
		}
		return tabsLayout;
	}
}
