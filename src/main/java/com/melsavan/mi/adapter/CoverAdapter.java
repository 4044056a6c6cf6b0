/*
 * Turns a list of bottle-return requests into rows that show the requested box count, the time of
 * the last change and a collection status. Each row is inflated once and then reused through a
 * ViewHolder kept in the view's tag. Only status "2" counts as collected.
 */
package com.melsavan.mi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.mode.json.Cover;
import com.melsavan.mi.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 退瓶申请记录：申请箱数、时间、状态（"1" 待回收，"2" 已回收）。
 */
public class CoverAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Cover> coverList;
	/**
	 * Colours are looked up once in the constructor instead of for every row. Dark grey marks
	 * collected rows and black marks pending ones.
	 */
	int darkgrey, black;

	public CoverAdapter(Context context, ArrayList<Cover> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		coverList = list;
		darkgrey = context.getResources().getColor(R.color.darkgrey);
		black = context.getResources().getColor(R.color.black);
	}

	@Override
	public int getCount() {
		return coverList.size();
	}

	@Override
	public Object getItem(int position) {
		return coverList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the order of coverList and shift when
		// items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// No parent is passed, so the row's root view gets no layout params from the ListView
			// when it is inflated.
			convertView = inflater.inflate(R.layout.item_cover, null);
			holder = new ViewHolder();
			holder.number = (TextView) convertView.findViewById(R.id.number);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Cover cover = coverList.get(position);
		holder.number.setText(String.format(context.getString(R.string.cover_num_text), cover.getExceptRecoveryNum()));
		holder.time.setText(StringUtils.formatData("yyyy-MM-dd HH:mm", cover.getModifyTime()));
		// Any status other than "2", including null, takes the pending branch. Calling equals on
		// the literal keeps a null status from throwing.
		if ("2".equals(cover.getStatus())) {
			holder.status.setText("已回收");
			holder.status.setTextColor(darkgrey);
		} else {
			holder.status.setText("待回收");
			holder.status.setTextColor(black);
		}
		return convertView;
	}

	class ViewHolder {
		TextView number = null;
		TextView time = null;
		TextView status = null;
	}
}
