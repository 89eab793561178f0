/*
 * Pairs a destination type with its calling price.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

public class VykePrice {

	private String destinationType;
	private float price;

	public VykePrice(String destinationType, float price) {
		setPrice(price);
		setDestinationType(destinationType);
	}

	public String getDestinationType() {
		return destinationType;
	}

	/**
	 * The price is kept as a float and widened here, so 0.1f comes back as 0.10000000149011612
	 * rather than 0.1.
	 */
	public double getPrice() {
		return price;
	}

	public void setDestinationType(String destinationType) {
		this.destinationType = destinationType;
	}

	public void setPrice(float price) {
		this.price = price;
	}
}
