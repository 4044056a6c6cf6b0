/*
 * ListView adapter that binds each Address to a recycled item_address row. It reads the caller's
 * list directly in every getCount and getView call, so list changes show after
 * notifyDataSetChanged, and fromPage decides whether edit marks appear.
 */
package com.melsavan.mi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.mode.Address;

import java.util.ArrayList;

/**
 * 收货地址列表：收货人、电话、城市+区域+地址、店铺名，默认地址（type 为 1）带标记，
 * "list"（编辑）模式下每行显示编辑标记。
 */
public class AddressAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Must be non-null, since getCount calls size() on it directly.
	 */
	private ArrayList<Address> addressList;
	private String fromPage;

	public AddressAdapter(Context context, ArrayList<Address> addressList,
			String fromPage) {
		inflater = LayoutInflater.from(context);
		this.addressList = addressList;
		this.fromPage = fromPage;
	}

	/**
	 * Rows already drawn keep their old edit marks until notifyDataSetChanged runs getView again.
	 */
	public void setFromPage(String fromPage) {
		this.fromPage = fromPage;
	}

	@Override
	public int getCount() {
		return addressList.size();
	}

	@Override
	public Object getItem(int position) {
		return addressList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates only when no row is offered for reuse; the holder stored as the tag saves
		// repeated findViewById calls.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_address, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.address_name);
			holder.phone = (TextView) convertView.findViewById(R.id.address_phone);
			holder.info = (TextView) convertView.findViewById(R.id.address_info);
			holder.shop = (TextView) convertView.findViewById(R.id.address_shop);
			holder.defaultMark = convertView.findViewById(R.id.address_default);
			holder.editMark = convertView.findViewById(R.id.address_edit);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Address address = addressList.get(position);
		holder.name.setText(address.name);
		holder.phone.setText(address.phone);
		// The three parts are concatenated with no separator.
		holder.info.setText(address.city + address.area + address.address);
		holder.shop.setText(address.shopName);
		// Both marks are set on every bind because a recycled row may still carry the previous
		// address's visibility.
		holder.defaultMark.setVisibility(address.type == 1 ? View.VISIBLE : View.GONE);
		holder.editMark.setVisibility("list".equals(fromPage) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView phone;
		TextView info;
		TextView shop;
		View defaultMark;
		View editMark;
	}
}
