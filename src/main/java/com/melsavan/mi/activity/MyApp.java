/*
 * Process-wide holder for the shopping cart that activities reach through getApplication(); the
 * fields start as null, 0 and 0.0, and callers such as ProductListActivity keep the totals in step
 * with the list.
 */
package com.melsavan.mi.activity;

import java.util.ArrayList;

import android.app.Application;

import com.melsavan.mi.mode.Product;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用：保存购物车（商品、总数、总价），启动时配置图片加载。
 */
public class MyApp extends Application {
	/**
	 * Null until the first product is added; readers must handle null.
	 */
	public ArrayList<Product> cartList;
	public int totalNum;
	public double totalPrice;

	@Override
	public void onCreate() {
		super.onCreate();
		// ImageLoader must be configured before any view loads an image, so it is done once at
		// process start.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public ArrayList<Product> getCartList() {
		return cartList;
	}

	public void setCartList(ArrayList<Product> cartList) {
		this.cartList = cartList;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}
}
