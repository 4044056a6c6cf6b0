/*
 * Lists the products of one order. Each row shows an image loaded asynchronously through Universal
 * Image Loader, the title, a formatted price and the quantity taken from cartNum. One
 * DisplayImageOptions built in the constructor is shared by every row, and rows are recycled
 * through a static ViewHolder stored in the view's tag.
 */
package com.melsavan.mi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melsavan.mi.R;
import com.melsavan.mi.mode.Product;

import java.util.List;

/**
 * 订单详情中的商品行：图标、名称、价格、数量
 */
public class OrderInfoAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private List<Product> products;

	public OrderInfoAdapter(Context context, List<Product> products) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// The loading state and an empty URL show the same placeholder, and a failed load shows
		// its own image. Images are cached in memory and on disk, and EXIF orientation is applied.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.large_loading)
				.showImageForEmptyUri(R.drawable.large_loading)
				.showImageOnFail(R.drawable.large_loading_failed)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
		this.products = products;
	}

	@Override
	public int getCount() {
		// 商品列表解析失败或为空时为 null
		return products == null ? 0 : products.size();
	}

	@Override
	public Object getItem(int position) {
		// The ListView only asks for positions below getCount. With a null list that count is 0,
		// so this method is never reached.
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Passing the parent with attachToRoot false resolves the root's layout params against
			// the ListView but leaves attaching the row to the ListView.
			convertView = inflater.inflate(R.layout.item_order_info, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.product_icon);
			holder.name = (TextView) convertView.findViewById(R.id.product_name);
			holder.price = (TextView) convertView.findViewById(R.id.product_price);
			holder.count = (TextView) convertView.findViewById(R.id.product_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Product product = products.get(position);
		// The load runs asynchronously. Until it finishes, the loading placeholder from options is
		// shown in the reused ImageView.
		ImageLoader.getInstance().displayImage(product.logoImageUrl, holder.icon, options);
		holder.name.setText(product.title);
		holder.price.setText(String.format(context.getString(R.string.cart_total_price), product.price));
		holder.count.setText(String.format(context.getString(R.string.order_product_count_text), product.cartNum));
		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView price;
		TextView count;
	}
}
