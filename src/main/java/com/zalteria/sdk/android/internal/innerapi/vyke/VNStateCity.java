package com.zalteria.sdk.android.internal.innerapi.vyke;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A state or a city offered for a virtual number. A state carries its cities as sub items; a city
 * carries the numeric id sent back as cityID. Serializable because VNCountry holds these in its
 * states list and the app passes them between screens.
 */
public class VNStateCity implements Serializable {

	public enum Category {
		State, City
	}

	private String code;
	private String name;
	private Category category;
	private int id;
	private ArrayList<VNStateCity> subItem;

	public VNStateCity(String code, String name, Category category) {
		this.code = code;
		this.name = name;
		this.category = category;
	}

	public String getCode() {
		return code;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The cities of a state; null when none were sent.
	 */
	public ArrayList<VNStateCity> getSubItem() {
		return subItem;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setSubItem(ArrayList<VNStateCity> subItem) {
		this.subItem = subItem;
	}
}
