/*
 * Shows the shipping addresses of the user whose id is stored through SPUtils, in a mode chosen by
 * fromPage. onCreate posts a signed request, and the listener parses the JSON reply into
 * addressList. It then sends a result code to handler, which either builds or refreshes the
 * AddressAdapter or shows a toast. In "selected" mode a tapped address is cached as the default
 * and returned to the calling activity. In other modes a tap, or the add button, opens
 * AddressUpdateActivity, whose result adds, updates or removes an entry in addressList. The cached
 * default's id decides which listed entry is marked as default.
 */
package com.melsavan.mi.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.melsavan.mi.R;
import com.melsavan.mi.activity.AddressUpdateActivity;
import com.melsavan.mi.adapter.AddressAdapter;
import com.melsavan.mi.customview.LoadingDialog;
import com.melsavan.mi.mode.Address;
import com.melsavan.mi.utils.Constants;
import com.melsavan.mi.utils.SPUtils;
import com.melsavan.mi.utils.SignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地址列表
 */
public class AddressListFragment extends ListFragment implements View.OnClickListener {

    /**
     * Used both as the request code for AddressUpdateActivity and as the result code sent back to
     * the caller in "selected" mode.
     */
    private static final int ADDRESS_LIST_REQUEST_CODE = 272;
    private static final String APP_SECRET = "YOUR_APP_SECRET";

    private String TAG = "AddressListFragment";
    private View frame_layout_back;
    private TextView commonRightTv;

