/*
 * Binds DiscountCard coupons to list rows that show a description, a start~end date range, a value
 * and a name, with used or expired coupons greyed out. The flagCard value chosen at construction
 * switches the rows between a status label and a selection marker. In marker mode, the row whose
 * coupon id equals the value passed to setSeclection shows the chosen image. Colours are resolved
 * once in the constructor and applied to a whole row by setColor.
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
import com.melsavan.mi.mode.json.DiscountCard;
import com.melsavan.mi.utils.StringUtils;

import java.util.List;

public class DiscountAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;

	private List<DiscountCard> couponList;	



    private boolean flagCard ;
    /**
     * Stays -1 until setSeclection is called, so at first no row shows the chosen marker.
     */
    private int clickTemp = -1;
    public DiscountAdapter(Context context,
			 List<DiscountCard> couponList, boolean flagCard) {

		this.context = context;
		inflater = LayoutInflater.from(this.context);

		this.couponList = couponList;
        // Colours are looked up once here: black for usable coupons and dark grey for used or
        // expired ones.
        darkgrey = context.getResources().getColor(R.color.darkgrey);
        black = context.getResources().getColor(R.color.black);
        this.flagCard = flagCard;

	}



    int darkgrey,black;

	@Override
	public int getCount() {
		return couponList.size();
	}

	@Override
	public Object getItem(int position) {
		return couponList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        if (convertView == null) {
			convertView =  inflater.inflate(R.layout.item_discount, null);
			holder = new ViewHolder();

			holder.des = (TextView) convertView.findViewById(R.id.des);
			holder.titleName = (TextView) convertView.findViewById(R.id.titleName);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.price = (TextView) convertView.findViewById(R.id.price);

			holder.time = (TextView) convertView.findViewById(R.id.time);

            holder.radiostatus = (ImageView) convertView.findViewById(R.id.radiostatus);

            convertView.setTag(holder);
	    } else{
	    	holder = (ViewHolder)convertView.getTag();
	    }

		DiscountCard  discountCard =  couponList.get(position);
// 1可以用  2 已经使用  3过期

        if (discountCard.getStatus().equals("1")){
            // Status "1" is drawn in black with no label. Any status other than "1" or "2" takes
            // the expired branch below.
            setColor(holder,black);
            holder.status.setText("");
            holder.status.setVisibility(View.GONE);
        }else if(discountCard.getStatus().equals("2")){
            holder.status.setText("已使用");
            setColor(holder,darkgrey);
            holder.status.setVisibility(View.VISIBLE);

        }else{
            setColor(holder,darkgrey);
            holder.status.setText("过期");
            holder.status.setVisibility(View.VISIBLE);
        }

        // Label mode forces the status label to show, even for usable cards whose label text was
        // cleared above. Marker mode hides the label and shows the radio image instead.
        if (flagCard){
            holder.radiostatus.setVisibility(View.GONE);
            holder.status.setVisibility(View.VISIBLE);
        }else{
			// The image is kept unfocusable so it does not take focus away from the list row, and
			// the row still gets item clicks.
			holder.radiostatus.setFocusable(false);
			holder.radiostatus.setFocusableInTouchMode(false);

        	  holder.status.setVisibility(View.GONE);
        	  holder.radiostatus.setVisibility(View.VISIBLE);
            // Compares the selection value with this coupon's id. Resource 0 clears the drawable,
            // so a recycled row does not keep an old mark.
            if (clickTemp == discountCard.getCouponId()) {
                holder.radiostatus.setImageResource(R.drawable.choose_youhuiquan);
			}else{
				holder.radiostatus.setImageResource(0);
			}
        }
       
		holder.des.setText(discountCard.getDescription());
		// Both dates are printed as year-month-day, joined by "~".
		holder.time.setText(StringUtils.formatData("yyyy-MM-dd", discountCard.getStartTime()) + "~" + StringUtils.formatData("yyyy-MM-dd", discountCard.getEndTime()));
        holder.price.setText("￥"+ discountCard.getDiscountValue() );
        holder.titleName.setText(""+discountCard.getDiscountName());

		return convertView;
	}
    /**
     * Stores the value that getView compares with coupon ids; the list shows the change only after
     * the caller notifies it.
     */
    public void setSeclection(int position) {
        clickTemp = position;
    }

    /**
     * Applies one colour to all five text views, so a row turns grey or black as a whole.
     */
    void setColor(ViewHolder holder,int color){
        holder.des.setTextColor(color);
        holder.time.setTextColor(color);
        holder.price.setTextColor(color);
        holder.titleName.setTextColor(color);
        holder.status.setTextColor(color);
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
	
}
