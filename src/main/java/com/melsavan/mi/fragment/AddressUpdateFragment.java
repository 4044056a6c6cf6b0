/*
 * A form that adds or edits a delivery address. When an address argument is present, the fields
 * are prefilled and a delete button appears. Saving requires all six fields, builds the result
 * Address and posts it, signed, to the add or update URL; delete posts only the id. The action id
 * travels with the request, so the success callback knows whether to read a new id from the
 * response. The Handler then returns the flag and address with result code 272 and finishes the
 * activity, or shows the server's message or a generic error.
 */
package com.melsavan.mi.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.melsavan.mi.R;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.mode.Address;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;
import com.melsavan.mi.utils.StringUtils;
import com.melsavan.mi.utils.T;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 新增 / 编辑收货地址。参数 address 存在时为编辑（可删除）。
 * 返回 AddressListFragment（请求 272）：flag 0 新增（带服务器的 id），1 更新，2 删除，以及 address。
 */
public class AddressUpdateFragment extends Fragment implements View.OnClickListener {

	/**
	 * This value is passed to setResult as the result code, not used as a request code.
	 */
	private static final int ADDRESS_LIST_REQUEST_CODE = 272;
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	/**
	 * These are sent as the request's action id and come back as the flag extra, so the caller can
	 * tell add, update and delete apart.
	 */
	private static final int ACTION_ADD = 0;
	private static final int ACTION_UPDATE = 1;
	private static final int ACTION_DELETE = 2;

