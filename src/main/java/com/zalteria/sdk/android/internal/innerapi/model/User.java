package com.zalteria.sdk.android.internal.innerapi.model;

/**
 * Plain holder for one signed-in account, the values written to a zk_user row. userToken is
 * carried along but UserDao does not store it.
 */
public class User {
    public String domainName, domainUserName, domainPassword, user, userToken, customerId;
}
