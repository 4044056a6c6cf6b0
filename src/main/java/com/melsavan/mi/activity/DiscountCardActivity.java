/*
 * Shows one DiscountCardFragment with the launching intent's extras and sets the shared title bar:
 * the title reads the discount-card string when the flagCard extra is true and the discount title
 * string otherwise, and the back control finishes the activity.
 */
package com.melsavan.mi.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.fragment.DiscountCardFragment;

public class DiscountCardActivity extends FragmentActivity implements View.OnClickListener{
    private View frame_layout_back;
    boolean flagCard = true;
    private TextView titleTv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_content);
        // Extras must be present because they are read on every creation, including recreation; a
        // missing flagCard key reads as false.
        Bundle discountBundle = getIntent().getExtras();
        flagCard = discountBundle.getBoolean("flagCard");
        if (savedInstanceState == null) {
        	DiscountCardFragment dis = new DiscountCardFragment();
        	dis.setArguments(discountBundle);
        	
        	getSupportFragmentManager().beginTransaction().add(R.id.content, dis).commit();
        }
        // Runs outside the savedInstanceState check, so the title and back listener are also set
        // after recreation.
        initView();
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
	
	private void initView(){
		frame_layout_back = findViewById(R.id.frame_layout_back);
		frame_layout_back.setOnClickListener(this);
		titleTv = (TextView)findViewById(R.id.common_title_tv);
		if(flagCard){
			titleTv.setText(getString(R.string.discountcard));
		}else{
			titleTv.setText(getString(R.string.discount_title_text));
		}
	}
}
