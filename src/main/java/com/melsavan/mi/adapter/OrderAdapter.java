/*
 * Binds Order entries to list rows showing the order number, the total, a status label, up to
 * eight product icons from the order's JSON product list, and an action button. The order status
 * chooses the label, the button text and an integer tag kept on the button, and the button's
 * listener acts on that tag. Depending on the tag, the button reorders or pays through
 * CartListActivity, or confirms receipt through ReceiptActivity and waits for a result. Tapping
 * the icon strip opens OrderInfoActivity. The context must be an Activity whenever a result is
 * requested, since it is cast for startActivityForResult.
 */
package com.melsavan.mi.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melsavan.mi.R;
import com.melsavan.mi.activity.CartListActivity;
import com.melsavan.mi.activity.OrderInfoActivity;
import com.melsavan.mi.activity.ReceiptActivity;
import com.melsavan.mi.mode.Order;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderAdapter extends BaseAdapter {

	private Context context;

	private LayoutInflater inflater;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Built once in the constructor, with loading and failure placeholders and caching in memory
	 * and on disk, and used for every product icon.
	 */
	DisplayImageOptions options;
	
	private List<Order> orders;

	public OrderAdapter(Context context, List<Order> orders) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);

        options = new DisplayImageOptions.Builder()

                .showImageOnLoading(R.drawable.large_loading)
                .showImageForEmptyUri(R.drawable.large_loading)
                .showImageOnFail(R.drawable.large_loading_failed)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();

		this.orders = orders;
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A new row is inflated and its views are looked up once; recycled rows get the holder
		// back from the view tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_order, null);
			holder = new ViewHolder();
			holder.orderNumTv = (TextView)convertView.findViewById(R.id.order_num_tv);
			holder.orderStatusTv = (TextView)convertView.findViewById(R.id.order_status_tv);
			holder.shipStatusLayout = (LinearLayout)convertView.findViewById(R.id.ship_status_layout);
			holder.orderShipDesTv = (TextView)convertView.findViewById(R.id.order_ship_status_tv);
			holder.orderTimeTv = (TextView)convertView.findViewById(R.id.order_time_tv);
			holder.order_icons_layout = (LinearLayout) convertView.findViewById(R.id.order_icons_layout);
			holder.orderTotalPriceTv = (TextView)convertView.findViewById(R.id.order_total_price_tv);
			holder.againBuyBtn = (Button)convertView.findViewById(R.id.again_buy_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Final so the click listeners created below can read this row's order.
		final Order order = orders.get(position);
		holder.orderNumTv.setText(String.format(context.getString(R.string.order_num_text), order.orderNum));
		holder.orderTotalPriceTv.setText(String.format(context.getString(R.string.cart_total_price), order.orderTotalPrice));

		holder.shipStatusLayout.setVisibility(View.GONE);

        // The shipping row, with the shipping status and time, is shown only for status 5. Other
        // rows hide it, so a recycled row does not keep it.
        if (order.orderStatus != 5) {
            holder.shipStatusLayout.setVisibility(View.GONE);
        } else {
            holder.shipStatusLayout.setVisibility(View.VISIBLE);
            holder.orderShipDesTv.setText(order.shippingStatus);
			holder.orderTimeTv.setText(order.shippingTime);
        }
		// These defaults apply to any status without its own branch: the done label and a
		// buy-again button with tag 6.
		String status = context.getString(R.string.order_done_text);
		String btnStatus = context.getString(R.string.again_buy_text);
		// The tag chooses the button's action: 6 or 2 reorders, 1 goes to pay and 5 confirms
		// receipt. It is stored on the button, and the click listener reads it back from there.
		int shippingTag = 6;
		// recycled rows may still have the button hidden
		holder.againBuyBtn.setVisibility(View.VISIBLE);
		// Statuses 3 and 7 keep tag 6, so their button reorders. Status 4 hides the button but
		// also keeps tag 6.
		if (order.orderStatus == 1) {
			status = context.getString(R.string.order_unpay_text);
			btnStatus = context.getString(R.string.go_pay_text);
			shippingTag = 1;
		} else if (order.orderStatus == 2) {
			status = context.getString(R.string.order_payed_text);
			shippingTag = 2;
		} else if (order.orderStatus == 5) {
			status = context.getString(R.string.order_shipping_text);
			btnStatus = context.getString(R.string.make_sure_received_text);
			shippingTag = 5;
		} else if (order.orderStatus == 3) { //关闭
			status = context.getString(R.string.order_closed_text);
			btnStatus = context.getString(R.string.again_buy_text);
		} else if (order.orderStatus == 4) { //完成交易
			holder.againBuyBtn.setVisibility(View.GONE);
			status = context.getString(R.string.order_makesure_text);
		} else if (order.orderStatus == 7) { //退款
			status = context.getString(R.string.order_refund_text);
			btnStatus = context.getString(R.string.again_buy_text);
		}
		holder.orderStatusTv.setText(status);
		holder.shipStatusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
        try{
			// Clears the icons left by a recycled row before adding this order's icons.
			holder.order_icons_layout.removeAllViews();
			// productList is a JSON array string, and each element supplies product_id and
			// product_icon.
			JSONArray parray = new JSONArray(order.productList);
			if (parray != null && parray.length() > 0) {
				int len = parray.length();
				// Shows at most eight icons: an order with 12 products shows the first 8.
				if (len > 8) len = 8;
				for (int i=0; i<len; i++) {
					JSONObject obj = parray.getJSONObject(i);
					ImageView imageView = new ImageView(context);
					imageView.setTag(obj.getString("product_id"));
					ImageLoader.getInstance().displayImage(obj.getString("product_icon"), imageView, options, animateFirstListener);
					holder.order_icons_layout.addView(imageView);
				}
			}
        }catch(Exception e){
			// A malformed list or a missing key ends the loop; icons added before the failure stay
			// in the row.
			e.printStackTrace();
		}
		// Opens the order details with the number, status and total. For status 2 it waits for a
		// result with request code 2, which needs the context to be an Activity.
		holder.order_icons_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("orderNum", order.orderNum);
				bundle.putInt("orderstatus", order.orderStatus);
				bundle.putDouble("orderTotalPrice", order.orderTotalPrice);
				Intent intent = new Intent(context, OrderInfoActivity.class);
				intent.putExtras(bundle);
				if (order.orderStatus == 2) {
					ActivityCompat.startActivityForResult((Activity)context, intent, 2, null);
				} else {
					context.startActivity(intent);
				}
			}
		});

		holder.againBuyBtn.setText(btnStatus);
		// Boxed so the click listener can read the tag back and cast it to Integer.
		holder.againBuyBtn.setTag(Integer.valueOf(shippingTag));

		final ViewHolder clickHolder = holder;

		holder.againBuyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is read from the button, so the action matches the most recent bind of
				// this view.
				int tag = (Integer)clickHolder.againBuyBtn.getTag();
				if(tag == 6 || tag == 2) { //再次购买
					Bundle bundle = new Bundle();
					bundle.putString("orderNum", order.orderNum);
					Intent intent = new Intent(context, CartListActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else if (tag == 5) {
					// Confirming receipt opens ReceiptActivity and waits for a result with request
					// code 274, which goes to the host Activity's result handler.
					Intent intent = new Intent(context, ReceiptActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("orderNum", order.orderNum);
					intent.putExtras(bundle);
					ActivityCompat.startActivityForResult((Activity)context, intent,
							274, null);
				} else if (tag == 1) {
					// Paying reuses CartListActivity with goPay set to true; the order number is
					// passed the same way as for a reorder.
					Bundle bundle = new Bundle();
					bundle.putString("orderNum", order.orderNum);
					bundle.putBoolean("goPay", true);
					Intent intent = new Intent(context, CartListActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}

			}
		});
		return convertView;
	}
	
	class ViewHolder{
		TextView orderNumTv = null;
		TextView orderStatusTv = null;
		LinearLayout shipStatusLayout = null;
		TextView orderShipDesTv = null;
		TextView orderTimeTv = null;
		LinearLayout order_icons_layout = null;
		TextView orderTotalPriceTv = null;
		Button againBuyBtn = null;
	}


    /**
     * Uses the same first-display fade as the cart list but keeps its own static list of URIs, so
     * each icon URI fades in only once per process in this adapter.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

}
