/*
 * Inflates fragment_my_layout and sets its common title to R.string.my_text. It sends no requests
 * and keeps no state beyond its views.
 */
package com.melsavan.mi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melsavan.mi.R;

/**
 * 首页-我们-未登录
 */
public class MyUnLoginFragment extends Fragment implements View.OnClickListener {
    private Button loginBtn, registerBtn;
    /**
     * Request code 1 is the same code that MyFragment uses when it opens WXEntryActivity.
     */
    private final int LOGIN_REQUEST_CODE = 1;
    private final int REGISTER_REQUEST_CODE = 2;

    public MyUnLoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myLayout = inflater.inflate(R.layout.fragment_my_layout, container, false);
        TextView titleTv = myLayout.findViewById(R.id.common_title_tv);
        titleTv.setText(R.string.my_text);

        return myLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }
}
