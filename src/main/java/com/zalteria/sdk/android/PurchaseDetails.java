/*
 * Serializable holder for one purchase, storing the currency, the amount as a double and the
 * purchase id. Values are set and read through plain accessors with no checks.
 */
package com.zalteria.sdk.android;

import java.io.Serializable;

public class PurchaseDetails implements Serializable {

	private String currency;

	private double amount;

	private String purchaseId;

	public String getCurrency() {
		return currency;
	}

	public String getPurchaseId() {
		return purchaseId;
	}

	public double getAmount() {
		return amount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setPurchaseId(String purchaseId) {
		this.purchaseId = purchaseId;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

}
