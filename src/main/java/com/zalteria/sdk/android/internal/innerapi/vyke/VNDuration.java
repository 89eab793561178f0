/*
 * Describes one purchasable length of time: an id, a count with its unit, a price kept as text and
 * a purchase id. The constructor sets every field through the matching setter, so any check added
 * to a setter also applies at construction.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import java.io.Serializable;

public class VNDuration implements Serializable {

	private int id;
	private int duration;
	private String unit;
	private String price;
	private String googlePurchaseId;

	public VNDuration(int id, int duration, String unit, String price, String googlePurchaseId) {
		setId(id);
		setDuration(duration);
		setUnit(unit);
		setPrice(price);
		setGooglePurchaseId(googlePurchaseId);
	}

	public int getDuration() {
		return duration;
	}

	public String getGooglePurchaseId() {
		return googlePurchaseId;
	}

	public int getId() {
		return id;
	}

	public String getPrice() {
		return price;
	}

	public String getUnit() {
		return unit;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setGooglePurchaseId(String googlePurchaseId) {
		this.googlePurchaseId = googlePurchaseId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
