/*
 * Handles account sign-up, code validation, phone number change, login, logout and forwarding of
 * payment, invitation and network-listener calls for a single shared instance.
 * registerPhoneNumber, migratePhoneNumber and changePhoneNumber each start a worker thread that
 * calls WebApiClientV2 and, on success, keeps the pending target number, region, validation type,
 * customer id and validation token in SettingsManager under the five keys below.
 * validateRegistration and validateChangingPhoneNumber later read those values back, send the
 * user's code and, on success, call doLoginInBackground, which stores the user and profile and
 * then clears the pending values. hadPreValidation, makeCallToDeviceWithLanguageCode and the
 * validation steps all depend on that stored state, so the request step must run before the code
 * step. Most results reach the caller's callback on a worker thread; MakeCallTask instead delivers
 * them on the main thread.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import com.zalteria.sdk.android.AccountService;
import com.zalteria.sdk.android.ActionCallback;
import com.zalteria.sdk.android.AccountInfo;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.PhoneNumber;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.block.BlockManager;
import com.zalteria.sdk.android.internal.common.CallLogUtils;
import com.zalteria.sdk.android.internal.common.NetworkConnectionChangeNotifier;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.PaymentUtils;
import com.zalteria.sdk.android.internal.common.ServiceCommander;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.webapi.AbstractWebApiClient;
import com.zalteria.sdk.android.internal.common.webapi.FEResponseParser;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.im.MessageRunnable;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.im.ZKIMDataManager;
import com.zalteria.sdk.android.internal.im.ZKIMProcessHandler;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.model.PendingInvitationItem;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;
import com.zalteria.sdk.android.internal.innerapi.model.TransactionHistory;
import com.zalteria.sdk.android.internal.innerapi.model.User;
import com.zalteria.sdk.android.internal.main.contacts.ContactsSyncManager;
import com.zalteria.sdk.android.internal.main.contacts.ContactsZalteriaInfoCacher;
import com.zalteria.sdk.android.internal.main.dao.AddressBookContactsDAO;
import com.zalteria.sdk.android.internal.main.dao.CallLogDAO;
import com.zalteria.sdk.android.internal.main.dao.CallSubLogDAO;
import com.zalteria.sdk.android.internal.main.dao.ContactGroupIdentifiersTable;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.PendingInvitationItemDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.dao.UserDao;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.main.helper.LatestArchiveIdHelper;
import com.zalteria.sdk.android.internal.main.telephony.controller.MissedCallSyncManager;
import com.zalteria.sdk.android.internal.profile.ZKProfileDataManager;
import com.zalteria.sdk.android.internal.service.PhoneNumberVerifier;
import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the entry of account management. It provides more functions such like user registration, phone number validation, logout.
 */

public class ZKAccountManagerImpl implements AccountService, IAAccountManager {
    private static final String TAG = ZKAccountManagerImpl.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Keys of the pending sign-up or number-change data kept in SettingsManager between the
     * request step and the code step. clearTempDataOfRegOrChangeNumber resets all five of them to
     * an empty string.
     */
    private static final String NORMALIZED_TARGET_PHONE_NUMBER_KEY = "NormalizeTargetPhoneNumber";
    private static final String REGION_CODE_TARGET_PHONE_NUMBER_KEY = "RegionCodeOfTargetPhoneNumber";
    /**
     * Despite its name, this key also holds the sign-up validation token and the validationId from
     * a migration, not only the token from a number change.
     */
    private static final String VALIDATION_ID_CHANGE_PHONE_KEY = "ValidationIdForChangingPhoneNumber";
    private static final String VALIDATION_TYPE_KEY = "ValidationType";
    private static final String CUSTOMER_ID_KEY = "CustomerId";

    /**
     * Created lazily by getInstance. Because it is static, the flag and the SMS receiver below
     * last as long as the process does.
     */
    private static ZKAccountManagerImpl mInstance;

    private boolean mIsCompletelyNewRegisteredUser; //used to indicate registration succeeded recently.
    /**
     * Set by listenForSMS and read by the two notify methods. A later listenForSMS call replaces
     * it, and nothing in this class resets it to null.
     */
    private ActionCallback mZkSmsReceiver;
    
    private ZKAccountManagerImpl() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call. The
     * constructor is private, so this is the only way to get one.
     */
    public static ZKAccountManagerImpl getInstance() {
        if (mInstance == null) {
            mInstance = new ZKAccountManagerImpl();
        }
        return mInstance;
    }

    /**
     * Writes empty strings instead of removing the keys. Every reader tests these values with
     * TextUtils.isEmpty, so an empty string counts as "no pending request". For example,
     * hadPreValidation returns false right after this runs.
     */
    private void clearTempDataOfRegOrChangeNumber() {
        SettingsManager.getInstance().saveString(NORMALIZED_TARGET_PHONE_NUMBER_KEY, "");
        SettingsManager.getInstance().saveString(VALIDATION_TYPE_KEY, "");
        SettingsManager.getInstance().saveString(CUSTOMER_ID_KEY, "");
        SettingsManager.getInstance().saveString(REGION_CODE_TARGET_PHONE_NUMBER_KEY, "");
        SettingsManager.getInstance().saveString(VALIDATION_ID_CHANGE_PHONE_KEY, "");
    }

    /**
     * Runs on the "user registration" thread that registerPhoneNumber starts. The phone argument
     * is already in bare format. The region passed to the server is the one the phone library
     * derives from the number parsed against regionCode. If the number can't be parsed, prePhone
     * stays empty and the account request is still sent.
     */
    private void doCreateAccountInBackground(String phoneNumber, String regionCode, String customerId, final Callbacks.VoidCallback callback) {
        String prePhone = "";
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            prePhone = phoneNumberUtil.getRegionCodeForNumber(phoneNumberUtil.parse(phoneNumber, regionCode));
        } catch (NumberParseException e) {
            // prePhone stays empty
        }

