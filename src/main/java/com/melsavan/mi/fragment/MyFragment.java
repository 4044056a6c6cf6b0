/*
 * Shows the signed-in account screen. onCreate reads the user id, nickname, certification status
 * and avatar URL from SPUtils once. onCreateView then inflates the layout, loads the avatar as a
 * circle through Universal Image Loader, sends every clickable row to the one onClick switch, and
 * fills the text in initView. A click opens another activity, dials a phone number, runs an update
 * check, or logs out. Logging out removes the stored user id and restarts at WXEntryActivity in a
 * cleared task. Values stored after onCreate show up only when the fragment is created again.
 */
package com.melsavan.mi.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixdevia.update.UpdateHelper;
import com.melsavan.mi.R;
import com.melsavan.mi.activity.AddressListActivity;
import com.melsavan.mi.activity.DiscountCardActivity;
import com.melsavan.mi.activity.FragmentManagementActivity;
import com.melsavan.mi.activity.MesListActivity;
import com.melsavan.mi.activity.OrderListActivity;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.HandSetInfoUtil;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.T;
import com.melsavan.mi.wxapi.WXEntryActivity;

/**
 * 首页-我
 */
public class MyFragment extends Fragment implements View.OnClickListener {
    private ImageView accountImg;
    private LinearLayout userLayout;
    private TextView accountNameTv;
    private TextView accountCertifyTv;
    private LinearLayout loginLayout;
    private Button loginBtn;
    private TextView myOrderTv;
    private TextView my519Tv;
    private TextView myAddressTv;
    private TextView myVersionTv;
    private TextView my_discount;
    private TextView my_mes_tv;
    private TextView my_cover;
    private Button exitBtn;
    /**
     * Cached copies of stored values. An empty userId means no one is logged in, and an isCertify
     * of "1" selects the uncertified text.
     */
    private String userId;
    private String userName;
    private String headImgUrl;
    private String isCertify;

    public MyFragment() {
    }

