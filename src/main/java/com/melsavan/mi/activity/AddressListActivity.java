/*
 * Hosts the address list screen: on a fresh start it adds one AddressListFragment to the content
 * container with the launching intent's extras as its arguments, and it reports the page to Umeng
 * analytics as visible between resume and pause.
 */
package com.melsavan.mi.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;
import com.melsavan.mi.R;
import com.melsavan.mi.fragment.AddressListFragment;

public class AddressListActivity  extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding again would stack a second copy.
        if (savedInstanceState == null) {
        		AddressListFragment addressFragment = new AddressListFragment();
        		addressFragment.setArguments(getIntent().getExtras());
        		getSupportFragmentManager().beginTransaction().add(R.id.content, addressFragment).commit();
        	}
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		 MobclickAgent.onPageStart("address_list");
		 MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		 MobclickAgent.onPageEnd("address_list");
         MobclickAgent.onPause(this);
	}
}