        // A null response means no HTTP result at all and is reported as UNKNOWN_ERROR. When a
        // response exists, its status picks the branch below.
        NetworkUtility.Response response = WebApiClientV2.createAccount(phoneNumber, prePhone, customerId);
        if (response == null) {
            callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
        } else {
            // Only 200 and 201 count as success. In the other branches the raw HTTP status, not an
            // ErrorCodes constant, is passed as the error code. For example, an existing user
            // gives onError(409, "User already exists"), and a 503 gives onError(503, server
            // message).
            switch (response.responseCode) {
                case 200:
                case 201:
                    String message = response.responseValue;
                    if (TextUtils.isEmpty(message)) {
                        callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                    } else {
                        //parse JSON data
                        try {
                            // The JSON is parsed before anything is written. A body that isn't
                            // valid JSON therefore leaves the pending keys empty, because
                            // registerPhoneNumber cleared them before starting this thread.
                            JSONObject responseAsJSONObject = new JSONObject(message);
                            responseAsJSONObject.optString("href");
                            String validationToken = responseAsJSONObject.optString("validation_token");
                            String verifyType = responseAsJSONObject.optString("validation_type");

                            //temporarily store it, they will be cleared when a successful login.
                            SettingsManager.getInstance().saveString(NORMALIZED_TARGET_PHONE_NUMBER_KEY, phoneNumber);
                            // These values are what validateRegistration's worker reads back. The
                            // customer id stored here must still be non-empty at that point, or
                            // validation ends with UNKNOWN_ERROR.
                            SettingsManager.getInstance().saveString(REGION_CODE_TARGET_PHONE_NUMBER_KEY, regionCode);
                            SettingsManager.getInstance().saveString(VALIDATION_TYPE_KEY, verifyType);
                            SettingsManager.getInstance().saveString(CUSTOMER_ID_KEY, customerId);
                            SettingsManager.getInstance().saveString(VALIDATION_ID_CHANGE_PHONE_KEY, validationToken);

                            // Success here only means a validation request is pending. The user is
                            // not logged in until a code is validated.
                            callback.onSuccess();
                        } catch (JSONException e) {
                            callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                        }
                    }
                    break;
                case 400: //Malformed URI
                    callback.onError(response.responseCode, "Malformed URI/Parameters");
                    break;
                case 401: //Unauthorized - invalid credential
                    callback.onError(response.responseCode, "Invalid basic authentication");
                    break;
                case 409: //conflict: user already exists
                    callback.onError(response.responseCode, "User already exists");
                    break;
                case 500: //Internal server error
                    callback.onError(response.responseCode, "Internal server error");
                    break;
                default:
                    callback.onError(response.responseCode, response.errorMessage);
                    break;
            }
        }
    }

    /**
     * An empty number gives 102. The new number gets a validation code by SMS; the pending values
     * are kept for validateChangingPhoneNumber. A number taken by another user gives 104.
     */
    private void doChangePhoneNumberInBackground(String newPhone, String newRegionCode, final Callbacks.VoidCallback callback) {
        // Converts the number to bare format before anything else. An empty result means
        // ZKPhoneNumberUtil could not handle the input, and no request is sent.
        newPhone = ZKPhoneNumberUtil.toBareFormat(newPhone);
        if (TextUtils.isEmpty(newPhone)) {
            callback.onError(ErrorCodes.NUMBER_NOT_CORRECT, ErrorCodes.getErrorMessage(ErrorCodes.NUMBER_NOT_CORRECT));
            return;
        }

        NetworkUtility.Response response = WebApiClientV2.changePhoneNumber(newPhone, newRegionCode);
        // A null response, an empty body or any status other than 200 or 201 all end here. For
        // example, a 500 gives UNKNOWN_ERROR, and only 409 is given its own code.
        if (response == null || TextUtils.isEmpty(response.responseValue)
                || (response.responseCode != 200 && response.responseCode != 201)) {
            callback.onError(response != null && response.responseCode == 409 ? 104 : ErrorCodes.UNKNOWN_ERROR, "Intended error.");
            return;
        }
        try {
            JSONObject responseAsJSONObject = new JSONObject(response.responseValue);
            // CUSTOMER_ID_KEY is not written on this path. doValidatingCodeInBackground, which
            // completes a number change, does not read it.
            SettingsManager.getInstance().saveString(REGION_CODE_TARGET_PHONE_NUMBER_KEY, newRegionCode);
            SettingsManager.getInstance().saveString(VALIDATION_TYPE_KEY, responseAsJSONObject.optString("validation_type"));
            SettingsManager.getInstance().saveString(VALIDATION_ID_CHANGE_PHONE_KEY, responseAsJSONObject.optString("validation_token"));
            // the number last: hadPreValidation is true once all of them are kept
            SettingsManager.getInstance().saveString(NORMALIZED_TARGET_PHONE_NUMBER_KEY, newPhone);
            callback.onSuccess();
        } catch (JSONException e) {
            callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
        }
    }
    
    /**
     * Completes a number change on the "validate code for ch" thread. The caller has already
     * checked that the code is non-empty, so code is non-null here. The method reads the pending
     * number, region and token, sends the code, and logs in again with the user id and auth object
     * from the response.
     */
    private void doValidatingCodeInBackground(String code, AbstractWebApiClient.PrecedureType precedureType, final Callbacks.VoidCallback callback) {
        if (code.length() == 0) {
            callback.onError(ErrorCodes.INVALID_PARAMETER, ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));
            return;
        }

        String targetPhone = SettingsManager.getInstance().fetchString(NORMALIZED_TARGET_PHONE_NUMBER_KEY);
        String targetRegionCode = SettingsManager.getInstance().fetchString(REGION_CODE_TARGET_PHONE_NUMBER_KEY);
        String targetId = SettingsManager.getInstance().fetchString(VALIDATION_ID_CHANGE_PHONE_KEY);
        // Both the number and the token must be present. They are written only by a successful
        // changePhoneNumber, createAccount or migration request.
        if (TextUtils.isEmpty(targetPhone) || TextUtils.isEmpty(targetId)) {
            callback.onError(ErrorCodes.CHANGE_PHONE_NUMBER_NOT_CALLED, ErrorCodes.getErrorMessage(ErrorCodes.CHANGE_PHONE_NUMBER_NOT_CALLED));
            return;
        }

        // The validation type is read at call time. It may have been replaced by a later
        // voice-call request in MakeCallTask.
        NetworkUtility.Response response = WebApiClientV2.validatingCode(targetId, code,
                SettingsManager.getInstance().fetchString(VALIDATION_TYPE_KEY));
        // A 401 is checked before parsing, so a wrong code gives INVALID_SMS_CODE together with
        // the server's message.
        if (response != null && response.responseCode == 401) {
            callback.onError(ErrorCodes.INVALID_SMS_CODE, response.errorMessage);
            return;
        }
        JSONObject auth = null;
        String id = null;
        try {
            // Only status 200 is parsed. Any other status, such as 400 or 500, leaves auth null
            // and ends with UNKNOWN_ERROR below.
            if (response != null && response.responseCode == 200) {
                JSONObject responseAsJSONObject = new JSONObject(response.responseValue);
                id = responseAsJSONObject.optString("user");
                auth = responseAsJSONObject.optJSONObject("auth");
            }
        } catch (JSONException e) {
            // reported below
        }
        if (auth == null) {
            callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
            return;
        }
        // the same user logs in again under the new number
        PhoneNumberVerifier.stopActionVerify(ZalteriaSDK.getContext());
        // doLoginInBackground runs synchronously on this thread and calls the callback itself. The
        // callback therefore runs before the pending keys are cleared, so hadPreValidation still
        // returns true from inside it.
        doLoginInBackground(targetPhone, targetRegionCode, id, auth.toString(), null, null, callback);
        // Runs whether or not the login succeeded. After a failed login, the caller has to repeat
        // the request step before trying another code.
        clearTempDataOfRegOrChangeNumber();
    }

    /**
     * Completes a sign-up on the "validate code for reg" thread. It follows the same outline as
     * the number-change variant, but accepts only status 200. It also requires the auth object,
     * the region, the number and the stored customer id to be non-empty before it logs in.
     */
    private void doValidatingCodeV1InBackground(String code, final Callbacks.VoidCallback callback) {
        if (code.length() == 0) {
            callback.onError(ErrorCodes.INVALID_PARAMETER, ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));
            return;
        }

        //Retrieve target info
        String targetPhone = SettingsManager.getInstance().fetchString(NORMALIZED_TARGET_PHONE_NUMBER_KEY);
        String targetRegionCode = SettingsManager.getInstance().fetchString(REGION_CODE_TARGET_PHONE_NUMBER_KEY);
        String targetType = SettingsManager.getInstance().fetchString(VALIDATION_TYPE_KEY);
        String targetId = SettingsManager.getInstance().fetchString(VALIDATION_ID_CHANGE_PHONE_KEY);

        if (TextUtils.isEmpty(targetPhone) || TextUtils.isEmpty(targetId)) {
            callback.onError(ErrorCodes.CHANGE_PHONE_NUMBER_NOT_CALLED, ErrorCodes.getErrorMessage(ErrorCodes.CHANGE_PHONE_NUMBER_NOT_CALLED));
            return;
        }

        //check response code
        NetworkUtility.Response response = WebApiClientV2.validatingCode(targetId, code, targetType);
        if (response == null) {
            callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
        } else {
            switch (response.responseCode) {
                case 200:
                    String message = response.responseValue;
                    if (TextUtils.isEmpty(message)) {
                        callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                    } else {
                        try {
                            JSONObject responseAsJSONObject = new JSONObject(message);
                            responseAsJSONObject.optString("href");
                            String id = responseAsJSONObject.optString("user");
                            // The auth object is turned into its JSON string, or into an empty
                            // string when the key is missing. The empty string is rejected by the
                            // check below.
                            String authAsString = responseAsJSONObject.optJSONObject("auth") == null ? "" : responseAsJSONObject.optJSONObject("auth").toString();
                            responseAsJSONObject.optString("expire");

                            // The customer id is checked here but not passed on.
                            // doLoginInBackground receives the user id from the response as its id
                            // argument.
                            if (TextUtils.isEmpty(authAsString) || TextUtils.isEmpty(targetRegionCode) || TextUtils.isEmpty(targetPhone)
                                || TextUtils.isEmpty(SettingsManager.getInstance().fetchString(CUSTOMER_ID_KEY))) {
                                callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                            } else {

                                PhoneNumberVerifier.stopActionVerify(ZalteriaSDK.getContext());
                                // log in
                                doLoginInBackground(targetPhone, targetRegionCode, id, authAsString, null, null, callback);
                                //clear temp info
                                clearTempDataOfRegOrChangeNumber();
                            }
                        } catch (JSONException e) {
                            callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                        }
                    }
                    break;
                // Unlike doCreateAccountInBackground, this method maps 400, 500 and any unlisted
                // status to UNKNOWN_ERROR instead of passing on the HTTP code.
                case 400: //Malformed URI
                case 500: //Internal server error
                	callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                	break;
                case 401:
                    callback.onError(ErrorCodes.INVALID_SMS_CODE, response.errorMessage);
                    break;
				default:
					callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
					break;
            }
        }
    }

    /**
     * Requests a validation call to the pending target number, in the language given as the second
     * parameter. The number and region are read from settings. Because it is an AsyncTask, execute
     * must be called on the main thread, and onPostExecute, and with it the handler, runs there too.
     */
    private class MakeCallTask extends AsyncTask<String, Void, Integer> {

        /**
         * Called once from onPostExecute, on the main thread.
         */
        ResponseHandler responseHandler;
        public MakeCallTask(ResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The target number and region come from settings. Of the execute arguments, only
            // params[1], the language code, is used.
            String target = SettingsManager.getInstance().fetchString(NORMALIZED_TARGET_PHONE_NUMBER_KEY);
            NetworkUtility.Response response = WebApiClientV2.makeCallForValidation(target, SettingsManager.getInstance().fetchString(REGION_CODE_TARGET_PHONE_NUMBER_KEY), SettingsManager.getInstance().fetchString(CUSTOMER_ID_KEY), params[1]);

            // A null response, an empty body and unparsable JSON all return the same fixed code
            // 107. onPostExecute hands that code to the handler as a failure.
            if (response == null) {
                return 107;
            }

            if (response.responseCode == 200 || response.responseCode == 201) {
                String message = response.responseValue;
                if (TextUtils.isEmpty(message)) {
                    return 107;
                }

                try {
                    JSONObject responseAsJSONObject = new JSONObject(message);
                    responseAsJSONObject.optString("href");
                    String validationToken = responseAsJSONObject.optString("validation_token");
                    String verifyType = responseAsJSONObject.optString("validation_type");

                    //temporarily store it, they will be cleared when a successful login.
                    SettingsManager.getInstance().saveString(VALIDATION_TYPE_KEY, verifyType);
                    SettingsManager.getInstance().saveString(VALIDATION_ID_CHANGE_PHONE_KEY, validationToken);


                } catch (JSONException e) {
                    return 107;
                }

                // -1 marks success
                return -1;

            } else {
            	// Any other status is returned as the error code, for example 409 becomes
            	// onFailure(409). Returning -1 for success can't clash with an HTTP status.
            	return response.responseCode;
			}
        }

        @Override
        protected void onPostExecute(final Integer result) {
            if (result.intValue() == -1) {
                responseHandler.onSuccess();
            } else {
                responseHandler.onFailure(result);
            }
        }
    }

    /**
     * Runs on the "invite" thread. Null or empty entries and numbers that ZKPhoneNumberUtil
     * classifies as LANDLINE are dropped, while every other type, UNKNOWN included, is kept. For
     * example, ["", landline, mobile] sends only the mobile number. An empty result skips the
     * request, and the result of WebApiClientV2.invite is ignored.
     */
    private void doInviteInBackground(List<String> phones) {
        if (phones == null) {
            return;
        }

        List<String> filteredList = new ArrayList<String>();
        for (int i = 0; i < phones.size(); i++) {
            String phoneNC = phones.get(i);
            if (!TextUtils.isEmpty(phoneNC)) {
                CallController.PhoneNumberType numberType = ZKPhoneNumberUtil.getPhoneNumberType(phoneNC);
                if (numberType != CallController.PhoneNumberType.LANDLINE) {
                    filteredList.add(phoneNC);
                }
            }
        }

        if (filteredList.size() == 0) {
            return;
        }
        
        WebApiClientV2.invite(filteredList);
    }

    /**
     * Resets in-memory and settings state for the current user and marks the account logged out in
     * UserDao. It does not delete stored contacts, call logs or chats. registerPhoneNumber and
     * login call it before they validate their arguments, and doLogoutInBackground calls it after
     * stopping the services.
     */
    protected void clearCache() {
        SettingsManager settingsManager = SettingsManager.getInstance();
        ContactsZalteriaInfoCacher.cleanCache();
        settingsManager.clearUserData();
        ZKIMManagerImpl.clearInstance();
        UserDao.getInstance().logoutCurrentAccount();
        InnerZalteriaSDK.clearFirstInstallTime();
        LatestArchiveIdHelper.forceUpdateEmptyArchiveId(ZalteriaSDK.getContext());
        ZKIMDataManager.clearDBInstance();
        ZKChatImpl.clearArchiveFetchedCompletedChats();
        ZKChatImpl.clearParticipantsCache();
        MessageRunnable.clear();
    }

    /**
     * Lets MakeCallTask report to makeCallToDeviceWithLanguageCode. onFailure receives either an
     * HTTP status or the fixed code 107.
     */
    public interface ResponseHandler {
        public void onFailure(int errorCode);
        public void onSuccess();
    }
    
    /**
     * Runs on the "log out" thread. It stops the watchdog, telephony and IM, resets the native
     * controller, kills the service and then clears the caches. All steps share one try block, so
     * an exception skips the steps after it. A non-null callback gets onSuccess in either case.
     */
    protected void doLogoutInBackground(final Callbacks.VoidCallback callback) {
        final Context context = ZalteriaSDK.getContext();

        try {
            WatchDogUtility.stopWatchDogForPlingmService(context);
            ZKTelephonyImpl.getInstance().stop(context);
            ZKIMManagerImpl.getInstance().processIMLogOut();
            JNIBridge.getBridge().resetZKIMController();
            ServiceCommander.killService(context);

            clearCache();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Deletes the local tables for contacts, connections, group identifiers, call logs, chats, sub
     * call logs and the image queue. It also resets the archive id and the IM, profile and chat
     * caches, then unblocks all users.
     */
    private void doClearDataInDatabase() {
        //delete corresponding local db contents
        AddressBookContactsDAO.getInstance().deleteAllAddressbookContacts();
        ZalteriaConnectionDAO.getInstance().deleteAllFreephooConnections();
        ContactGroupIdentifiersTable.getInstance().deleteAllItemsInThisTable();
        CallLogDAO.getInstance().deleteAllCallLogs();
        IMChatDAO.getInstance().deleteAllChat();
        new CallSubLogDAO().deleteAllSubCallLogs();
        ContactImageQueueDAO.getInstance().deleteAllItemInQueue();
        LatestArchiveIdHelper.forceUpdateEmptyArchiveId(ZalteriaSDK.getContext());
        ZKIMDataManager.clearInstance();
        ZKProfileDataManager.clearInstance();
        ZKChatImpl.clearArchiveFetchedCompletedChats();
        ZKChatImpl.clearParticipantsCache();
        MessageRunnable.clear();
        BlockManager.getInstance().unBlockAllUsers();//unblock all users
    }

    /**
     * Runs synchronously on whatever worker thread calls it. If WebApiClientV2.login returns
     * false, nothing is stored and the callback gets UNKNOWN_ERROR.
     */
    private void doLoginInBackground(final String barePhone, final String regionCode, final String id,
                                     final String auth, final String nickname, final String email, final Callbacks.VoidCallback callback) {
        // The first-install record and the file directories are set up before the network login,
        // so they exist even when the login fails.
        InnerZalteriaSDK.updateFirstInstall();
        InnerZalteriaSDK.initFileDirs();
        if (WebApiClientV2.login(barePhone, regionCode, id, auth, nickname, email, true)) {
            User user = new User();
            // The domain credentials are read from ZKConfigHelper after the login call has
            // returned true.
            user.domainName = ZKConfigHelper.getInstance().getDomainName();
            user.domainUserName = ZKConfigHelper.getInstance().getUserName();
            user.domainPassword = ZKConfigHelper.getInstance().getPassword();
            user.user = id;
            user.userToken = auth;
            // The customerId field stores the bare phone number, not the id argument. The id
            // argument goes into user.user.
            user.customerId = barePhone;
            UserDao.getInstance().addNewUser(user);
            ZKLog.d(TAG, "User has been added into the DB and marked as active.");

            // The login number and region are stored as the principal profile, with the final true
            // argument.
            ProfileDAO.getInstance().insertProfile("principal", barePhone, "SIM Profile", regionCode, "", "", "", true);
            // The callback runs before the profile fetch and the service start, so those may still
            // be in progress when the caller is told of success.
            callback.onSuccess();

            ZKProfileManagerImpl.getInstance().getAllProfiles();

            ServiceCommander.startXMPPAndSipIfNeed(ZalteriaSDK.getContext());
        } else {
            callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
        }
    }

    /**
     * Handles a migration on the "migration" thread. The server's status decides the branch.
     * Status 0 or 2222 stores a pending number, region and validationId, and only status 0 also
     * sets the new-registration flag. Status 1111 stores just a customer id and succeeds without
     * leaving a pending request. Status 7010 reports ACCOUNT_OPERATION_BLOCKED, and any other
     * status reports UNKNOWN_ERROR.
     */
    private void doRegistrationInBackground(final String barePhone, final String region,
                                            final String code, final Callbacks.VoidCallback callback) {
        WebApiClientV2 service = new WebApiClientV2();
        FEResponseParser parser = new FEResponseParser();
        JSONObject result = service.registerUserV4(barePhone, region, code);
        if (result == null) {
            callback.onError(ErrorCodes.INTERNAL_ERROR, ErrorCodes.getErrorMessage(ErrorCodes.INTERNAL_ERROR));
            return;
        }

        // For example, a status of 2222 stores the pending values and calls onSuccess, but leaves
        // mIsCompletelyNewRegisteredUser unchanged.
        int errorCode = parser.getStatusCode(result);
        switch (errorCode) {
            case 0:
            case 2222: {
                String validationId = "";
                try {
                    JSONObject content = result.getJSONObject("content");
                    validationId = content.getString("validationId");
                } catch (JSONException e) {
                    callback.onError(ErrorCodes.INTERNAL_SERVER_ERROR, ErrorCodes.getErrorMessage(ErrorCodes.INTERNAL_SERVER_ERROR));
                    return;
                }
                //store temp info
                SettingsManager.getInstance().saveString(NORMALIZED_TARGET_PHONE_NUMBER_KEY, barePhone);
                SettingsManager.getInstance().saveString(REGION_CODE_TARGET_PHONE_NUMBER_KEY, region);
                SettingsManager.getInstance().saveString(VALIDATION_ID_CHANGE_PHONE_KEY, validationId);

                if (errorCode == 0) {
                    // The flag lives only in this instance. It stays true until
                    // clearCompletelyNewRegistrationFlag is called, and it is not written to
                    // settings.
                    mIsCompletelyNewRegisteredUser = true;
                }

                callback.onSuccess();
            }
                break;
            case 1111: {
                // Any exception while reading the content is swallowed. A missing customerId then
                // leaves the value null, which is reported as INTERNAL_SERVER_ERROR.
                String customerId = null;
                try {
                    JSONObject content = parser.getContent(result);
                    customerId = content.getString("customerId");
                } catch (Exception e) {

                }
                if (TextUtils.isEmpty(customerId)) {
                    callback.onError(ErrorCodes.INTERNAL_SERVER_ERROR, ErrorCodes.getErrorMessage(ErrorCodes.INTERNAL_SERVER_ERROR));
                } else {
                    // migratePhoneNumber cleared the pending number, so after this branch
                    // hadPreValidation returns false.
                    SettingsManager.getInstance().setCustomerId(customerId);
                    callback.onSuccess();
                }

            }
                break;
            case 7010: {
                callback.onError(ErrorCodes.ACCOUNT_OPERATION_BLOCKED, ErrorCodes.getErrorMessage(ErrorCodes.ACCOUNT_OPERATION_BLOCKED));
            }
            break;
            default:
                callback.onError(ErrorCodes.UNKNOWN_ERROR, ErrorCodes.getErrorMessage(ErrorCodes.UNKNOWN_ERROR));
                break;
        }
    }


    // API functions

    @Override
    public String getRegisteredRegionCode() {
        // The region code comes from setIsoCode, which registerPhoneNumber, login and the forced
        // logins write.
        return SettingsManager.getInstance().getIsoCode();
    }

    @Override
    public String getRegisteredPhoneNumber() {
        return SettingsManager.getInstance().getUsername();
    }

    /**
     * A null callback makes the call do nothing. Empty arguments and numbers that can't be put
     * into bare format are reported on the caller's thread. The pending data is cleared before the
     * bare-format check, so even a rejected number drops an earlier pending request.
     */
    @Override
    public void migratePhoneNumber(final String phoneNumber, final String regionCode, final String userToken, final Callbacks.VoidCallback callback) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(regionCode) || TextUtils.isEmpty(userToken)) {
            callback.onError(ErrorCodes.INVALID_PARAMETER, ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));
            return;
        }

        clearTempDataOfRegOrChangeNumber();
        final String barePhoneNumber = ZKPhoneNumberUtil.toBareFormat(phoneNumber);
        if (TextUtils.isEmpty(barePhoneNumber)) {
            callback.onError(ErrorCodes.NUMBER_NOT_CORRECT, ErrorCodes.getErrorMessage(ErrorCodes.NUMBER_NOT_CORRECT));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                doRegistrationInBackground(barePhoneNumber, regionCode, userToken, callback);
            }
        }, "migration").start();
    }

    @Override
    public boolean hadPreValidation() {
        // Tests only the pending number. doChangePhoneNumberInBackground writes that key last, so
        // this returns true only after the other values it needs are stored.
        return !TextUtils.isEmpty(SettingsManager.getInstance().fetchString(NORMALIZED_TARGET_PHONE_NUMBER_KEY));
    }

    @Override
    public void validateRegistration(final String verificationCode, final Callbacks.VoidCallback callback) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(verificationCode)) {
            callback.onError(ErrorCodes.INVALID_PARAMETER, ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));
            return;
        }

        if (TextUtils.isEmpty(SettingsManager.getInstance().fetchString(VALIDATION_ID_CHANGE_PHONE_KEY))) {
            callback.onError(ErrorCodes.REGISTRATION_NOT_CALLED, ErrorCodes.getErrorMessage(ErrorCodes.REGISTRATION_NOT_CALLED));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                doValidatingCodeV1InBackground(verificationCode, callback);
            }
        }, "validate code for reg").start();
    }
    
    @Override
    public void validateChangingPhoneNumber(final String code, final Callbacks.VoidCallback callback) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(code)) {
            callback.onError(ErrorCodes.INVALID_PARAMETER, ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));
            return;
        }
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                doValidatingCodeInBackground(code, AbstractWebApiClient.PrecedureType.ChangePhoneNumber, callback);
            }
        }, "validate code for ch").start();
    }

    @Override
    public void clearPreValidation() {
        clearTempDataOfRegOrChangeNumber();
    }

    @Override
    public void listenForSMS(ActionCallback zkSmsReceiver) {
        mZkSmsReceiver = zkSmsReceiver;
        PhoneNumberVerifier.startActionVerify(ZalteriaSDK.getContext());
    }



    /**
     * With no receiver registered, the notification is dropped.
     */
    public void notifySuccessSMSReceived(String message) {
        if (mZkSmsReceiver == null) {
            return;
        }
        mZkSmsReceiver.onFailure(message);
    }

    /**
     * With no receiver registered, the notification is dropped.
     */
    public void notifyFailedSMSReceived() {
        if (mZkSmsReceiver == null) {
            return;
        }
        mZkSmsReceiver.onComplete();
    }

    @Override
    public boolean userNeedsRegistration() {
        return !SettingsManager.getInstance().hasUserLoggedIn();
    }

    /**
     * A null callback returns with no effect. An empty DB password throws unless the SDK was
     * started in legacy mode. Argument errors and bad numbers are reported on the caller's thread,
     * and the request itself runs on the "user registration" thread.
     */
    @Override
    public void registerPhoneNumber(String phoneNumber, final String regionCode, final String customerId, final String gcmId, final Callbacks.VoidCallback callback) {
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(ZKConfigHelper.getInstance().getDBPassword())) {
            if (!ZalteriaSDK.isLegacyStarted()) {
                throw new RuntimeException("DB Password should not be empty, Please set DB password in com.zalteria.sdk.android.ZKSDKConfiguration.Storage.setDBPassword using ZKSDKConfiguration");
            }
        }

        // This runs before the argument checks, so a call with empty arguments still wipes the
        // current user's cached state.
        clearCache();

        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(regionCode) || TextUtils.isEmpty(customerId)) {
            callback.onError(ErrorCodes.INVALID_PARAMETER, ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));
            return;
        }

        clearTempDataOfRegOrChangeNumber();
        // The region is saved before the bare-format check, so it stays stored even when the
        // number is then rejected.
        SettingsManager.getInstance().setIsoCode(regionCode);

        final String barePhone = ZKPhoneNumberUtil.toBareFormat(phoneNumber);
        if (TextUtils.isEmpty(barePhone)) {
            callback.onError(ErrorCodes.NUMBER_NOT_CORRECT, ErrorCodes.getErrorMessage(ErrorCodes.NUMBER_NOT_CORRECT));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The push token is saved on the worker thread before the account request, even
                // when it is null or empty.
                SettingsManager.getInstance().setFCMRegIdByClient(gcmId);
                doCreateAccountInBackground(barePhone, regionCode, customerId, callback);
            }
        }, "user registration").start();

        return;
    }

    @Override
    public void updateGCMToken(String gcmToken) {
        // Uses the same setter as updateFCMToken, so both methods replace the same stored token.
        SettingsManager.getInstance().setFCMRegIdByClient(gcmToken);
    }

    @Override
    public void login(final String userName, final String regionCode, final String customerId, final String userToken, final String nickname, final String email, String fcmToken, final Callbacks.VoidCallback callback) {
        if (callback == null) {
            return;
        }

        if (TextUtils.isEmpty(ZKConfigHelper.getInstance().getDBPassword())) {
            if (!ZalteriaSDK.isLegacyStarted()) {
                throw new RuntimeException("DB Password should not be empty, Please set DB password in com.zalteria.sdk.android.ZKSDKConfiguration.Storage.setDBPassword using ZKSDKConfiguration");
            }
        }

        // As in registerPhoneNumber, the cache is cleared before the arguments are checked.
        clearCache();

        if (!TextUtils.isEmpty(fcmToken)) {
            SettingsManager.getInstance().setFCMRegIdByClient(fcmToken);
        }

        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(regionCode) || TextUtils.isEmpty(userToken)) {
            callback.onError(ErrorCodes.INVALID_PARAMETER, ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));
            return;
        }

        SettingsManager.getInstance().setIsoCode(regionCode);
        final String barePhone = ZKPhoneNumberUtil.toBareFormat(userName);
        if (TextUtils.isEmpty(barePhone)) {
            callback.onError(ErrorCodes.NUMBER_NOT_CORRECT, ErrorCodes.getErrorMessage(ErrorCodes.NUMBER_NOT_CORRECT));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                doLoginInBackground(barePhone, regionCode, customerId, userToken, nickname, email, callback);
            }
        }, "user registration").start();
    }

    /**
     * Logs in again from stored settings on the "BG_login" thread, and only if a user is already
     * logged in. The only success effect is a profile fetch, and a failed login is not reported
     * anywhere.
     */
    public void forceLogin() {
        if (!SettingsManager.getInstance().hasUserLoggedIn()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                SettingsManager settingsManager = SettingsManager.getInstance();
                // A missing region is filled in first from the stored username through
                // ZKPhoneNumberUtil. If that gives nothing, it falls back to
                // generatePhoneNumberIdentifier. If both give nothing, the region stays empty and
                // the login is still tried.
                if (TextUtils.isEmpty(settingsManager.getIsoCode())) {
                    String isoCode = ZKPhoneNumberUtil.getCountryFromPhoneNumber(settingsManager.getUsername(), false);
                    if (TextUtils.isEmpty(isoCode)) {
                        PhoneNumber phoneNumber =
                                ZKAddressBookAccessor.generatePhoneNumberIdentifier(
                                        1L,
                                        settingsManager.getUsername(), 1);
                        if (phoneNumber != null) {
                            settingsManager.setIsoCode(phoneNumber.getCountryISO());
                        }
                    } else {
                        settingsManager.setIsoCode(isoCode);
                    }
                }

                if (WebApiClientV2.login(settingsManager.getUsername(), settingsManager.getIsoCode(), settingsManager.getCustomerId(),
                        settingsManager.getUserToken(), null, null, InnerZalteriaSDK.isAppInForeground())) {
                    ZKProfileManagerImpl.getInstance().getAllProfiles();
                }
            }
        }, "BG_login").start();
    }

    /**
     * Runs the migration work first and then the same region fill-in and login as forceLogin,
     * except that false is passed as the last login argument. On success it fetches profiles and
     * syncs missed calls before acting on startCommand. For example, 3 starts both, while 0 or any
     * value other than 1, 2 and 3 starts neither.
     */
    public void forceLoginAndStartIMAndSIP(final int startCommand) {
        if (!SettingsManager.getInstance().hasUserLoggedIn()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                WebApiClientV2.doMigrationWork();
                SettingsManager settingsManager = SettingsManager.getInstance();
                if (TextUtils.isEmpty(settingsManager.getIsoCode())) {
                    String isoCode = ZKPhoneNumberUtil.getCountryFromPhoneNumber(settingsManager.getUsername(), false);
                    if (TextUtils.isEmpty(isoCode)) {
                        PhoneNumber phoneNumber =
                                ZKAddressBookAccessor.generatePhoneNumberIdentifier(
                                        1L,
                                        settingsManager.getUsername(), 1);
                        if (phoneNumber != null) {
                            settingsManager.setIsoCode(phoneNumber.getCountryISO());
                        }
                    } else {
                        settingsManager.setIsoCode(isoCode);
                    }
                }

                if (WebApiClientV2.login(settingsManager.getUsername(), settingsManager.getIsoCode(), settingsManager.getCustomerId(),
                        settingsManager.getUserToken(), null, null, false)) {
                    ZKProfileManagerImpl.getInstance().getAllProfiles();
                    MissedCallSyncManager.getInstance().syncMissedCall();
                    // startCommand: 1 starts IM, 2 starts SIP, 3 starts both
                    if (startCommand == 1 || startCommand == 3) {
                        ZKAccountManagerImpl.getInstance().startIMAndSyncContact();
                        WatchDogUtility.stopAlarmToDisconnectXMPP(ZalteriaSDK.getContext());
                    }

                    if (startCommand == 2 || startCommand == 3) {
                        ZalteriaSDK.getTelephonyManager().start(ZalteriaSDK.getContext());
                    }
                }
            }
        }, "BG_login").start();
    }

    /**
     * Marks XMPP as connecting before starting the IM service. Contact sync starts only when the
     * app is in the foreground.
     */
    public void startIMAndSyncContact() {
        XmppUtils.fireXMPPConnecting();
        ZKIMProcessHandler.getInstance().startIMService();

        if (InnerZalteriaSDK.isAppInForeground()) {
            ContactsSyncManager.getInstance().onGoForeground();
        }
    }

    @Override
    public void logout(final Callbacks.VoidCallback callback) {
        logout(false, callback);
    }

    @Override
    public void logout(boolean canKeepLocalData, final Callbacks.VoidCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("The parameter callback could not be null.");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                doLogoutInBackground(callback);
            }
        }, "log out").start();
    }

    @Override
    public boolean isPhoneNumberUserOwned(String phoneNumber) {
        if( TextUtils.isEmpty(phoneNumber)){
            return false;
        }
        String userNumber = SettingsManager.getInstance().getUsername();
        if( TextUtils.isEmpty(userNumber)){
            return false;
        }
        String barePhone = ZKPhoneNumberUtil.toBareFormat(phoneNumber);
        return userNumber.equals(barePhone);
    }


    @Override
    public void updateFCMToken(String fcmToken) {
        SettingsManager.getInstance().setFCMRegIdByClient(fcmToken);
    }

    @Override
    public String getUserId() {
        // Returns the customer id kept in settings. After doRegistrationInBackground's 1111
        // branch, that is the id the server returned.
        return SettingsManager.getInstance().getCustomerId();
    }

    @Override
    public boolean isCompletelyNewRegistration() {
        return mIsCompletelyNewRegisteredUser;
    }

    @Override
    public void clearCompletelyNewRegistrationFlag() {
        mIsCompletelyNewRegisteredUser = false;
    }

    // account management interface
    @Override
    public AccountInfo getCurrentSignInUser() {
        // Overwrites the token on the object that UserDao returns with the token from settings,
        // then returns that same object.
        AccountInfo signedUser = UserDao.getInstance().getActiveSignedUser();
        signedUser.userToken = SettingsManager.getInstance().getUserToken();
        return signedUser;
    }

    /**
     * Carries the change request's arguments onto the "change phone number" thread.
     */
    class ChangePhone implements Runnable {
        private String newPhone;
        private String newRegion;
        private Callbacks.VoidCallback callback;

        public ChangePhone(String newPhone, String newRegion, Callbacks.VoidCallback callback) {
            super();
            this.newPhone = newPhone;
            this.newRegion = newRegion;
            this.callback = callback;
        }

        @Override
        public void run() {
            doChangePhoneNumberInBackground(newPhone, newRegion, callback);
        }

    }

    @Override
    public void changePhoneNumber(String newPhoneNumber, String regionCode, Callbacks.VoidCallback callback) {
        // Any null argument throws. Pending data is cleared before the thread starts, so a pending
        // registration is dropped even when the change then fails.
        if (newPhoneNumber == null || regionCode == null || callback == null) {
            throw new IllegalArgumentException("The parameter callback could not be null.");
        }

        clearTempDataOfRegOrChangeNumber();

        ChangePhone runnable = new ChangePhone(newPhoneNumber, regionCode, callback);
        new Thread(runnable, "change phone number").start();
    }

    @Override
    public void getProbableCountryBasedOnIPAddress(final Callbacks.SingleCallback<com.zalteria.sdk.android.model.CountryInfo> callback) {
        if (callback == null) {
            return;
        }

        Runnable run = new Runnable() {
            @Override
            public void run() {
                WebApiClientV2 myWebApiClientV2 = new WebApiClientV2();
                FEResponseParser parser = new FEResponseParser();
                JSONObject result = myWebApiClientV2.getIdentifyCountryByIpAddress();
                if (result == null) {
                    callback.onError(ErrorCodes.NETWORK_CONNECTION_PROBLEM, ErrorCodes.getErrorMessage(ErrorCodes.NETWORK_CONNECTION_PROBLEM));
                    return;
                }

                com.zalteria.sdk.android.model.CountryInfo countryInfo = parser.getIdentifyCountryByIpAddressContent(result);
                if (countryInfo == null) {
                    callback.onError(ErrorCodes.NETWORK_CONNECTION_PROBLEM, ErrorCodes.getErrorMessage(ErrorCodes.NETWORK_CONNECTION_PROBLEM));
                } else {
                    callback.onSuccess(countryInfo);
                }
            }
        };

        new Thread(run, "identify country info").start();
    }

    @Override
    public void getSupportedCountries(final AccountService.CountriesCallback callback) {
        if (callback == null) {
            return;
        }

        Runnable run = new Runnable() {
            @Override
            public void run() {
                FEResponseParser parser = new FEResponseParser();
                NetworkUtility.Response response = new WebApiClientV2().getSupportedCountries();
                if (response == null) {
                    callback.onError(ErrorCodes.INTERNAL_ERROR, ErrorCodes.getErrorMessage(ErrorCodes.INTERNAL_ERROR));
                    return;
                }

                if (response.responseCode == 200) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response.responseValue);
                    } catch (JSONException e) {
                        // the parser receives null
                    }
                    ArrayList<com.zalteria.sdk.android.model.CountryInfo> countries = parser.getSupportedCountries(jsonObject);
                    if (countries != null) {
                        callback.onSuccess(countries);
                    } else {
                        callback.onError(ErrorCodes.INTERNAL_ERROR, ErrorCodes.getErrorMessage(ErrorCodes.INTERNAL_ERROR));
                    }
                } else {
                    callback.onError(response.responseCode, "");
                }
            }
        };

        new Thread(run, "Reading countries").start();
    }

    @Override
    public CallController.PhoneNumberType getPhoneNumberType(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() <= 0) {
            return CallController.PhoneNumberType.UNKNOWN;
        }

        ZKPhoneNumberUtil.PhoneNumberDetailInfo info = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();
        ZKPhoneNumberUtil.toLeadingPlugsFormatAndGetCountryISO(phoneNumber, info);
        return info.numberType;
    }

    @Override
    public boolean isPhoneNumberValid(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() <= 0) {
            return false;
        }

        String regionCode = SettingsManager.getInstance().getIsoCode();
        if (regionCode == null || regionCode.length() <= 0) {
            regionCode = "ZZ";
        }

        return isPhoneNumberValid(phoneNumber, regionCode);
    }

    @Override
    public boolean isPhoneNumberValid(String phoneNumber, String countryAlpha2) {
        if (phoneNumber == null || phoneNumber.length() <= 0) {
            return false;
        }

        if (countryAlpha2 == null || countryAlpha2.length() <= 0) {
            return false;
        }

        // Accepts an optional plus followed by a digit from 1 to 9, or a leading digit, and then
        // at least one more digit, with no spaces or separators. For example, "+4412" passes,
        // while "+0123", "5" and "020 794" all fail.
        if (!phoneNumber.matches("((^\\+[1-9])|^[0-9])(\\d+)")) {
            return false;
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumberProto;
        try {
            phoneNumberProto = phoneUtil.parse(phoneNumber, countryAlpha2);
        } catch (NumberParseException e) {
            return false;
        }

        // The final answer comes from the phone library's own validity check for the parsed
        // number.
        return phoneUtil.isValidNumber(phoneNumberProto);
    }

    @Override
    public String getRegionCodeOfPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            throw new IllegalArgumentException();
        }

        if (phoneNumber.length() == 0) {
            return null;
        }

        String isoCode = ZKPhoneNumberUtil.getRegionCodeOfPhoneNumber(phoneNumber);
        return isoCode;
    }

    @Override
    public void invite(final List<String> inviteMobile) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doInviteInBackground(inviteMobile);
            }
        }, "invite").start();
    }

    @Override
    public void sendInvitationToPhoneNumbers(final List<String> phoneNumbers) {
        // Calls PaymentUtils directly on the caller's thread.
        PaymentUtils.inviteMultipleUsers(phoneNumbers);
    }

    @Override
    public String getBuyProductDetailFromNetwork(String id, GetBuyProductDetailCallback callback) {
        return PaymentUtils.getBuyProductDetailFromNetwork(id, callback);
    }

    @Override
    public void getPaymentTypes(GetPaymentMethodCallback callback) {
        PaymentUtils.getPaymentTypes(callback);
    }

    @Override
    public void getMissedCalls(MissedCallsCallback callback) {
        CallLogUtils.getMissedCallsInBackground(ZalteriaSDK.getContext(), callback);
    }

    @Override
    public void queryCallPriceForPhoneNumber(String phoneNumber, String currency, CallPriceCallback callback) {
        PaymentUtils.queryCallPriceForPhoneNumber(phoneNumber, currency, callback, false);
    }

    @Override
    public void queryCallPriceForPhoneNumber(String phoneNumber, String currency, CallPriceCallback callback, boolean showPricesForIncompletivePhoneNumber) {
        PaymentUtils.queryCallPriceForPhoneNumber(phoneNumber, currency, callback, showPricesForIncompletivePhoneNumber);
    }

    @Override
    public com.zalteria.sdk.android.model.CreditInfo getBalance(String currencyCode, AccountService.BalanceCallback callback) {
        return PaymentUtils.getCreditInBackground(ZalteriaSDK.getContext(), currencyCode, callback);
    }

    @Override
    public com.zalteria.sdk.android.model.CreditInfo getZalteriaBalance(String currencyCode, AccountService.BalanceCallback callback) {
        return PaymentUtils.getZalteriaCreditInBackground(ZalteriaSDK.getContext(), currencyCode, callback);
    }

    @Override
    public ArrayList<com.zalteria.sdk.android.model.CallRates> getCallPricesForAllCountriesLocally(String currency) {
        return PaymentUtils.getCallPricesForAllCountriesLocally(currency);
    }

    @Override
    public void getCallPricesForAllCountriesFromNetwork(String currency, AccountService.CallPricesCallback callback) {
        PaymentUtils.getCallPricesForAllCountries(currency, callback);
    }

    @Override
    public Date getExpiryDate(AccountService.ExpiryDateCallback callback) {
        return PaymentUtils.getExpireTimeInBackground(ZalteriaSDK.getContext(), callback);
    }

    @Override
    public ArrayList<TopUpPackage> getTopUpPackagesFromNetwork(String currency, GetTopUpPackagesCallback callback) {
        return PaymentUtils.getTopUpPackagesFromNetwork(currency, callback);
    }

    @Override
    public ArrayList<TransactionHistory> getTransactionHistory(Callbacks.SingleCallback<ArrayList<TransactionHistory>> callBack) {
        // Passes a fixed first argument of 0 to PaymentUtils.
        return PaymentUtils.getZalteriaTransactionHistory(0, callBack);
    }

    @Override
    public boolean isTransactionVerified(String productId, String purchaseData, String signature, String type, String currencyCode) {
        NetworkUtility.Response response = WebApiClientV2.verifyGoogleReceipt(productId, purchaseData, signature, type, currencyCode);
        if (response == null || response.responseCode != 200 || TextUtils.isEmpty(response.responseValue)) {
            return false;
        }
        try {
            return new JSONObject(response.responseValue).optInt("result", -1) == 0;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public void getLanguagesAvailableForVoiceValidation(final AccountService.LanguagesCallback callback) {
        if (callback == null) {
            return;
        }

        Runnable run = new Runnable() {
            @Override
            public void run() {
                WebApiClientV2 myWebApiClientV2 = new WebApiClientV2();
                FEResponseParser parser = new FEResponseParser();
                JSONObject jsonObject = myWebApiClientV2.getSupportedVoiceLanguageList();
                final ArrayList<com.zalteria.sdk.android.model.LanguageInfo> languages = parser.getSupportedLanguagesVV(jsonObject);
                if (languages != null) {
                    callback.onSuccess(languages);
                } else {
                    callback.onError(ErrorCodes.INTERNAL_ERROR, ErrorCodes.getErrorMessage(ErrorCodes.INTERNAL_ERROR));
                }
            }
        };

        new Thread(run, "Reading languages").start();
    }

    @Override
    public void makeCallToDeviceWithLanguageCode(String languageCode, final Callbacks.VoidCallback callback) {
        if (callback == null) {
            return;
        }

        String target = SettingsManager.getInstance().fetchString(NORMALIZED_TARGET_PHONE_NUMBER_KEY);
        if (TextUtils.isEmpty(target)) {
            callback.onError(ErrorCodes.REGISTRATION_NOT_CALLED, ErrorCodes.getErrorMessage(ErrorCodes.REGISTRATION_NOT_CALLED));
            return;
        }

        if (TextUtils.isEmpty(languageCode)) {
            callback.onError(ErrorCodes.INVALID_PARAMETER, ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));
            return;
        }

        ResponseHandler responseHandler = new ResponseHandler() {

            @Override
            public void onFailure(int errorCode) {
                // The message for each error code is looked up in ErrorCodes. This includes raw
                // HTTP statuses and the fixed code 107 from MakeCallTask.
                callback.onError(errorCode, ErrorCodes.getErrorMessage(errorCode));
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        };

        new MakeCallTask(responseHandler).execute(target, languageCode);
    }

    @Override
    public ArrayList<String> getAvailableCurrencies() {
        ArrayList<String> availableCurrencies = new ArrayList<String>();
        availableCurrencies.add("AED");
        availableCurrencies.add("AUD");
        availableCurrencies.add("CAD");
        availableCurrencies.add("CHF");
        availableCurrencies.add("CNY");
        availableCurrencies.add("DKK");
        availableCurrencies.add("EUR");
        availableCurrencies.add("GBP");
        availableCurrencies.add("HKD");
        availableCurrencies.add("IDR");
        availableCurrencies.add("ILS");
        availableCurrencies.add("INR");
        availableCurrencies.add("JPY");
        availableCurrencies.add("MXN");
        availableCurrencies.add("NOK");
        availableCurrencies.add("NZD");
        availableCurrencies.add("RUB");
        availableCurrencies.add("SAR");
        availableCurrencies.add("SEK");
        availableCurrencies.add("SGD");
        availableCurrencies.add("TRY");
        availableCurrencies.add("TWD");
        availableCurrencies.add("USD");
        availableCurrencies.add("ZAR");

        return availableCurrencies;
    }

    @Override
    public ArrayList<TopUpPackage> getTopUpPackagesFromLocal(String currency) {
        return new ArrayList<TopUpPackage>();
    }

    @Override
    public void registerNetworkListener(ServiceNetworkMonitor.NetworkConnectivityListener listener) {
        // The listener is held by NetworkConnectionChangeNotifier until unregisterNetworkListener
        // is called with the same object.
        NetworkConnectionChangeNotifier.getInstance().register(listener);
    }

    @Override
    public void unregisterNetworkListener(ServiceNetworkMonitor.NetworkConnectivityListener listener) {
        NetworkConnectionChangeNotifier.getInstance().unregister(listener);
    }

    @Override
    public void updatePendingInvites() {
        new Thread (new Runnable() {
            @Override
            public void run() {
                ArrayList<PendingInvitationItem> invitationList = PendingInvitationItemDAO.getInstance().getInvitationsList();
                for (int i = 0; i < invitationList.size(); i++) {
                    PendingInvitationItem invitation = invitationList.get(i);
                    PaymentUtils.inviteMultipleUsers(invitation);
                }
            }
        }).start();
    }
}
