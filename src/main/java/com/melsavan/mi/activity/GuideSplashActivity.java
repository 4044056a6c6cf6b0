/*
 * Entry screen that shows GuideFragment on the first launch and SplashFragment afterwards, starts
 * an update check against the version-check URL, and offers a WeChat login from the login layout.
 * The first-launch flag in shared preferences is read before the fragment is chosen and then set
 * to false in the same onCreate, so only the very first creation sees it as true. The activity
 * adds itself to the static NetBroadcastReceiver listener list on create and removes itself on
 * destroy.
 */
package com.melsavan.mi.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.ixdevia.update.UpdateHelper;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.melsavan.mi.R;
import com.melsavan.mi.fragment.GuideFragment;
import com.melsavan.mi.fragment.SplashFragment;
import com.melsavan.mi.receiver.NetBroadcastReceiver;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SPUtils;

public class GuideSplashActivity extends FragmentActivity implements NetBroadcastReceiver.NetEventHandler{
	private Context context;
    public LinearLayout loginLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_splash);
        context = this;
        initView();
        if (savedInstanceState == null) {
        	if(isFirstOpen()){
        		getSupportFragmentManager().beginTransaction().add(R.id.content, new GuideFragment()).commit();
        	}else{
        		getSupportFragmentManager().beginTransaction().add(R.id.content, new SplashFragment()).commit();
        	}
        }
        // The list is static, so the matching remove in onDestroy keeps it from holding this
        // activity after it is gone.
        NetBroadcastReceiver.mListeners.add(this);
        
        //版本更新检查
        UpdateHelper updateHelper = new UpdateHelper.Builder(this)
       .checkUrl(Constants.Url.VERSION_CHECK_URL)
       .isAutoInstall(true)
       .isHintNewVersion(true)
       .build();
		// Built with the auto-install and new-version hint options and checked on every creation,
		// including recreation.
		updateHelper.check();

        SPUtils.put(context, "isFirstOpen", false);
    }
    
    private void initView(){
    	loginLayout = (LinearLayout) findViewById(R.id.login_layout);
        loginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wxlogin();
			}
        });
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		NetBroadcastReceiver.mListeners.remove(this);
	}
	@Override
	public void onNetChange() {

	}
	
	private IWXAPI api;
	
	public void wxlogin() {
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID",true);
        api.registerApp("YOUR_WX_APP_ID");
            // Asks WeChat for authorization with the user-info scope; the state string goes out
            // with the request and comes back with the response.
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wine_mei_519";
            api.sendReq(req);
    }
	/**
	 * 判断是否第一次使用
	 */
	private boolean isFirstOpen(){
		// Defaults to true when the key has never been written.
		return (Boolean) SPUtils.get(this, "isFirstOpen", true);
	}
}
