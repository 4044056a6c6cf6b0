/*
 * Binds a list of Shipping entries to rows of the shipping_item layout, showing each entry's title
 * and icon and a check mark on at most one row. The marked row is the index stored by
 * setSeclection. getView compares each position against that index while binding, so the mark
 * follows the stored index rather than any flag on the entries.
 */
package com.melsavan.mi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavan.mi.R;
import com.melsavan.mi.mode.json.Shipping;

import java.util.List;

public class PayShippingAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Shipping> ship;
    int darkgrey;
    int black;

    public PayShippingAdapter(Context context, List<Shipping> ship) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.ship = ship;
    }
    @Override
    public int getCount() {
        return ship.size();
    }

    @Override
    public Object getItem(int position) {
        return ship.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        // A row is inflated and its three views cached in a ViewHolder tag only when no old row is
        // passed in. Otherwise the cached views are reused, and every field is bound again below.
        if(convertView==null) {
            convertView = inflater.inflate(R.layout.shipping_item, null);
            holder = new ViewHolder();
            holder.titleName = (TextView) convertView.findViewById(R.id.titleName);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.status_select=(ImageView) convertView.findViewById(R.id.status_select);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        Shipping mship=ship.get(position);
        holder.titleName.setText(mship.getTitleName());
        holder.icon.setImageResource(mship.getIcon());
        // The else branch must clear the image, because a recycled row may still carry the mark
        // from the position it showed before.
        if(clickTemp==position){
            holder.status_select.setImageResource(R.drawable.choose_youhuiquan);
        }else{
            holder.status_select.setImageResource(0);
        }
        return convertView;
    }
    class ViewHolder {
        TextView titleName = null;
        ImageView icon=null;
        ImageView status_select = null;
    }
    /**
     * Index of the marked row. The value -1 matches no position, because positions start at 0.
     */
    private int clickTemp = -1;
    //标识选择的Item
    public void setSeclection(int position) {
        // Only stores the index. Rows already on screen keep their old mark until they are bound
        // again, for example after notifyDataSetChanged.
        clickTemp = position;
    }
}
