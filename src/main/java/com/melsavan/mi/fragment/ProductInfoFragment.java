/*
 * Shows a product's detail page: an image carousel, title, prices, sales count and packing line,
 * plus a nested tabs fragment. The product and an isCertify flag come from the fragment arguments.
 * That flag decides which price is shown and whether the market price and chest count appear.
 * Tapping a carousel image opens PhotoActivity at that position with the full URL list.
 */
package com.melsavan.mi.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.allthelucky.common.view.ImageIndicatorView;
import com.allthelucky.common.view.network.NetworkImageIndicatorView;
import com.melsavan.mi.R;
import com.melsavan.mi.activity.PhotoActivity;
import com.melsavan.mi.mode.Product;

import java.util.ArrayList;

import org.json.JSONArray;

public class ProductInfoFragment extends Fragment {

	private Context context;
	private String TAG = "ProductInfoFragment";
	private NetworkImageIndicatorView imageIndicatorView;
	private TextView titleTv;
	private TextView subTitleTv;
	// 会员价
	private TextView perPriceTv;
	// 市场价
	private TextView marketPriceTv;

	/**
	 * 已售商品
	 */
	private TextView saleNumTv;

	/**
	 * 箱装数
	 */
	private TextView chestNumTv;

	private Button addCartBtn;

	private TextView descriptionTv;

	Product product;

	boolean isCertify = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		product = getArguments().getParcelable("product");
		// Missing key gives false, i.e. the uncertified layout.
		isCertify = getArguments().getBoolean("isCertify");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View productInfoLayout = inflater.inflate(
				R.layout.fragment_product_info, container, false);
		imageIndicatorView = (NetworkImageIndicatorView) productInfoLayout
				.findViewById(R.id.network_indicate_view);
		titleTv = (TextView) productInfoLayout.findViewById(R.id.title_tv);
		perPriceTv = (TextView) productInfoLayout
				.findViewById(R.id.per_price_tv);
		subTitleTv = (TextView) productInfoLayout
				.findViewById(R.id.sub_title_tv);
		marketPriceTv = (TextView) productInfoLayout
				.findViewById(R.id.market_price_tv);
		saleNumTv = (TextView) productInfoLayout.findViewById(R.id.sale_num_tv);
		chestNumTv = (TextView) productInfoLayout
				.findViewById(R.id.chest_num_tv);
		descriptionTv = (TextView) productInfoLayout
				.findViewById(R.id.description_tv);
		// Hidden before initView fills them; the text is still set, just not shown.
		if (!isCertify) {
			// 不显示市场价格,箱装
			marketPriceTv.setVisibility(View.GONE);
			chestNumTv.setVisibility(View.GONE);
		}
		
		initView();
		return productInfoLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	ArrayList<String> imgs;

	/**
	 * 初始化view
	 */
	private void initView() {
		imageIndicatorView
				.setOnItemClickListener(new ImageIndicatorView.OnItemClickListener() {
					// Passes the whole URL list plus the tapped position so the photo screen can
					// open on the same image; imgs is assigned just below, before any click can
					// happen.
					public void OnItemClick(View nowView, int nowPosition) {
						ProductInfoFragment.this.startActivity(new Intent(
								getActivity(), PhotoActivity.class)
								.putStringArrayListExtra("imgs", imgs)
								.putExtra("index", nowPosition));

					}
				});
		// Null when the JSON cannot be parsed at all, in which case the carousel is left unset.
		imgs = getImageUrls(product.imageUrls);
		if (imgs != null) {
			imageIndicatorView.setupLayoutByImageUrl(imgs);
			// 设置指示器样式
			imageIndicatorView.setIndicateStyle(1);
			imageIndicatorView.show();
		}
		titleTv.setText(product.title);
		subTitleTv.setText(product.subTitle);
		// Uncertified users see the market price in the member-price slot; certified users see
		// product.price there and the market price struck through below.
		if (!isCertify) {
			// 显示的是市场价
			perPriceTv.setText(String.format(
					getString(R.string.product_per_price_text),
					product.product_market_unprice));
		} else {
			perPriceTv.setText(String.format(
					getString(R.string.product_per_price_text), product.price));
		}
		marketPriceTv.setText(String.format(
				getString(R.string.product_market_price_text),
				product.product_market_unprice));
		// The strike-through flag is added to the paint's own flags, anti-aliasing included.
		marketPriceTv.getPaint().setFlags(marketPriceTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		// Capacity is bolded through HTML, e.g. capacity 500 and packageDes "12瓶" render as "500ml
		// X 12瓶" with "500ml" in bold.
		String priceDes = "<b>" + product.product_capacity + "ml</b> X "
				+ product.packageDes;
		saleNumTv.setText(String.format(
				getString(R.string.product_saled_num_text),
				product.saledCount));
		chestNumTv.setText(Html.fromHtml(priceDes));

		descriptionTv.setText(product.description);
		
		// Adds the tabs only when the container is empty, so a recreated fragment whose child was
		// restored does not get a second copy; the tabs get the same arguments, including the
		// product.
		if (product != null && getChildFragmentManager().findFragmentById(R.id.content) == null) {
			ProductTabsFragment productTabsFragment = new ProductTabsFragment();
			productTabsFragment.setArguments(getArguments());
			getChildFragmentManager()
					.beginTransaction()
					.add(R.id.content,
							productTabsFragment).commit();
		}
	}

	/**
	 * 从JSON数组中取出每项的image_url
	 */
	private ArrayList<String> getImageUrls(String jsonImageUrls) {
		ArrayList<String> imageUrls = null;
		try {
			JSONArray jsonArray = new JSONArray(jsonImageUrls);
			if (jsonArray != null) {
				imageUrls = new ArrayList<String>();
				int l = jsonArray.length();
				for (int i = 0; i < l; i++) {
					String imgUrl = jsonArray.getJSONObject(i).getString(
							"image_url");
					imageUrls.add(imgUrl);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageUrls;
	}
}