     /**
      * Rewrites the certification line using the amount stored under "mywallet", defaulting to
      * "0". It needs onCreateView to have run, because accountCertifyTv is assigned there.
      */
     public void refresh(double balance)
    {
        // Uncertified users keep the text that initView set, so no amount is added for them.
        if ("1".equals(isCertify)) return;
        // The amount goes after whitespace and a currency sign. For example, a stored "12.5" gives
        // the certified label, then whitespace, then "￥12.5".
        accountCertifyTv.setText(getString(R.string.certify_user_text)+" 			￥"+SPUtils.get(getActivity(),"mywallet","0"));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each read gives a default for a missing key. For certify_status the default is "1",
        // which initView treats as uncertified.
        userId = (String) SPUtils.get(getActivity(), "user_id", "");
        userName = (String) SPUtils.get(getActivity(), "nickname", "");
        isCertify = (String) SPUtils.get(getActivity(), "certify_status", "1");
        headImgUrl = (String) SPUtils.get(getActivity(), "headimgurl", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myLayout = inflater.inflate(R.layout.fragment_my_layout, container, false);

        accountImg = myLayout.findViewById(R.id.account_img);
        // The avatar is cached in memory and on disk, and CircleBitmapDisplayer draws it clipped
        // to a circle.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
        ImageLoader.getInstance().displayImage(headImgUrl, accountImg, options);

        userLayout = myLayout.findViewById(R.id.user_layout);
        // Every clickable view uses this fragment as its listener, and onClick picks the action by
        // view id. A new row needs both a setOnClickListener here and a case in that switch.
        userLayout.setOnClickListener(this);
        accountNameTv = myLayout.findViewById(R.id.account_name_tv);
        accountCertifyTv = myLayout.findViewById(R.id.account_certify_tv);
        loginLayout = myLayout.findViewById(R.id.login_layout);
        loginBtn = myLayout.findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(this);
        myOrderTv = myLayout.findViewById(R.id.my_order_tv);
        myOrderTv.setOnClickListener(this);
        my519Tv = myLayout.findViewById(R.id.my_519_tv);
        my519Tv.setOnClickListener(this);
        myAddressTv = myLayout.findViewById(R.id.my_address_tv);
        myAddressTv.setOnClickListener(this);
        myVersionTv = myLayout.findViewById(R.id.my_version_tv);
        myVersionTv.setOnClickListener(this);
        my_discount = myLayout.findViewById(R.id.my_discount);
        my_discount.setOnClickListener(this);
        my_mes_tv = myLayout.findViewById(R.id.my_mes_tv);
        my_mes_tv.setOnClickListener(this);
        my_cover = myLayout.findViewById(R.id.my_cover);
        my_cover.setOnClickListener(this);
        exitBtn = myLayout.findViewById(R.id.exit_login_btn);
        exitBtn.setOnClickListener(this);
        // This must come after all the findViewById calls above, because initView writes into
        // those views.
        initView();
        return myLayout;
    }

    private void initView() {
        // With no user id, the user block is hidden and the login block is shown. Otherwise only
        // the nickname is set, and both blocks keep the visibility from the layout.
        if ("".equals(userId)) {
            userLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
        } else {
            accountNameTv.setText(userName);
        }
        if ("1".equals(isCertify)) {
            accountCertifyTv.setText(R.string.uncertify_user_text);
            // Removes the drawables around the uncertified text.
            accountCertifyTv.setCompoundDrawables(null, null, null, null);
        } else {
            accountCertifyTv.setText(getString(R.string.certify_user_text)+" 			￥"+SPUtils.get(getActivity(),"mywallet","0"));
        }
        // The same phone string fills this label and is dialed in onClick, so the two always
        // agree.
        my519Tv.setText(String.format(getString(R.string.my_xiaomi_text), getString(R.string.my_xiaomi_phone_text)));
        // Puts the app version from HandSetInfoUtil.appVersion into the version label's format.
        myVersionTv.setText(String.format(getString(R.string.my_version_text), HandSetInfoUtil.appVersion(getActivity())));

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                Intent intent=new Intent(getActivity(), WXEntryActivity.class);
                // Opens WXEntryActivity with request code 1.
                startActivityForResult(intent,1);
                break;
            case R.id.my_order_tv:
                Intent mIntent=new Intent(getActivity(),OrderListActivity.class);
                startActivityForResult(mIntent,0);
                break;
            case R.id.my_discount:
                startActivity(new Intent(getActivity(), DiscountCardActivity.class).putExtra("flagCard",true));
                break;

            case R.id.my_cover:
                // titleName is passed as a string resource id, which is an int, not as text. tag
                // is 2.
                startActivity(new Intent(getActivity(), FragmentManagementActivity.class).putExtra("titleName",R.string.cover).putExtra("tag",2));

                break;
            case R.id.my_519_tv:
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri
                        .parse("tel:" + getString(R.string.my_xiaomi_phone_text)));
                startActivity(phoneIntent);
                break;

            case R.id.my_mes_tv:
                startActivity(new Intent(getActivity(), MesListActivity.class));
                break;
            case R.id.my_address_tv:
                startActivity(new Intent(getActivity(), AddressListActivity.class));
                break;
            case R.id.my_version_tv:
                checkVersion();
                break;
            case R.id.user_layout:
                T.show(getActivity(),"用户认证",Toast.LENGTH_SHORT);
                break;
            case R.id.exit_login_btn:
                // 清空用户id
                SPUtils.remove(getActivity(),"user_id");
                // NEW_TASK together with CLEAR_TASK empties the back stack, so no earlier screen
                // can be returned to after logout. finish then closes the host activity.
                startActivity(new Intent(getActivity(), WXEntryActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
               getActivity().finish();
                break;
        }
    }

    /**
     * 检查版本更新
     */
    private void checkVersion() {
        // Builds an UpdateHelper against VERSION_CHECK_URL with auto-install on and auto-update
        // off, then starts a new check on every tap of the version row.
        UpdateHelper updateHelper = new UpdateHelper.Builder(getActivity()).checkUrl(Constants.Url.VERSION_CHECK_URL)
                .isAutoInstall(true).isAutoUpdate(false).build();
        updateHelper.check();
    }
}
