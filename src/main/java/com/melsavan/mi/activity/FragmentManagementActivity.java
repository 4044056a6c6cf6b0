/*
 * Hosts one list screen chosen by the integer tag extra, 1 for WalletListFragment and 2 for
 * CoverListFragment, with the whole extras bundle as its arguments, and sets the title bar text
 * from the titleName string resource id in the same extras. On recreation the fragment manager
 * restores the fragment, so only the title and back listener are set again. Umeng analytics
 * records the page between resume and pause.
 */
package com.melsavan.mi.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melsavan.mi.R;
import com.melsavan.mi.fragment.CoverListFragment;
import com.melsavan.mi.fragment.WalletListFragment;

public class FragmentManagementActivity extends FragmentActivity implements View.OnClickListener{
    private View frame_layout_back;
    private int tag;
    private TextView titleTv;
    private int titleName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_content);
        if (savedInstanceState == null) {
        	Bundle mbundle = getIntent().getExtras();
        	// Without extras nothing is added and the title bar is left unset.
        	if(mbundle!=null){
        		titleName = mbundle.getInt("titleName");
	        	tag = mbundle.getInt("tag");
	        	// Any other tag adds no fragment, but the title is still set.
	        	switch(tag){
	        	case 1: // 钱包列表
	        		WalletListFragment walletFragment = new WalletListFragment();
	            	walletFragment.setArguments(mbundle);
	            	getSupportFragmentManager().beginTransaction().add(R.id.content, walletFragment).commit();
	        		break;
	        	case 2: // 封面列表
	        		CoverListFragment coverFragment = new CoverListFragment();
	        		coverFragment.setArguments(mbundle);
	        		getSupportFragmentManager().beginTransaction().add(R.id.content, coverFragment).commit();
	        		break;
	        	default:
	        		break;
	        	}
        	initView(titleName);
        	}
        } else if (getIntent().getExtras() != null) { // 重建时碎片由系统恢复，标题和返回仍要设置
        	initView(getIntent().getExtras().getInt("titleName"));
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
	
	private void initView(int titleName){
		frame_layout_back = findViewById(R.id.frame_layout_back);
		frame_layout_back.setOnClickListener(this);
		titleTv = (TextView)findViewById(R.id.common_title_tv);
		// titleName must be a valid string resource id taken from the extras.
		titleTv.setText(getString(titleName));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("my_wallet");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("my_wallet");
        MobclickAgent.onPause(this);
	}
}
