/*
 * Binds a list of Product items to cart rows, each showing the title, prices, a logo image and a
 * quantity stepper. The constructor reads a stored certification status once, and that status
 * decides whether rows show the member price beside a struck-through market price or the market
 * price alone. The plus and minus images change the count in the row's EditText and write it into
 * the Product's cartNum. They then report the product to the PriceAddDesListener, which must be
 * set through setPriceAddDesListener before any click. Images load through the shared ImageLoader
 * and fade in only the first time a URI is shown.
 */
package com.melsavan.mi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melsavan.mi.R;
import com.melsavan.mi.mode.Product;
import com.melsavan.mi.utils.SPUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CartAdapter extends BaseAdapter {

    private Context context;
    /**
     * True only when the stored certify_status is "2". It is read once in the constructor, so a
     * status change shows only in a new adapter.
     */
    private boolean isCertify=false;

	private LayoutInflater inflater;
	private PriceAddDesListener addDesListener;
    /**
     * One listener serves all rows; its fade-in memory is a static list, so it also spans other
     * CartAdapter instances.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Built once in the constructor: a placeholder while loading or for an empty URI, a failure
     * image on error, and caching in memory and on disk.
     */
    DisplayImageOptions options;

	
	/**
	 * Held by reference: the steppers write cartNum straight into these Product objects, so the
	 * list passed to the constructor sees each change.
	 */
	private List<Product> carts;

    public CartAdapter(Context context,List<Product> carts) {
        this.context = context;
        // A missing key falls back to "1", so the adapter is uncertified unless "2" is stored.
        isCertify = TextUtils.equals((String) SPUtils.get(context, "certify_status", "1"),"2");
        inflater = LayoutInflater.from(this.context);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.large_loading)
                .showImageForEmptyUri(R.drawable.large_loading)
                .showImageOnFail(R.drawable.large_loading_failed)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();

        this.carts = carts;
    }

    public void setPriceAddDesListener(PriceAddDesListener addDesListener){
        this.addDesListener = addDesListener;
    }

	@Override
	public int getCount() {
		return carts.size();
	}

	@Override
	public Object getItem(int position) {
		return carts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
        // A new row is inflated and its views are looked up once; recycled rows get the same
        // holder back from the view tag.
        if (convertView == null) {
			convertView =  inflater.inflate(R.layout.item_cart, null);
			holder = new ViewHolder();


		holder.icon = (ImageView) convertView.findViewById(R.id.cart_item_image);
		holder.productName = (TextView) convertView.findViewById(R.id.cart_item_name);
		holder.productSubName = (TextView) convertView.findViewById(R.id.cart_item_subname);
		holder.productPackageDes = (TextView) convertView.findViewById(R.id.cart_item_package_des);
		holder.priceText = (TextView) convertView.findViewById(R.id.cart_item_price);
		holder.priceTextSub = (TextView) convertView.findViewById(R.id.cart_item_price_sub);
		holder.addImg = (ImageView) convertView.findViewById(R.id.cart_item_add);
		holder.desImg = (ImageView) convertView.findViewById(R.id.cart_item_des);
		holder.countEdit = (EditText) convertView.findViewById(R.id.cart_item_edit);
            convertView.setTag(holder);
	    } else{
	    	holder = (ViewHolder)convertView.getTag();
	    }
        // Every field is bound again on each call because a recycled view may still show another
        // product.
        final Product product = carts.get(position);
		holder.productName.setText(product.title);
		holder.productSubName.setText(product.subTitle);

        // Uncertified users see only the market unit price; the struck-through price and the
        // package description are hidden.
        if (!isCertify){
            holder.priceText.setText(String.format(context.getString(R.string.product_per_price_text), product.product_market_unprice));
            holder.priceTextSub.setVisibility(View.INVISIBLE);
            holder.productPackageDes.setVisibility(View.INVISIBLE);
        }else{
            holder.priceText.setText(String.format(context.getString(R.string.product_per_price_text), product.price));
            // The strike-through marks the market price as the old price beside the member price.
            holder.priceTextSub.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            holder.priceTextSub.setText(String.format(context.getString(R.string.product_market_price_text), product.product_market_unprice));
            // For a capacity of 500, this gives a bold "500ml", then " X ", then the package
            // description.
            String priceDes = "<b>"+product.product_capacity + "ml</b> X " + product.packageDes;
            holder.productPackageDes.setText(Html.fromHtml(priceDes));
        }

		ImageLoader.getInstance().displayImage(product.logoImageUrl, holder.icon, options, animateFirstListener);



		// Even for zero the text is set to "0", because the plus handler parses this text as its
		// starting count.
		int cartNum = product.cartNum;
		if (cartNum > 0) {
			holder.countEdit.setVisibility(View.VISIBLE);
			holder.countEdit.setText(cartNum+"");
			holder.desImg.setVisibility(View.VISIBLE);
		} else {
			holder.countEdit.setVisibility(View.INVISIBLE);
			holder.countEdit.setText("0");
			holder.desImg.setVisibility(View.INVISIBLE);
		}
            // A final copy lets the click listeners reach this row's views. The listeners are
            // replaced on each bind, so they always use the current position and product.
            final ViewHolder clickHolder = holder;;
		holder.addImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The step starts from the count shown in the EditText, not from cartNum.
                int temp = Integer.valueOf(clickHolder.countEdit.getText().toString());
                // The count goes up only while the sold stock count exceeds it. With a stock of 3,
                // a count of 2 becomes 3, and a count of 3 shows the toast instead.
                if (product.product_soldStockCount > temp) {

                    // Shows the count and the minus image when the count goes from 0 to 1.
                    if (clickHolder.countEdit.getVisibility() == View.INVISIBLE) {
                        clickHolder.countEdit.setVisibility(View.VISIBLE);
                        clickHolder.desImg.setVisibility(View.VISIBLE);
                    }
                    clickHolder.countEdit.setText((temp + 1) + "");
                    clickHolder.desImg.setEnabled(true);
                    // Writes the new count into the list item before reporting it, so the listener
                    // sees the updated cartNum.
                    carts.get(position).cartNum = temp + 1;
                    addDesListener.add(carts.get(position));
                }else{
                    Toast.makeText(context, context.getResources().getString(R.string.product_text_title), Toast.LENGTH_SHORT).show();
                }

			}
		});
		holder.desImg.setOnClickListener (new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                int temp = Integer.valueOf(clickHolder.countEdit.getText().toString());
                // At 0 the minus does nothing. Going from 1 to 0 hides the count and the minus
                // image, matching the layout used when cartNum is 0.
                if (temp > 0) {
                    if (temp == 1) {
                        clickHolder.countEdit.setVisibility(View.INVISIBLE);
                        clickHolder.desImg.setVisibility(View.INVISIBLE);
                    }
                    clickHolder.countEdit.setText((temp - 1) + "");
                    carts.get(position).cartNum = temp - 1;
                    addDesListener.des(carts.get(position));
                }
			}
		});
		return convertView;
	}



	class ViewHolder{
		TextView productName = null;
		TextView productSubName = null;
		TextView productPackageDes = null;
		TextView priceText = null;
		TextView priceTextSub = null;
		ImageView addImg = null;
		ImageView desImg = null;
		EditText countEdit = null;
		ImageView icon = null;

	}

    /**
     * Fades an image in over 500 ms only the first time its URI finishes loading; later loads of
     * the same URI appear at once. The list is static and synchronized, so every instance shares
     * it, and it lasts as long as the process.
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

    /**
     * Called after each step with the Product whose cartNum already holds the new count: add after
     * a plus and des after a minus.
     */
    public interface PriceAddDesListener{
		
		void add(Product product);
		
		void des(Product product);
	}

}
