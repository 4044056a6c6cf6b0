/*
 * Hosts ProductInfoFragment for one product and puts the screen's result in place from the start.
 * Totals come from MyApp's cart, or from the extras when the caller passes from, and the product
 * plus those totals are set as RESULT_OK in onCreate.
 */
package com.melsavan.mi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.fragment.ProductInfoFragment;
import com.melsavan.mi.mode.Product;
import com.melsavan.mi.utils.SPUtils;

/**
 * 商品详情：extras product（从 PayListAgainFragment 打开时还有 from、totalNum、totalPrice）。
 * 结果（请求 275）带回 product、totalNum、totalPrice。
 */
public class ProductInfoActivity extends FragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_info);
		findViewById(R.id.frame_layout_back).setOnClickListener(this);
		((TextView) findViewById(R.id.common_title_tv)).setText(getString(R.string.product_info_title));

		Intent intent = getIntent();
		Product product = intent.getParcelableExtra("product");
		// 从再次购买页打开时带着它的总数、总价；否则是 MyApp 中的购物车
		MyApp app = (MyApp) getApplication();
		int totalNum = app.getTotalNum();
		double totalPrice = app.getTotalPrice();
		// Only the presence of from matters, not its value; absent totals default to 0 and 0.0.
		if (intent.hasExtra("from")) {
			totalNum = intent.getIntExtra("totalNum", 0);
			totalPrice = intent.getDoubleExtra("totalPrice", 0.0d);
		}
		Intent data = new Intent();
		data.putExtra("product", product);
		data.putExtra("totalNum", totalNum);
		data.putExtra("totalPrice", totalPrice);
		// Set before any user action, so leaving by the back arrow already returns RESULT_OK with
		// these values.
		setResult(RESULT_OK, data);

		// First creation only; after recreation the FragmentManager restores the fragment together
		// with its arguments.
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("product", product);
			// True only when the stored certify_status is exactly "2"; with nothing stored the
			// default "1" gives false.
			bundle.putBoolean("isCertify",
					TextUtils.equals((String) SPUtils.get(this, "certify_status", "1"), "2"));
			ProductInfoFragment productInfoFragment = new ProductInfoFragment();
			productInfoFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content, productInfoFragment, "ProductInfoFragment").commit();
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
}
