/*
 * Shows a product's specification as one key/value row per entry of the JSON object stored in
 * product.specification. The product comes from the fragment arguments, and rows are appended to a
 * linear layout in the order the JSON object's keys are iterated.
 */
package com.melsavan.mi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.mode.Product;

import java.util.Iterator;

import org.json.JSONObject;

public class ProductSpecificationFragment extends Fragment {
	LinearLayout customContentLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View productLayout = inflater.inflate(R.layout.fragment_product_specification, container, false);
		customContentLayout = (LinearLayout)productLayout.findViewById(R.id.custom_content_layout);
		// Runs after the container layout is bound, since each row is appended to it.
		addContent();
		return productLayout;
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	
	private void addContent() {
		// specification 为JSON对象，每个键值对显示为一行
		Product product = getArguments().getParcelable("product");
		// With no product in the arguments, the layout stays empty.
		if (product != null) {
			String specification = product.specification;
			try {
				JSONObject jsonObject = new JSONObject(specification);
				
				Iterator<String> it = jsonObject.keys();
				while (it.hasNext()) {
					String key = it.next();
					// getString turns non-string values, such as numbers, into their text form.
					String value = jsonObject.getString(key);
					
					// Inflated without a parent; addView below attaches it to the container.
					View itemLayout = getActivity().getLayoutInflater().inflate(R.layout.product_specification_item_layout, null);
					TextView keyTv = (TextView)itemLayout.findViewById(R.id.key_tv);
					keyTv.setText(key);
					TextView valueTv = (TextView)itemLayout.findViewById(R.id.value_tv);
					valueTv.setText(value);
					
					customContentLayout.addView(itemLayout);
				}
				
			} catch (Exception e) {
				// A parse or read failure stops adding rows, but rows already added stay on
				// screen.
				e.printStackTrace();
			}
		}
		
		
	}
}
