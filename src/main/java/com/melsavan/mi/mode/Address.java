/*
 * A delivery address passed between screens as a Parcelable. writeToParcel and the Parcel
 * constructor handle the same eight fields in the same order: id, then name, phone, city, area,
 * address and shopName, then type.
 */
package com.melsavan.mi.mode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 收货地址
 */
public class Address implements Parcelable {
	/** 地址id（服务端） **/
	public int id;
	/** 收货人 **/
	public String name;
	/** 手机号 **/
	public String phone;
	/** 城市 **/
	public String city;
	/** 区域 **/
	public String area;
	/** 详细地址 **/
	public String address;
	/** 店名 **/
	public String shopName;
	/** 1：当前选中的地址，0：其它 **/
	public int type;

	public Address() {
	}

	/**
	 * The read order must mirror writeToParcel. A field added to one must be added at the same
	 * position in the other, or every later field is read from the wrong slot.
	 */
	protected Address(Parcel in) {
		id = in.readInt();
		name = in.readString();
		phone = in.readString();
		city = in.readString();
		area = in.readString();
		address = in.readString();
		shopName = in.readString();
		type = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(phone);
		dest.writeString(city);
		dest.writeString(area);
		dest.writeString(address);
		dest.writeString(shopName);
		dest.writeInt(type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android looks up this static CREATOR field to rebuild an Address from a Parcel, for example
	 * when getParcelable reads the address argument.
	 */
	public static final Creator<Address> CREATOR = new Creator<Address>() {
		@Override
		public Address createFromParcel(Parcel in) {
			return new Address(in);
		}

		@Override
		public Address[] newArray(int size) {
			return new Address[size];
		}
	};
}
