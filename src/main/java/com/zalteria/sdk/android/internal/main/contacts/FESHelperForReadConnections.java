/*
 * For one batch of address-book numbers, asks the server which are connected users and stores the
 * answer. execute sends each number's id and normalized form with the user's credentials to
 * getListOfPlingmUsers, and on status 0 the handler copies the returned capabilities and avatar
 * onto matching contacts. Those contacts are merged into ContactsZalteriaInfoCacher and upserted
 * through ZalteriaConnectionDAO, while cached connected contacts missing from the reply are
 * removed unless another identifier of theirs is still flagged. ContactsSyncManager caches a batch
 * only when execute returns true.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.webapi.FEResponseParser;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;
import com.zalteria.sdk.android.internal.main.dao.AddressBookContactsDAO;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.media.BaseMediaHandler;
import com.zalteria.sdk.android.ContactIdentifier;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FESHelperForReadConnections {

    private static final String TAG = "FESHelperForReadConnections";

    private static final boolean DBG = false;

    private WebApiClientV2 mPlingmAPI = new WebApiClientV2();

    /**
     * Produces one object per number holding referId (the phone-number id as text) and number (the
     * normalized bare number), or null if any put fails; the read2 timings are set either way.
     */
    private JSONArray getJsoncontactForSync(ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> addressbook) {
        ContactsTempStatics.getInstance().read2Start = System.currentTimeMillis();

        // Convert input data to a JSON array
        JSONArray retValue = new JSONArray();
        JSONObject contactJson;

        try {
            for (NativeContactsAccessHelper.ContactPhoneNumber contact : addressbook) {
                contactJson = new JSONObject();
                contactJson.put("referId", String.valueOf(contact.phoneNumId));
                contactJson.put("number", contact.normalizedBarePhoneNumber);
                retValue.put(contactJson);
            }

        } catch (JSONException e) {
            retValue = null;
        }

        ContactsTempStatics.getInstance().read2End = System.currentTimeMillis();

        return retValue;
    }

    /**
     * Upserts one connection row per number, always passing 0 as the second argument.
     */
    private void updateFreephooConnections(List<NativeContactsAccessHelper.ContactPhoneNumber> numbers) {
        ZalteriaConnectionDAO dao = ZalteriaConnectionDAO.getInstance();

        for (NativeContactsAccessHelper.ContactPhoneNumber number : numbers) {
            dao.insertOrUpdateConnection(number.contactId,
                    0,
                    number.normalizedBarePhoneNumber,
                    number.sameReseller,
                    number.otherCapabilities,
                    number.avatar);
        }
    }

    /**
     * Null input fails, and an empty batch succeeds without a request. A missing customer id fails
     * before any request, and any exception, including an unparsable stored token, is logged and
     * reported as failure.
     */
    public boolean execute(ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> data) {
        if (data == null) {
            return false;
        }

        if (data.size() == 0) {
            // no data needs read connections info
            return true;
        }

        boolean isSuccess = false;
        try {
            JSONObject inData = new JSONObject();
            if (SettingsManager.getInstance().getCustomerId() == null) {
                return isSuccess;
            }
            // The stored user token is a JSON object, and only its "token" field is sent.
            JSONObject accessToken = new JSONObject(SettingsManager.getInstance().getUserToken());
            String strtoken = accessToken.optString("token");
            inData.put("username", SettingsManager.getInstance().getCustomerId());
            inData.put("userToken",strtoken);
            inData.put("phoneNumber",SettingsManager.getInstance().getUsername());

            JSONArray retValue = getJsoncontactForSync(data);

            if (retValue == null) {
                return false;
            }

            inData.put("addressBook", retValue);

            ContactsTempStatics.getInstance().fesDownStart = System.currentTimeMillis();
            JSONObject result = mPlingmAPI.getListOfPlingmUsers(inData);
            ContactsTempStatics.getInstance().fesDownEnd = System.currentTimeMillis();

            if (result != null) {
                final FEResponseParser parser = new FEResponseParser();
                int mStatusCode = parser.getStatusCode(result);
                // Status 0 means success; isSuccess is set only after the handler returns, so a
                // JSONException inside it reports failure even if some writes were already made.
                if (0 == mStatusCode) {
                    handleForSyncContactsHelperforRead(data, parser.getContent(result));
                    isSuccess = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "read connections failed", e);
        }

        return isSuccess;
    }

    // to save retrieve response data to database
    private void handleForSyncContactsHelperforRead(ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> data, JSONObject inData) throws JSONException {
        JSONArray folks = inData.getJSONArray("addressBook");
        final int dataLen = folks.length();

        JSONObject folk;
        String number;
        int capSame, capOther;
        String avatar;
        String originalAvatarPath = BaseMediaHandler.getOriginalAvatarPath();
        String originalAvatarPathWithSlash = BaseMediaHandler.getOriginalAvatarPathWithSlash();
        final HashMap<String, NativeContactsAccessHelper.ContactPhoneNumber> dataFromServer;
        dataFromServer = new HashMap<String, NativeContactsAccessHelper.ContactPhoneNumber>();
        for (int i = 0; i < dataLen; i++) {
            folk = folks.getJSONObject(i);
            if (folk == null) {
                continue;
            }
            number = folk.optString("number", null);


            if (number == null || number.length()<=0) {
                continue;
            }

            capSame = folk.optInt("capSame", 0);
            capOther = folk.optInt("capOther", 0);
            avatar = folk.optString("avatar", "");
            // The path with the slash is removed first so the slash goes too; for a path P,
            // "P/a.jpg" becomes "a.jpg", whereas the reverse order would leave "/a.jpg". replace
            // removes every occurrence, not just a prefix.
            if (avatar.contains(originalAvatarPathWithSlash)) {
                avatar = avatar.replace(originalAvatarPathWithSlash, "");
            }
            if (avatar.contains(originalAvatarPath)) {
                avatar = avatar.replace(originalAvatarPath, "");
            }
            NativeContactsAccessHelper.ContactPhoneNumber contactBuffer = new NativeContactsAccessHelper.ContactPhoneNumber();
            contactBuffer.sameReseller = capSame;
            contactBuffer.otherCapabilities = capOther;
            contactBuffer.avatar = avatar;
            // If the reply lists a number twice, the later entry wins.
            dataFromServer.put(number, contactBuffer);
        }

        ArrayList<NativeContactsAccessHelper.ContactPhoneNumber> realData = new ArrayList<NativeContactsAccessHelper.ContactPhoneNumber>(dataFromServer.size());

        for (NativeContactsAccessHelper.ContactPhoneNumber contact : data) {
            if (dataFromServer.containsKey(contact.normalizedBarePhoneNumber)) {
                NativeContactsAccessHelper.ContactPhoneNumber valueFromServer = dataFromServer.get(contact.normalizedBarePhoneNumber);

                contact.sameReseller = valueFromServer.sameReseller;
                contact.otherCapabilities = valueFromServer.otherCapabilities;
                contact.avatar = valueFromServer.avatar;

                realData.add(contact);
            } else {
                // An unmatched contact is only touched if the cache marks it as connected; it is
                // kept when another identifier whose value differs from this number is flagged,
                // otherwise it is removed from both caches and both DAO tables.
                if (ContactsZalteriaInfoCacher.isPeopleZalteriaUser(contact.contactId)) {
                    List<ContactIdentifier> identifiers = ZKAddressBookAccessor.readIdentifiersOfContact(contact.contactId);
                    boolean hasZalteriaConnection = false;

                    if (identifiers != null) {
                        for (int i = 0; i < identifiers.size(); i++) {
                            ContactIdentifier tmp = identifiers.get(i);
                            if (!tmp.getValue().equals(contact.phoneNumber) && tmp.isZalteria()) {
                                hasZalteriaConnection = true;
                            }
                        }
                    }
                    if (!hasZalteriaConnection) {
                        ContactsZalteriaInfoCacher.removeContactId(contact.contactId);
                        ContactsZalteriaInfoCacher.removeNumber(contact.normalizedBarePhoneNumber);
                        ZalteriaConnectionDAO.getInstance().deleteContact(contact.contactId);
                        AddressBookContactsDAO.getInstance().deleteContact(contact.contactId);
                    }
                }
            }
        }
        // Merged into the in-memory cache first, then written to the database, and only when at
        // least one number matched.
        if (realData.size() > 0) {
            ContactsZalteriaInfoCacher.updateZalteriaConnectionsData(realData);

            updateFreephooConnections(realData);
        }
    }
}
