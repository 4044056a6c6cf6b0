/*
 * A picker for the payment method. It builds a fixed list of two entries and marks the one whose
 * title matches the stored PAY_TYPE. A tap stores that title under PAY_TYPE, returns it as
 * pay_type with result code 273 and finishes. The back button finishes without setting a result.
 */
package com.melsavan.mi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.adapter.PayShippingAdapter;
import com.melsavan.mi.mode.json.Shipping;
import com.melsavan.mi.utils.SPUtils;

import java.util.ArrayList;

/**
 * 支付方式选择（PayShippingActivity，tag 273）：微信支付、支付宝，当前方式打勾；
 * 点选后存入 PAY_TYPE，并以 pay_type 返回（结果码 273）。
 */
public class PayShippingFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ArrayList<Shipping> shipList;
	private PayShippingAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_pay_shipping_layout, container, false);
		layout.findViewById(R.id.frame_layout_back).setOnClickListener(this);
		TextView titleTv = (TextView) layout.findViewById(R.id.common_title_tv);
		titleTv.setText(R.string.checkout_pay_type_text);

		shipList = new ArrayList<Shipping>();
		shipList.add(new Shipping("微信支付", R.drawable.pay_weixin));
		shipList.add(new Shipping("支付宝", R.drawable.pay_alipay));
		adapter = new PayShippingAdapter(getActivity(), shipList);
		// 调用方的 curIndex 也记着配送日期的下标，当前支付方式以存下的 PAY_TYPE 为准
		String payType = (String) SPUtils.get(getActivity(), "PAY_TYPE", "微信支付");
		for (int i = 0; i < shipList.size(); i++) {
			if (TextUtils.equals(payType, shipList.get(i).getTitleName())) {
				adapter.setSeclection(i);
			}
		}
		ListView listView = (ListView) layout.findViewById(R.id.pay_shipping_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return layout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String payType = shipList.get(position).getTitleName();
		// The title text itself is what gets stored, so renaming an entry changes what matches on
		// the next visit.
		SPUtils.put(getActivity(), "PAY_TYPE", payType);
		Intent data = new Intent();
		data.putExtra("pay_type", payType);
		getActivity().setResult(273, data);
		getActivity().finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.frame_layout_back) {
			getActivity().finish();
		}
	}
}
