/*
 * Describes one country offered for a virtual number: its code, a free flag, a message, and the
 * lists of states or cities and of durations available there. The constructor routes values
 * through the setters and starts both lists empty. The getters hand back the live lists, so
 * callers fill them in place.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import java.io.Serializable;
import java.util.ArrayList;

public class VNCountry implements Serializable {

	private String code;
	private String message;
	private boolean isFreeVN;

	/**
	 * Serializing a country also serializes these lists and their elements.
	 */
	private ArrayList<VNStateCity> states;
	private ArrayList<VNDuration> durations;

	public VNCountry(String code, boolean isFreeVN, String message) {
		setCode(code);
		setIsFreeVN(isFreeVN);
		setMessage(message);

		states = new ArrayList<>();
		durations = new ArrayList<>();
	}

	public String getCode() {
		return code;
	}

	public ArrayList<VNDuration> getDurations() {
		return durations;
	}

	public String getMessage() {
		return message;
	}

	public ArrayList<VNStateCity> getStates() {
		return states;
	}

	public boolean isFreeVN() {
		return isFreeVN;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDurations(ArrayList<VNDuration> durations) {
		this.durations = durations;
	}

	public void setIsFreeVN(boolean isFreeVN) {
		this.isFreeVN = isFreeVN;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStates(ArrayList<VNStateCity> states) {
		this.states = states;
	}
}
