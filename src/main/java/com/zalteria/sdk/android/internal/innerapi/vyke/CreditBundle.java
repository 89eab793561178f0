package com.zalteria.sdk.android.internal.innerapi.vyke;

import java.util.ArrayList;

/**
 * One bundle, either held by the user (balance reply: name, expiry, original amounts, areas) or
 * offered for sale (bundle reply: id, price, unit, validity). Minutes, sms and type come from the
 * constructor; data and every other value start unset (null or 0).
 */
public class CreditBundle {

    private int minutes;
    private int sms;
    private int type;
    private String name;
    private String expiry;
    private String data;
    private int originalMinutes;
    private int originalSMS;
    private String originalData;
    private ArrayList<String> areas;
    private String id;
    private String price;
    private String unit;
    private int validity;

    public CreditBundle(int minutes, int sms, int type) {
        this.minutes = minutes;
        this.sms = sms;
        this.type = type;
    }

    public ArrayList<String> getAreas() {
        return areas;
    }

    /**
     * Data amount as the server's text, for example "1 GB".
     */
    public String getData() {
        return data;
    }

    /**
     * Text as sent by the server (yyyy-MM-dd in the balance reply).
     */
    public String getExpiry() {
        return expiry;
    }

    public String getId() {
        return id;
    }

    public int getMinutes() {
        return minutes;
    }

    public String getName() {
        return name;
    }

    public String getOriginalData() {
        return originalData;
    }

    public int getOriginalMinutes() {
        return originalMinutes;
    }

    public int getOriginalSMS() {
        return originalSMS;
    }

    public String getPrice() {
        return price;
    }

    public int getSms() {
        return sms;
    }

    public int getType() {
        return type;
    }

    /**
     * Unit of the validity, "D" for days.
     */
    public String getUnit() {
        return unit;
    }

    public int getValidity() {
        return validity;
    }

    public void setAreas(ArrayList<String> areas) {
        this.areas = areas;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOriginalData(String originalData) {
        this.originalData = originalData;
    }

    public void setOriginalMinutes(int originalMinutes) {
        this.originalMinutes = originalMinutes;
    }

    public void setOriginalSMS(int originalSMS) {
        this.originalSMS = originalSMS;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSms(int sms) {
        this.sms = sms;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }
}
