/*
 * Uploads the user's address-book numbers and reads back how many contacts the server reports.
 * getContactsInJSONFormat turns each ContactPhoneNumber into a {"number": ...} object. doUpload
 * wraps that array with the customer id, the "token" field taken from the stored user-token JSON
 * and the user's own number, then sends it through the web API client's syncAddressBook call. Both
 * methods write start and end timestamps into the shared ContactsTempStatics singleton.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.model.UserContainer;
import com.zalteria.sdk.android.internal.common.webapi.FEResponseParser;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FESHelperForUploadContacts {
	private static final String TAG = "FESHelperForUploadContacts";
	private static final boolean DBG = false;

	private WebApiClientV2 mPlingmAPI = new WebApiClientV2();
	
	/**
	 * Only normalizedBarePhoneNumber is sent for each entry. A JSONException returns null, and
	 * doUpload turns that into -1. In that case read1End is not written.
	 */
	private JSONArray getContactsInJSONFormat(
			ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> numbers) {
		ContactsTempStatics.getInstance().read1Start = System.currentTimeMillis();
		JSONArray ret = new JSONArray();
		try {
			for (NativeContactsAccessHelper.ContactPhoneNumber cp : numbers) {
				JSONObject temp = new JSONObject();
				temp.put("number", cp.normalizedBarePhoneNumber);
				ret.put(temp);
			}
		} catch (JSONException e) {
			return null;
		}
		ContactsTempStatics.getInstance().read1End = System.currentTimeMillis();
		return ret;
	}

	/**
	 * upload contacts to plingm server
	 * 
	 * @param numbers
	 *            contacts to be uploaded
	 * @return -1 on error, otherwise the number of contacts reported by the server
	 */
	public int doUpload(ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> numbers) {
		// A null or empty list returns 0 without any network call. The missing-customer-id path
		// and the non-zero-status path also return 0, so 0 does not tell these apart from a server
		// count of zero.
		if (numbers == null || numbers.size()==0) {
			return 0;
		}

		JSONObject response = null;
		try {
			JSONObject request = new JSONObject();
			String customerID = SettingsManager.getInstance().getCustomerId();
			if (customerID != null) {
				
				String number = SettingsManager.getInstance().getUsername();
				// The stored user token is itself a JSON string. If it does not parse, the
				// exception reaches the catch below and the method returns -1. A missing "token"
				// key gives optString's empty string.
				JSONObject json = new JSONObject(SettingsManager
						.getInstance().getUserToken());
				String userToken = json.optString("token");
				request.put("username", customerID);
				request.put("userToken", userToken);
				request.put("phoneNumber", number);

				JSONArray data = getContactsInJSONFormat(numbers);
				if (data == null) {
					return -1;
				}

				request.put("addressBook", data);

				ContactsTempStatics.getInstance().fesUpStart = System.currentTimeMillis();
				UserContainer userContainer = SettingsManager.getInstance()
						.getUserContainer();
				response = mPlingmAPI.syncAddressBook(request, userContainer);

				ContactsTempStatics.getInstance().fesUpEnd = System.currentTimeMillis();
				if (response != null) {
					FEResponseParser parser = new FEResponseParser();
					int statusCode = parser.getStatusCode(response);
					// Only status 0 reads "noOfContacts" from the content. A null response or any
					// other status falls through to return 0. If the key is absent, getInt throws
					// and the method returns -1.
					if (statusCode == 0) {
						response = parser.getContent(response);
						return response.getInt("noOfContacts");
					}
				}
			}
		} catch (Exception e) {
			return -1;
		}

		return 0;
	}

}