	private Address address;// 编辑的地址，新增时为 null
	/**
	 * The address handed back to the caller. For add and update it is a new object built by save;
	 * for delete it is the edited address itself. The Handler reads it after a successful reply.
	 */
	private Address result;
	private EditText nameEt, phoneEt, cityEt, areaEt, infoEt, shopEt;
	Dialog loadingDialog;
	/**
	 * Handle to the request in flight. onDestroy cancels it so that callbacks stop once the
	 * fragment is gone.
	 */
	private LoadControler loadControler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			address = bundle.getParcelable("address");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_address_update_layout,
				container, false);
		layout.findViewById(R.id.frame_layout_back).setOnClickListener(this);
		TextView title = (TextView) layout.findViewById(R.id.common_title_tv);
		title.setText(address == null ? R.string.address_add_text : R.string.address_update_text);
		nameEt = (EditText) layout.findViewById(R.id.address_name_et);
		phoneEt = (EditText) layout.findViewById(R.id.address_phone_et);
		cityEt = (EditText) layout.findViewById(R.id.address_city_et);
		areaEt = (EditText) layout.findViewById(R.id.address_area_et);
		infoEt = (EditText) layout.findViewById(R.id.address_info_et);
		shopEt = (EditText) layout.findViewById(R.id.address_shop_et);
		layout.findViewById(R.id.address_save_btn).setOnClickListener(this);
		// The delete button is only made visible and clickable in edit mode. In add mode it keeps
		// whatever the layout sets.
		View deleteBtn = layout.findViewById(R.id.address_delete_btn);
		if (address != null) {
			nameEt.setText(address.name);
			phoneEt.setText(address.phone);
			cityEt.setText(address.city);
			areaEt.setText(address.area);
			infoEt.setText(address.address);
			shopEt.setText(address.shopName);
			deleteBtn.setVisibility(View.VISIBLE);
			deleteBtn.setOnClickListener(this);
		}
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != loadControler) {
			loadControler.cancel();
			loadControler = null;
		}
		// Removes any queued result messages so the Handler does not act for a destroyed fragment.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frame_layout_back:
			getActivity().finish();
			break;
		case R.id.address_save_btn:
			save();
			break;
		case R.id.address_delete_btn:
			// Delete returns the unchanged address, so the caller can still tell which entry was
			// removed.
			result = address;
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("id", "" + address.id);
			request(Constants.Url.ADDRESS_DELETE_URL, fields, ACTION_DELETE);
			break;
		}
	}

	/** 检查各项不为空，然后新增或更新 */
	private void save() {
		// Fields are checked in this order, and the first blank one stops the save. Its hint is
		// put into the message to name the missing field. The values array keeps the same order,
		// and the assignments below depend on it: index 0 is the name and index 5 is the shop
		// name.
		EditText[] fieldEts = { nameEt, phoneEt, cityEt, areaEt, infoEt, shopEt };
		String[] values = new String[fieldEts.length];
		for (int i = 0; i < fieldEts.length; i++) {
			values[i] = fieldEts[i].getText().toString().trim();
			if (StringUtils.isNull(values[i])) {
				T.show(getActivity(), getString(R.string.address_field_empty,
						fieldEts[i].getHint()), Toast.LENGTH_SHORT);
				return;
			}
		}
		result = new Address();
		result.name = values[0];
		result.phone = values[1];
		result.city = values[2];
		result.area = values[3];
		result.address = values[4];
		result.shopName = values[5];

		Map<String, String> fields = new HashMap<String, String>();
		fields.put("userName", result.name);
		fields.put("mobile", result.phone);
		fields.put("city", result.city);
		fields.put("area", result.area);
		fields.put("addressInfo", result.address);
		fields.put("shopName", result.shopName);
		if (address == null) {
			request(Constants.Url.ADDRESS_ADD_URL, fields, ACTION_ADD);
		} else {
			// The form does not edit the server id or the type flag, so an update copies both from
			// the edited address.
			result.id = address.id;
			result.type = address.type;
			fields.put("id", "" + address.id);
			request(Constants.Url.ADDRESS_UPDATE_URL, fields, ACTION_UPDATE);
		}
	}

	/** fields 加上 user_id、time_stamp 签名后发送，签名与请求用同一组值 */
	private void request(String url, Map<String, String> fields, int action) {
		// When no user_id is stored, an empty string is sent in its place.
		String user_id = (String) SPUtils.get(getActivity(), "user_id", "");
		long time = System.currentTimeMillis();
		// The fields are copied so the caller's map stays unchanged. The copy gains user_id and
		// time_stamp, is passed to SignUtils.sign, and is then posted entry by entry, so the
		// signed values and the sent values are the same set.
		Map<String, String> paramMap = new HashMap<String, String>(fields);
		paramMap.put("user_id", user_id);
		paramMap.put("time_stamp", "" + time);

		RequestMap map = new RequestMap();
		map.put("sign", SignUtils.sign(APP_SECRET, paramMap));
		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			map.put(entry.getKey(), entry.getValue());
		}
		// The action id given here comes back as actionId in requestListener's callbacks.
		loadControler = RequestManager.getInstance().post(url, map, requestListener, action);
	}

	RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
		@Override
		public void onRequest() {
			loadingDialog = LoadingDialog.createLoadingDialog(getActivity(),
					getString(R.string.address_saving_tip));
			loadingDialog.show();
		}

		@Override
		public void onSuccess(String response, String url, int actionId) {
			// This relies on onRequest having run first to create loadingDialog.
			loadingDialog.dismiss();
			try {
				JSONObject responseJson = new JSONObject(response);
				Message msg = new Message();
				// A code other than 200 becomes message 400 carrying the server's msg text, or
				// null if there is none. A missing or non-numeric code throws and also ends as
				// 400, with no text.
				if (responseJson.getInt("code") == 200) {
					if (actionId == ACTION_ADD) {
						// Only an add needs the new server id; update and delete already carry the
						// id in result.
						result.id = responseJson.getInt("id");
					}
					msg.what = 200;
					msg.arg1 = actionId;
				} else {
					msg.what = 400;
					msg.obj = responseJson.optString("msg", null);
				}
				// The outcome is passed to the Handler, which checks that the fragment is still
				// attached before it touches the activity.
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(400);
			}
		}

		@Override
		public void onError(String errorMsg, String url, int actionId) {
			loadingDialog.dismiss();
			handler.sendEmptyMessage(400);
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive after the fragment has detached are dropped, since there is no
			// activity left to return a result to.
			if (getActivity() == null) return;
			switch (msg.what) {
			case 200:
				Intent data = new Intent();
				data.putExtra("flag", msg.arg1);
				data.putExtra("address", result);
				getActivity().setResult(ADDRESS_LIST_REQUEST_CODE, data);
				getActivity().finish();
				break;
			case 400:
				String tip = (String) msg.obj;
				// When the server text is missing or fails StringUtils.isNull, the generic error
				// string is shown instead.
				T.show(getActivity(), StringUtils.isNull(tip) ? getString(R.string.error_text) : tip, Toast.LENGTH_SHORT);
				break;
			}
		}
	};
}
