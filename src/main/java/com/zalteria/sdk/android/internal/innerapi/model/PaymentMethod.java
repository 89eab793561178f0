package com.zalteria.sdk.android.internal.innerapi.model;

import java.io.Serializable;

/**
 * One entry of the payment/methods reply. Serializable because the app passes it between screens
 * in a Bundle.
 */
public class PaymentMethod implements Serializable {

    private String id;
    private String description;

    public PaymentMethod(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }
}
