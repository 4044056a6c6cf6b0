/*
 * A read-only screen that shows an order's number, its shipping status and, when there is one, the
 * shipping id, all read from the fragment arguments.
 */
package com.melsavan.mi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.utils.StringUtils;

/**
 * 配送信息：订单号、配送状态、配送单号（参数 orderNum、shippingStatus、shippingId，
 * 由订单详情的配送状态行传入）
 */
public class OrderShippingInfoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_order_shipping_info_layout, container, false);
		// Arguments are required here; without a bundle the next call throws NullPointerException.
		Bundle args = getArguments();
		String orderNum = args.getString("orderNum");
		String shippingStatus = args.getString("shippingStatus");
		String shippingId = args.getString("shippingId");
		((TextView) layout.findViewById(R.id.shipping_order_num_tv))
				.setText(String.format(getString(R.string.order_num_text), orderNum));
		((TextView) layout.findViewById(R.id.shipping_status_tv)).setText(shippingStatus);
		TextView shippingIdTv = (TextView) layout.findViewById(R.id.shipping_id_tv);
		// When there is no shipping id, the line is hidden instead of being shown with an empty
		// value.
		if (StringUtils.isNull(shippingId)) {
			shippingIdTv.setVisibility(View.GONE);
		} else {
			shippingIdTv.setText(String.format(getString(R.string.order_shipping_id_text), shippingId));
		}
		return layout;
	}
}
