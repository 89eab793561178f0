/*
 * Serializable holder for one user's name, phone number, type, country ISO code, token, password
 * and customer id, accessed through plain getters and setters. The no-argument constructor sets
 * five of the string fields to empty strings, while password and customer id stay null;
 * getPassword turns a null password into an empty string.
 */
package com.zalteria.sdk.android.internal.common.model;

import java.io.Serializable;

/**
 * hold value for user ( Name,phonenumber, etc..,).
 *
 */
public class UserContainer implements Serializable{

	/**
	 * Constant.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Candidate values for the type field; nothing in this class restricts setType to them.
	 */
	public static final String USER_TYPE_BUSINESS = "business";
	public static final String USER_TYPE_STANDARD = "standard";
	private String mUserName;
	private String mPhoneNumber;
	private String mType;
	private String mCountryISO;
    private String mUserToken;
	private String mPassword;
    /**
     * Left null by the no-argument constructor, and getCustomerId returns it as is.
     */
    private String mCustomerId;

	public UserContainer() {
		mUserName = "";
		mPhoneNumber = "";
		mType = "";
		mCountryISO = "";
        mUserToken = "";
	}

	public String getCountryISO() {
		return mCountryISO;
	}

    public String getCustomerId() {
        return mCustomerId;
    }

    public String getPassword() {
        // The only getter that substitutes "" for null; the other setters and the full constructor
        // store null as given.
        return mPassword == null ? "" : mPassword;
    }
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	

	public String getType() {
		return mType;
	}
	

	public String getUserName() {
		return mUserName;
	}

    public String getUserToken() {
        return mUserToken;
    }

	public void setCountryISO(String cISO) {
		mCountryISO = cISO;
	}

    public void setCustomerId(String cId) {
       mCustomerId = cId;
    }

    public void setPassword(String pwd) {
        mPassword = pwd;
    }

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}
	public void setType(String type) {
		mType = type;
	}

	public void setUserName(String uname) {
		mUserName = uname;
	}

    public void setUserToken(String uToken) {
         mUserToken = uToken;
    }

	 public UserContainer(String uname,
			 String phNo,
			 String type,
             String countryISO,
                             String pwd, String userToken, String custID) {
		mUserName = uname;
		mPhoneNumber = phNo;
		mType = type;
		mCountryISO = countryISO;
        mUserToken = userToken;
        mPassword = pwd;
        mCustomerId = custID;
	}
}
