/*
 * Carries one order between Android components as a Parcelable. writeToParcel writes the 16 fields
 * in a fixed order, and CREATOR rebuilds a new Order by reading them back in the same order and
 * with the same types. Parcels hold no field names, so the two sequences must change together: a
 * field added, removed or moved on one side only makes every later read return the wrong value.
 */
package com.melsavan.mi.mode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 网络请求得到的订单，传递用的实体类
 *
 */
public class Order implements Parcelable {

    public int orderId;
    public String orderNum;
    public double orderTotalPrice;
    public int orderStatus;
    public String shippingStatus;
    public String shippingTime;
    public String receiverName;
    public String receiverPhone;
    public String receiverAddress;
    public String shipTime;
    public String payType;
    public int invoiceType;
    public String invoiceTitle;
    public String productList;
    public String shippingId;
    public int type;
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order and types here must match createFromParcel exactly, for example int, String, then
        // double for the first three fields.
        dest.writeInt(orderId);
        dest.writeString(orderNum);
        dest.writeDouble(orderTotalPrice);
        dest.writeInt(orderStatus);
        dest.writeString(shippingStatus);
        dest.writeString(shippingTime);
        dest.writeString(receiverName);
        dest.writeString(receiverPhone);
        dest.writeString(receiverAddress);
        dest.writeString(shipTime);
        dest.writeString(payType);
        dest.writeInt(invoiceType);
        dest.writeString(invoiceTitle);
        dest.writeString(productList);
        dest.writeString(shippingId);
        dest.writeInt(type);
    }

    /**
     * Android uses this static field to rebuild Orders from a parcel and to allocate arrays of
     * them.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>(){
        @Override
        public Order createFromParcel(Parcel source) {
            Order order = new Order();
            order.orderId = source.readInt();
            order.orderNum = source.readString();
            order.orderTotalPrice = source.readDouble();
            order.orderStatus = source.readInt();
            order.shippingStatus = source.readString();
            order.shippingTime = source.readString();
            order.receiverName = source.readString();
            order.receiverPhone = source.readString();
            order.receiverAddress = source.readString();
            order.shipTime = source.readString();
            order.payType = source.readString();
            order.invoiceType = source.readInt();
            order.invoiceTitle = source.readString();
            order.productList = source.readString();
            order.shippingId = source.readString();
            order.type = source.readInt();
            return order;
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

}
