/*
 * Describes a product both as listed from the server and as an item in the shopping cart, and
 * passes it between Android components as a Parcelable. writeToParcel writes 19 fields, and
 * CREATOR reads them back in that exact order into a new Product. The last three are written in a
 * different order from their declarations: the market unit price, then capacity, then sold stock
 * count. The reader follows the write order, not the declaration order. Any field added to one
 * side must be added at the same position, with the same type, on the other side.
 */
package com.melsavan.mi.mode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 网络请求得到的产品对象和
 * 购物车中的购物对象
 *
 */
public class Product implements Parcelable {
    /**
     * 产品的id
     **/
    public String id;
    /**
     * 产品的logo URL
     **/
    public String logoImageUrl;
    /**
     * 产品的所有图片URL
     **/
    public String imageUrls;
    /**
     * 产品名字
     **/
    public String title;
    /**
     * 产品副标题
     **/
    public String subTitle;
    /**
     * 产品售出价格
     **/
    public double price;
    /**
     * 产品市场价格
     **/
    public double marketPrice;
    /**
     * 箱数的价格
     **/
    public double boxPrice;
    /**
     * 产品售出的信息
     **/
    public String saledCount;
    /**
     * 包装描述
     **/
    public String packageDes;
    /**
     * 评分 5颗星中的颗数
     **/
    public double markCore;
    /**
     * 产品的描述
     **/
    public String description;
    /**
     * 产品的规格信息
     **/
    public String specification;
    /**
     * 产品详细信息的网页URL
     **/
    public String netInfoUrl;
    /**
     * 是整箱、还是单瓶
     **/
    public int type;
    /**
     * 购物车中产品的数量
     **/
    public int cartNum;

    /** 产品的容量 */
    public String product_capacity;
    /**
     * 产品的售出数量
     **/
    public int product_soldStockCount;
    /** 市场的价格 */
    public double product_market_unprice;
    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence below defines the parcel layout; createFromParcel must read the same types
        // in the same order.
        dest.writeString(id);
        dest.writeString(logoImageUrl);
        dest.writeString(imageUrls);
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeDouble(price);
        dest.writeDouble(marketPrice);
        dest.writeDouble(boxPrice);
        dest.writeString(saledCount);
        dest.writeString(packageDes);
        dest.writeDouble(markCore);
        dest.writeString(description);
        dest.writeString(specification);
        dest.writeString(netInfoUrl);
        dest.writeInt(type);
        dest.writeInt(cartNum);
        // This double is written before product_capacity even though it is declared last; the
        // reader relies on this position.
        dest.writeDouble(product_market_unprice);
        dest.writeString(product_capacity);
        dest.writeInt(product_soldStockCount);
    }
    /**
     * Android uses this static field to rebuild Products from a parcel and to allocate arrays of
     * them.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>(){

        @Override
        public Product createFromParcel(Parcel source) {
            Product product = new Product();
            product.id = source.readString();
            product.logoImageUrl = source.readString();
            product.imageUrls = source.readString();
            product.title = source.readString();
            product.subTitle = source.readString();
            product.price = source.readDouble();
            product.marketPrice = source.readDouble();
            product.boxPrice = source.readDouble();
            product.saledCount = source.readString();
            product.packageDes = source.readString();
            product.markCore = source.readDouble();
            product.description = source.readString();
            product.specification = source.readString();
            product.netInfoUrl = source.readString();
            product.type = source.readInt();
            product.cartNum = source.readInt();
            // Read in write order, so this double comes right after cartNum and before the
            // capacity string.
            product.product_market_unprice = source.readDouble();
            product.product_capacity = source.readString();
            product.product_soldStockCount = source.readInt();
            return product;
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
