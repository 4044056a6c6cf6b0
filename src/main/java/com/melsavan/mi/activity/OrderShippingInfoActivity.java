/*
 * Hosts OrderShippingInfoFragment in the single-content layout and gives it the launching intent's
 * extras as its arguments. The title bar shows the shipping-info text, and the back view finishes
 * the activity.
 */
package com.melsavan.mi.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.fragment.OrderShippingInfoFragment;

/**
 * 配送信息的界面
 */
public class OrderShippingInfoActivity extends FragmentActivity implements
		View.OnClickListener {

	private View frame_layout_back;
	/*
	 * 标题栏Textview
	 */
	private TextView titleTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_content);
		initView();
		// When the activity is recreated, the fragment manager restores the fragment it already
		// added, so adding it only on first creation avoids stacking a second copy.
		if (savedInstanceState == null) {
			Bundle bundle = getIntent().getExtras();
			OrderShippingInfoFragment shippingInfoFragment = new OrderShippingInfoFragment();
			shippingInfoFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content, shippingInfoFragment).commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frame_layout_back:
			finish();
			break;

		default:
			break;
		}
	}

	private void initView() {
		frame_layout_back = findViewById(R.id.frame_layout_back);
		// 返回

		frame_layout_back.setOnClickListener(this);
		// 标题栏
		titleTv = (TextView) findViewById(R.id.common_title_tv);
		titleTv.setText(getString(R.string.shipping_info_text));
	}
}
