/*
 * Binds Mes messages to list rows that show the title, the content and a creation time shortened
 * from a full timestamp to month, day, hour and minute. Rows are recycled through a ViewHolder
 * stored as the view tag. A time that is blank or does not parse shows as empty text.
 */
package com.melsavan.mi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.mode.json.Mes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MesAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;

	private List<Mes> mesList;	



    private boolean flagCard ;
    private int clickTemp = -1;
	public MesAdapter(Context context,
			 List<Mes> mesList, boolean flagCard) {

		this.context = context;
		inflater = LayoutInflater.from(context);

		this.mesList = mesList;
        darkgrey = context.getResources().getColor(R.color.darkgrey);
        black = context.getResources().getColor(R.color.black);
        this.flagCard = flagCard;

	}



    int darkgrey,black;

	@Override
	public int getCount() {
		return mesList.size();
	}

	@Override
	public Object getItem(int position) {
		return mesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        // Only a new row is inflated and looked up; a recycled row reuses the holder kept in its
        // tag.
        if (convertView == null) {
			convertView =  inflater.inflate(R.layout.item_mes, null);
			holder = new ViewHolder();

			holder.des = (TextView) convertView.findViewById(R.id.des);
			holder.titleName = (TextView) convertView.findViewById(R.id.titleName);
			holder.status = (TextView) convertView.findViewById(R.id.status);

			holder.time = (TextView) convertView.findViewById(R.id.time);

            convertView.setTag(holder);
	    } else{
	    	holder = (ViewHolder)convertView.getTag();
	    }

		Mes mes =  mesList.get(position);


		holder.des.setText(mes.getContent());
		// Shown in the shorter month-day form produced by simpleDateString.
		holder.time.setText(simpleDateString(mes.getCreateTime()));
        holder.titleName.setText(mes.getTitle());
		return convertView;
	}
    public void setSeclection(int position) {
        clickTemp = position;
    }



	class ViewHolder{
        ImageView radiostatus = null;
		TextView nameTv = null;
        TextView des = null;
		TextView time = null;

        TextView titleName = null;
        TextView price = null;
        TextView status = null;

	}

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string and returns it as "MM月dd日 HH:mm". Null or blank input
     * returns an empty string. A parse failure prints the stack trace and also returns an empty
     * string.
     */
    private String simpleDateString(String dateString) {

        if (dateString == null || TextUtils.isEmpty(dateString.trim())) {
            return "";
        }

        try {

            // Formatters are created on each call because SimpleDateFormat keeps parsing state and
            // is not thread-safe.
            SimpleDateFormat sdf1 = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");

            Date date = sdf1.parse(dateString);

            SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
            return sdf.format(date);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";

    }
	
}
