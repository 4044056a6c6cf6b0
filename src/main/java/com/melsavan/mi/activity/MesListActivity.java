/*
 * Shows the message list by hosting a MesFragment in the content container, under a title bar
 * whose back button shares one exit rule with the hardware back key. The rule depends on the
 * mes_flag extra: a flag of 1 opens ProductListActivity before finishing, and any other value just
 * finishes. Page views and session time go to MobclickAgent in onResume and onPause.
 */
package com.melsavan.mi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melsavan.mi.R;
import com.melsavan.mi.fragment.MesFragment;

/**
 * Description: 消息列表
 */
public class MesListActivity extends FragmentActivity implements View.OnClickListener {
	
	private int flag = 0;
	private View frame_layout_back;
	private TextView titleTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mes);
		initView();
		// The fragment is added only on a fresh start, because after recreation the fragment
		// manager restores it and adding it again would stack a second copy.
		if(savedInstanceState==null){
			MesFragment mesListFragment=new MesFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.content, mesListFragment).commit();
		
		}
		Bundle mbundle=getIntent().getExtras();
		if(mbundle!=null){
			// getInt returns 0 when the key is absent, and flag also stays 0 without extras, so
			// both cases take the plain finish path.
			flag=mbundle.getInt("mes_flag");
		}
	}

	private void initView() {
		frame_layout_back = findViewById(R.id.frame_layout_back);
		frame_layout_back.setOnClickListener(this);
		titleTv = (TextView) findViewById(R.id.common_title_tv);
		titleTv.setText(getString(R.string.mes_list_text));
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frame_layout_back:
			if(flag==1){
				startActivity(new Intent(MesListActivity.this, ProductListActivity.class));
				finish();
			}else if(flag==2){
				finish();
			}else{
				finish();
			}
			break;

		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Only the back key's down event takes the exit path; every other key or action goes to
		// the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			if(flag==1){
				startActivity(new Intent(MesListActivity.this, ProductListActivity.class));
				finish();
			}else if(flag==2){
				finish();
			}else{
				finish();
			}
			ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("message_list"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("message_list");
		MobclickAgent.onPause(this);
	}
}
