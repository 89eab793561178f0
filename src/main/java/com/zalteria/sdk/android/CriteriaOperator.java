package com.zalteria.sdk.android;

/**
 * Comparison used by chat query criteria. getValue gives the SQL operator, written between the
 * column and the value.
 */
public enum CriteriaOperator {
    EQUAL("="), NOT_EQUAL("!="), GREATER_THAN(">"), GREATER_THAN_EQUAL(">="), LESS_THAN("<"),
    LESS_THAN_EQUAL("<=");

    private final String value;

    CriteriaOperator(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
