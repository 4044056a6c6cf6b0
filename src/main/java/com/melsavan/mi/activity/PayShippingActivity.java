/*
 * Picks the payment fragment from the intent's "tag" extra and puts it in the content container,
 * passing the extras on as its arguments. A tag of 273 shows PayShippingFragment, and any other
 * value or missing extras show PayTimeFragment. The resume and pause callbacks report the
 * "payment" page to analytics.
 */
package com.melsavan.mi.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;
import com.melsavan.mi.R;
import com.melsavan.mi.fragment.PayShippingFragment;
import com.melsavan.mi.fragment.PayTimeFragment;

public class PayShippingActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_shipping);
		if(savedInstanceState == null){
			Bundle bundle = getIntent().getExtras();
			// Bundle.getInt returns 0 for a missing key, so an absent tag also falls to
			// PayTimeFragment, and a null bundle gives that fragment null arguments.
			if (bundle != null && bundle.getInt("tag") == 273) {
				PayShippingFragment ship = new PayShippingFragment();
				ship.setArguments(bundle);
				getSupportFragmentManager().beginTransaction().add(R.id.content, ship).commit();
			} else {
				PayTimeFragment time = new PayTimeFragment();
				time.setArguments(bundle);
				getSupportFragmentManager().beginTransaction().add(R.id.content, time).commit();
			}
		}
	}
	/**
	 * Page start and resume here pair with the page end and pause in onPause, so each visit is
	 * timed once.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("payment"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }
	@Override
	public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("payment"); // 保证 onPageEnd 在onPause 之前调用
        MobclickAgent.onPause(this);
	}
}
