package com.melsavan.mi.mode.json;

/**
 * One pay type row of the pay type list: its name and its icon (a drawable id).
 */
public class Shipping {

	private String titleName;
	private int icon;

	public Shipping(String titleName, int icon) {
		this.titleName = titleName;
		this.icon = icon;
	}

	public String getTitleName() {
		return titleName;
	}

	public int getIcon() {
		return icon;
	}
}