    /**
     * Mode of the page: "my" hides the edit toggle, "selected" makes a tap return the address, and
     * any other value, such as "list", makes a tap open the editor.
     */
    private String fromPage = "my";
    private ArrayList<Address> addressList = null;
    private AddressAdapter adapter;
    //页面加单控制器
    private LoadControler loadControler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // If the arguments lack this key, fromPage becomes null, which acts like neither "my"
            // nor "selected": the edit toggle shows and taps open the editor.
            fromPage = bundle.getString("fromPage");
        }
        // 加载数据
        requestAddressList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
        View addressListLayout = inflater.inflate(
                R.layout.fragment_address_list_layout, container, false);
        frame_layout_back = addressListLayout.findViewById(R.id.frame_layout_back);
        frame_layout_back.setOnClickListener(this);

        // 标题
        TextView title= (TextView) addressListLayout.findViewById(R.id.common_title_tv);
        title.setText(getString(R.string.address_list_text));

        // 编辑
        commonRightTv = (TextView) addressListLayout.findViewById(R.id.common_right_tv);
        if ("my".equals(fromPage)) {
            commonRightTv.setVisibility(View.GONE);
        } else {
            commonRightTv.setText(R.string.edit_text);
            commonRightTv.setOnClickListener(this);
        }

        //添加新地址
        Button addAddressBtn = (Button) addressListLayout.findViewById(R.id.add_address_btn);
        addAddressBtn.setOnClickListener(this);
        return addressListLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the pending request and clearing queued messages keeps results from being
        // handled after the fragment is gone. The loading dialog those results would close is
        // closed here.
        if (null != loadControler) {
            loadControler.cancel();
            loadingDialog.dismiss();
            loadControler = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frame_layout_back:
                getActivity().finish();
                break;
            case R.id.common_right_tv:
                if (adapter != null) {
                    // The toggle chooses the next mode by reading its own label. A "done" label
                    // means list mode is on, so a tap switches to selected mode; otherwise it
                    // switches to list mode, where taps open the editor. Once toggled, fromPage
                    // never returns to "my". The adapter is told the new mode and redrawn.
                    if (getString(R.string.done_text).equals(commonRightTv
                            .getText().toString())) {
                        commonRightTv.setText(R.string.edit_text);
                        adapter.setFromPage("selected");
                        fromPage="selected";
                    } else {
                        commonRightTv.setText(R.string.done_text);
                        adapter.setFromPage("list");
                        fromPage = "list";
                    }
                    adapter.notifyDataSetChanged();
                }
                break;

            case R.id.add_address_btn:
                Intent intent = new Intent(getActivity(), AddressUpdateActivity.class);
                // Adding uses the same request code as editing. onActivityResult tells them apart
                // by the flag extra, whose default of 0 means an add.
                startActivityForResult(intent, ADDRESS_LIST_REQUEST_CODE);
                break;
        }
    }

    // 加载数据
    private void requestAddressList() {
        // user_id falls back to "" when none is stored, and the request is still sent.
        String user_id = (String) SPUtils.get(getActivity(), "user_id", "");
        // The time is read once so the timestamp inside the signature matches the one sent.
        // paramMap holds exactly the fields that are signed, and map repeats them with the sign
        // added.
        long time = System.currentTimeMillis();
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("user_id", ""+user_id);
        paramMap.put("time_stamp", ""+time);

        RequestMap map = new RequestMap();
        String sign = SignUtils.sign(APP_SECRET, paramMap);
        map.put("sign", sign);
        map.put("user_id", user_id + "");
        map.put("time_stamp", time + "");
        // This runs from onCreate, before any view exists, so results reach the list only through
        // handler. The controller is kept so onDestroy can cancel a request still in flight.
        loadControler = RequestManager.getInstance().post(Constants.Url.ADDRESS_LIST_URL, map, requestListener, 0);
    }

    RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
        @Override
        public void onRequest() {
            // The dialog is created for each request and stored in loadingDialog, which the other
            // callbacks and onDestroy dismiss.
            loadingDialog = LoadingDialog.createLoadingDialog(getActivity(),getString(R.string.loading_text));
            loadingDialog.show();
        }
        @Override
        public void onSuccess(String response, String url, int actionId) {
            loadingDialog.dismiss();
            try {
                JSONObject responseJson = new JSONObject(response);
                // Reply codes map onto handler messages. 200 parses the body and then refreshes
                // the list, and 1005 shows the no-address tip. Any other code, an unparsable reply
                // or a network error shows the generic error.
                int code = responseJson.getInt("code");
                if (code == 200) {//返回成功
                    parseAddressList(responseJson);
                    handler.sendEmptyMessage(200);
                } else if (responseJson.getInt("code") == 1005) {
                    handler.sendEmptyMessage(1005);
                } else {
                    handler.sendEmptyMessage(400);
                }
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

    /**
     * 解析收货地址列表json数据
     */
    private void parseAddressList(JSONObject responseJson) {
        //地址信息列表
        try {
            // Entries are appended to the existing list rather than replacing it. An empty body
            // leaves the list null, and refreshListView then shows nothing. A missing field throws
            // and ends the loop, keeping the entries parsed before it, and shows the generic error.
            JSONArray array = responseJson.getJSONArray("body");
            if (array != null) {
                int len = array.length();
                if (len > 0) {
                    if (addressList == null) {
                        addressList = new ArrayList<Address>();
                    }
                    Address address;
                    JSONObject obj;
                    for (int i = 0; i < len; i++) {
                        obj = array.getJSONObject(i);
                        address = new Address();
                        address.id = obj.getInt("id");
                        address.name = obj.getString("userName");
                        address.phone=obj.getString("mobile");
                        address.city=obj.getString("city");
                        address.area=obj.getString("area");
                        address.address = obj.getString("addressInfo");
                        address.shopName = obj.getString("shopName");
                        // Parsed entries start as non-default, and setDefault marks the cached one
                        // when the list is refreshed.
                        address.type=0;
                        addressList.add(address);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(400);
        }
    }

    /**
     * Runs only on message 200. Before the first successful load, the adapter is created and
     * attached. After that, the same list object is mutated and the adapter is only notified, so
     * addressList must stay the list the adapter was built with.
     */
    private void refreshListView() {
        if (addressList != null) {
            setDefault();
            if (adapter == null) {
                adapter = new AddressAdapter(getActivity(), addressList, fromPage);
                setListAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Created without a Looper, so it handles messages on the thread that constructs the fragment.
     * The getActivity check drops messages that arrive after the fragment is detached, since
     * getString and the toast need an attached fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) return;
            switch (msg.what) {
                case 200:
                    refreshListView();
                    break;
                case 400:
                    com.melsavan.mi.utils.T.show(getActivity(),
                            getString(R.string.error_text),Toast.LENGTH_SHORT);
                    break;
                case 1005:
                    com.melsavan.mi.utils.T.show(getActivity(),
                            getString(R.string.no_added_receiver_tip),Toast.LENGTH_SHORT);
                    break;
            }
        }
    };
    Dialog loadingDialog;

    /**
     * When a default is cached, the listed entry with the same id takes the cached type and every
     * other entry is reset to 0. For example, a cached id 7 with type 1 marks entry 7 and clears
     * the rest; if no id matches, all are cleared. Without a cached default, types are left as
     * parsed.
     */
    private void setDefault() {
        Address temp = getCacheAddress();
        if (temp!=null) {

            int size = addressList.size();
            for (int i = 0; i<size;i++) {
                Address address = addressList.get(i);
                if (temp.id == address.id) {
                    address.type = temp.type;
                } else {
                    address.type =0;
                }
            }
        }
    }

    /**
     * 获取缓存默认收货地址
     */
    private Address getCacheAddress() {
        // 获取址地信息缓存
        int address_id = (Integer) SPUtils.get(getActivity(), "address_id", -1);
        Address address=null;
        // Ids below 1, including the -1 returned for a missing key, mean no default is cached.
        if (address_id < 1) {
            return address;
        }
        address=new Address();
        address.id = (Integer) SPUtils.get(getActivity(), "address_id", -1);
        address.name = (String) SPUtils.get(getActivity(), "address_name", "");
        address.phone = (String) SPUtils.get(getActivity(), "address_phone", "");
        address.city = (String) SPUtils.get(getActivity(), "address_city", "");
        address.area = (String) SPUtils.get(getActivity(), "address_area", "");
        address.address = (String) SPUtils.get(getActivity(), "address_address", "");
        address.type = (Integer) SPUtils.get(getActivity(), "address_type", 0);
        address.shopName = (String) SPUtils.get(getActivity(), "shopName", "");
        return address;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // In "selected" mode the tapped address becomes the cached default. It is returned as the
        // "address" extra with result code 272, and then the activity closes.
        Address address = addressList.get(position);
        if ("selected".equals(fromPage)) {//选择地址，选择后退出
            //存入缓存
            putCacheAddress(address);

            Intent data=new Intent();
            data.putExtra("address", address);
            getActivity().setResult(ADDRESS_LIST_REQUEST_CODE,data);
            getActivity().finish();
        } else {
            Intent intent=new Intent(getActivity(), AddressUpdateActivity.class);
            intent.putExtra("address", address);
            startActivityForResult(intent, ADDRESS_LIST_REQUEST_CODE);
        }
    }

    /**
     * 缓存默认收货地址
     */
    private void putCacheAddress(Address address) {
        // Each key is removed before it is written. The type is always stored as 1, not the
        // address's own type, so the cached entry is the one setDefault marks.
        SPUtils.remove(getActivity(), "address_id");
        SPUtils.put(getActivity(), "address_id", address.id);
        SPUtils.remove(getActivity(), "address_name");
        SPUtils.put(getActivity(), "address_name", address.name);
        SPUtils.remove(getActivity(), "address_phone");
        SPUtils.put(getActivity(), "address_phone", address.phone);
        SPUtils.remove(getActivity(), "address_city");
        SPUtils.put(getActivity(), "address_city", address.city);
        SPUtils.remove(getActivity(), "address_area");
        SPUtils.put(getActivity(), "address_area", address.area);
        SPUtils.remove(getActivity(), "address_address");
        SPUtils.put(getActivity(), "address_address", address.address);
        SPUtils.remove(getActivity(), "address_type");
        SPUtils.put(getActivity(), "address_type", 1);
        SPUtils.remove(getActivity(), "shopName");
        SPUtils.put(getActivity(), "shopName",address.shopName);
    }

    /**
     * 接受新增或修改地址反馈
     * flag 值：
     * 0：新增；
     * 1：更新；
     * 其他：删除
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent ends here, so a screen closed without returning data changes nothing.
        if (data == null) return;
        if (requestCode == ADDRESS_LIST_REQUEST_CODE) {
            int flag = data.getIntExtra("flag", 0);
            Address paddress = data.getParcelableExtra("address");
            // Flag 1 copies the returned fields onto the entry with the same id, and any other
            // nonzero flag removes that entry. The loop stops at the first match, which also keeps
            // it from indexing past the list after a removal. If no id matches, the list is
            // unchanged.
            if (flag != 0) {
                int size = addressList.size();
                Address address;
                for (int i = 0; i < size; i++) {
                    address = addressList.get(i);
                    if (paddress.id == address.id) {//存在
                        if (flag == 1) {//更新
                            address.name = paddress.name;
                            address.phone = paddress.phone;
                            address.city = paddress.city;
                            address.address = paddress.address;
                            address.area = paddress.area;
                            address.type = paddress.type;
                            address.shopName=paddress.shopName;
                        } else {//删除
                            addressList.remove(address);
                        }
                        break;
                    }
                }
            } else {
                // Flag 0 appends the new address at the end, and the list is created here if no
                // earlier load produced one.
                if (addressList == null) {
                    addressList = new ArrayList<Address>();
                }
                addressList.add(addressList.size(), paddress);
            }
            // The adapter is created here when this is the first data the list has; otherwise it
            // is notified of the change.
            if (adapter == null) {
                adapter = new AddressAdapter(getActivity(), addressList, fromPage);
                setListAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
