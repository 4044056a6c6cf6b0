/*
 * Hosts the address editing screen by passing the launching intent's extras unchanged as arguments
 * to a single AddressUpdateFragment, and it times the page in Umeng analytics from resume to
 * pause.
 */
package com.melsavan.mi.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;
import com.melsavan.mi.R;
import com.melsavan.mi.fragment.AddressUpdateFragment;

public class AddressUpdateActivity extends FragmentActivity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        if (savedInstanceState == null) {
        	Bundle addressBundle = getIntent().getExtras();
    		AddressUpdateFragment addressFragment = new AddressUpdateFragment();
    		addressFragment.setArguments(addressBundle);
    		getSupportFragmentManager().beginTransaction().add(R.id.content, addressFragment).commit();
    	}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		 // The page name given to onPageStart must match the one passed to onPageEnd in onPause so
		 // the two calls pair up.
		 MobclickAgent.onPageStart("address_edit\n");
		 MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		 MobclickAgent.onPageEnd("address_edit\n");
        MobclickAgent.onPause(this);
	}
}
