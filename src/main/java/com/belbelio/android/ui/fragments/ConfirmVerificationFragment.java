/*
 * Runs the verification-code step of registration: the user types the code, or it arrives by local
 * broadcast from SMSReceiver, and it is sent to the account manager, whose callback sets the
 * activity result and finishes on success. A background thread counts down once a second and posts
 * the shared runnable, which updates the timer label and enables the voice-validation button when
 * the count runs out. The voice button requests a call to the device, and a language-picker dialog
 * path can request the same call in a chosen language. SDK callbacks hop to the UI thread, and the
 * mActivity null check makes late callbacks do nothing after onDestroy.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.receiver.SMSReceiver;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.ErrorMessages;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.AccountService;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.model.LanguageInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class ConfirmVerificationFragment extends BaseFragment {
    public static final String USERNAME = "username";
    public static final String ISO_CODE = "isoCode";

    /**
     * Static, so the countdown thread, the keyboard delay and onCreateView all post to one
     * main-thread queue.
     */
    private static Handler myHandler = new Handler();

    private String mobileNumber;

    private EditText mEtVerificationCode;
    private ZalteriaButton mVoiceValidationButton;

    private ArrayList<LanguageInfo> mSupportedLanguages = new ArrayList<LanguageInfo>();

    private String countryCode;
    private Button languageDialogPositiveBtn;
    private LanguageInfo mSelectedLanguage;
    private ZalteriaTextView mTimerTv;
    private boolean mTimerStarted;
    /**
     * Decremented before each post, so the first label shows 30 and the timeout text appears about
     * 31 seconds after attach.
     */
    private int timerCount = 31;
    /**
     * Runs on the main thread and reads timerCount when it runs, not when it was posted; it
     * returns early until onCreateView has found both views.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mTimerTv == null || null == mVoiceValidationButton) {
                return;
            }
            // Example: count 5 shows the count-down label with 5; at 0, and again at the final -1
            // tick, it shows the timeout text and enables the voice button.
            if (timerCount > 0) {
                mTimerTv.setText(StringUtils.formatIntResource(
                        R.string.SMSCODE_timer_count_down_label, timerCount));

            } else {
                mTimerTv.setText(VykeUtils
                        .getString(R.string.SMSCODE_timer_count_down_timeout));
                mVoiceValidationButton.setEnabled(true);
            }
        }
    };

  
    @Override
    public void onAttach(Activity mActivity) {
        super.onAttach(mActivity);
        // Started here rather than with the view, so the countdown runs even while no view exists.
        // The instance is retained, so the timer is started once and keeps running across reattach.
        if (!mTimerStarted) {
            mTimerStarted = true;
            startTimerTask();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps mTimerStarted, timerCount and the running thread when the
        // activity is recreated.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            mobileNumber = args.getString(USERNAME);
            countryCode = args.getString(ISO_CODE);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       
        // Inflated without a parent, so root layout params from the XML are not applied.
        View rootView = inflater.inflate(R.layout.registration_verification_code_screen, null);

        mVoiceValidationButton = (ZalteriaButton) rootView.findViewById(R.id.btnVoiceValidation);
        ButtonDrawable buttonDrawable = new ButtonDrawable(mActivity, mActivity.getResources()
                .getColor(R.color.color_button_color));
        VykeUtils.setBackgroundCompat(mVoiceValidationButton, buttonDrawable.getFlatStateDrawable());

        mEtVerificationCode = (EditText) rootView.findViewById(R.id.etVerificationCode);
        // The watcher sends the code on its own once six characters are entered, so typing,
        // pasting or the SMS broadcast can each submit it.
        mEtVerificationCode.addTextChangedListener(VerificationCodeTextWatcher);
        // Delayed half a second so the field is laid out and can take focus before the soft
        // keyboard is asked for.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (null == mEtVerificationCode && null == activity) {
                    return;
                }
                try {
                    InputMethodManager lManager = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (null != lManager) {
                        lManager.showSoftInput(mEtVerificationCode, InputMethodManager.SHOW_IMPLICIT);
                    }
                } catch (NullPointerException e) {
                    
                }

            }
        }, 500);

        mEtVerificationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only Done and Send submit; returning false for other actions leaves the default
                // editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND) {
                    VykeUtils.hideKeyboard(mActivity, mEtVerificationCode);
                    sendVerificationCode();
                    return true;
                }

                return false;
            }
        });

        mTimerTv = (ZalteriaTextView) rootView.findViewById(R.id.tvtime);

        mVoiceValidationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickVoiceValidation();
            }
        });
        // Shows the current countdown state on the new view without waiting for the next tick.
        myHandler.post(runnable);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /** The code SMSReceiver reads from the verification SMS fills the field. */
    private final BroadcastReceiver mVerificationCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mEtVerificationCode != null) {
                mEtVerificationCode.setText(intent.getStringExtra(SMSReceiver.EXTRA_VERIFICATION_CODE));
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so SMS codes fill the field only while this
        // fragment is resumed.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mVerificationCodeReceiver,
                new IntentFilter(SMSReceiver.ACTION_VERIFICATION));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mVerificationCodeReceiver);
    }

    /**
     * Always asks for the call in English and reports through RegistartionCallback, which shows
     * either the success text or the mapped error.
     */
    private void onClickVoiceValidation() {
        if (mActivity == null) {
            return;
        }
        ProgressDialogHelper.showProgress(mActivity);
        ZalteriaSDK.getAccountManager().makeCallToDeviceWithLanguageCode("en", new RegistartionCallback());
    }

    /**
     * The picked language's code goes to the same SDK call as the voice button, with a
     * voice-validation callback that only shows a message.
     */
    private void onSelectLanguage(LanguageInfo lInfo) {
        ProgressDialogHelper.showProgress(mActivity);
        String isoCode = lInfo.getLanguageCode();
        Callbacks.VoidCallback lcallback = new GettingCommonCallBack(GettingCommonCallBack.ACTION_VOICE_VALIDATION);
        ZalteriaSDK.getAccountManager().makeCallToDeviceWithLanguageCode(isoCode, lcallback);

    }

    /**
     * Delivers the languages list for the picker; both paths dismiss the progress dialog on the UI
     * thread.
     */
    private class GettingSupportLanaguage implements AccountService.LanguagesCallback {

        @Override
        public void onError(final int code, final String message) {
            ConfirmVerificationFragment.this.showErrorMessage(ErrorMessages.messageForCode(code));
        }

        @Override
        public void onSuccess(final ArrayList<LanguageInfo> languages) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogHelper.dismissProgress();
                    populateSupportedLanaguage(languages);
                }
            });
        }
    }

    /**
     * Builds a single-choice dialog whose item positions match the positions in languages, so a
     * tapped index picks the LanguageInfo directly.
     */
    private void populateSupportedLanaguage(ArrayList<LanguageInfo> languages) {
        // A null or empty list shows an error dialog and no picker.
        if (languages == null || languages.size() <= 0) {
            if (mActivity != null) {
                DialogUtils.createStringMessageDialog(mActivity,
                        VykeUtils
                                .getString(R.string.ERROR_voice_validation_no_languages));
            }

            return;
        }

        // Reset so a choice from an earlier dialog cannot be confirmed in this one.
        mSelectedLanguage = null;
        final ArrayList<String> arrayList = new ArrayList<String>(languages.size());

        Iterator<LanguageInfo> iter = languages.iterator();
        while (iter.hasNext()) {
            LanguageInfo language = iter.next();
            arrayList.add(language.getLanguageName());
        }

        CharSequence[] cs = arrayList.toArray(new String[arrayList.size()]);

        String msg = VykeUtils.getString(R.string.reg_validation_select_language_message);
        DialogInterface.OnClickListener idListener = new VVDialogClickListener(
                VVDialogClickListener.ACTION_ITEM_SELECT, languages);
        DialogInterface.OnClickListener okClickListener = new VVDialogClickListener(
                VVDialogClickListener.ACTION_OK_BUTTON, languages);

        // Not cancelable, so it is closed only through OK or Cancel; -1 starts with no item
        // checked.
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                .setTitle(msg).setCancelable(false).setSingleChoiceItems(cs, -1, idListener)
                .setPositiveButton(R.string.COMMON_ok, okClickListener).setNegativeButton(
                        R.string.COMMON_cancel, null).create();

        alertDialog.show();

        // The button exists only after show(), so this runs last; OK stays disabled until an item
        // is tapped.
        languageDialogPositiveBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        languageDialogPositiveBtn.setEnabled(false);
    }

    private void sendVerificationCode() {
        // Reads the untrimmed text, while the watcher checks the trimmed length.
        String code = mEtVerificationCode.getText().toString();
        if (TextUtils.isEmpty(code)) {
            String mErrorMessage = VykeUtils
                    .getString(R.string.ERROR_no_validation_code_provided);
            DialogUtils.createStringMessageDialog(mActivity, mErrorMessage);
        } else {
            ProgressDialogHelper.showProgress(mActivity);
            GettingCommonCallBack registrationCallback = new GettingCommonCallBack(GettingCommonCallBack.ACTION_REGISTRATION);
            // The registration callback either finishes the activity with RESULT_OK or reports the
            // error.
            ZalteriaSDK.getAccountManager().validateRegistration(code, registrationCallback);

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes the countdown loop stop at its next check, after the current sleep.
        timerCount = -1;
        // Cleared so that SDK callbacks arriving after destruction return before touching the UI.
        mActivity = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the account manager's pre-validation state whenever the fragment leaves its
        // activity.
        InnerAPI.getAccountManager().clearPreValidation();
    }

    /**
     * Safe to call from any thread: the dismiss and dialog are posted to the UI thread.
     */
    private void showErrorMessage(final String message) {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialogHelper.dismissProgress();
                DialogUtils.createStringMessageDialog(mActivity, message);
            }
        });
    }

    /**
     * One callback class serves both the registration and voice-validation requests, chosen by
     * mAction.
     */
    private class GettingCommonCallBack implements Callbacks.VoidCallback {

        public static final int ACTION_VOICE_VALIDATION = 1;
        public static final int ACTION_REGISTRATION = 0;
        private int mAction;

        public GettingCommonCallBack(int action) {
            mAction = action;
        }

        @Override
        public void onError(int code, final String message) {
            if (mActivity == null) {
                return;
            }
            if (mAction == ACTION_REGISTRATION) {
                // Marks the activity result as cancelled but does not finish, so the user can
                // enter the code again.
                mActivity.setResult(Activity.RESULT_CANCELED);
            }
            showErrorMessage(ErrorMessages.messageForCode(code));
        }

        @Override
        public void onSuccess() {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mAction == ACTION_VOICE_VALIDATION) {
                        ProgressDialogHelper.dismissProgress();
                        DialogUtils.createStringMessageDialog(mActivity,
                                VykeUtils
                                        .getString(R.string.SMSCODE_voice_validation_api_successful));

                    } else if (mAction == ACTION_REGISTRATION) {
                        ProgressDialogHelper.dismissProgress();

                        // Both contact groups are ensured before the activity reports success and
                        // closes.
                        VykeUtils
                                .ensureContactGroup("COM.VOCA.ANDROID.COLLEAGUESGROUP_PRIVATE");
                        VykeUtils
                                .ensureContactGroup("COM.VOCA.ANDROID.FAMILY_GROUP_PRIVATE");

                        mActivity.setResult(Activity.RESULT_OK);
                        mActivity.finish();
                    }
                }
            });
        }
    }

    /**
     * Callback for the voice-call request from the voice button; unlike GettingCommonCallBack it
     * never changes the activity result.
     */
    private class RegistartionCallback implements Callbacks.VoidCallback {

        @Override
        public void onError(final int code, final String message) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    String mErrorMessage = ErrorMessages.messageForCode(code);

                    ProgressDialogHelper.dismissProgress();
                    DialogUtils.createStringMessageDialog(mActivity,
                            mErrorMessage);
                }
            });
        }

        @Override
        public void onSuccess() {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ProgressDialogHelper.dismissProgress();
                    DialogUtils.createStringMessageDialog(mActivity,
                            VykeUtils
                                    .getString(R.string.SMSCODE_voice_validation_api_successful));
                }
            });

        }
    }

    private TextWatcher VerificationCodeTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String enteredVericode = mEtVerificationCode.getText().toString()
                    .trim();
            // Example: after the sixth digit of 123456, trimmed length is 6 and the code is sent;
            // a seventh character does not send again.
            if (enteredVericode.length() == 6) {
                sendVerificationCode();
            }

        }
    };

    /**
     * Each loop step decrements, posts the label update and sleeps one second; the loop ends once
     * the count is below zero, through the final tick or onDestroy.
     */
    private void startTimerTask() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (timerCount >= 0) {
                    timerCount--;
                    if (myHandler == null) {
                        break;
                    }
                    myHandler.post(runnable);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    /**
     * One listener class serves both the list items and the OK button, with mAction telling which.
     */
    private class VVDialogClickListener implements DialogInterface.OnClickListener {
        public static final int ACTION_ITEM_SELECT = 0;
        public static final int ACTION_OK_BUTTON = 1;

        public int mAction;

        private ArrayList<LanguageInfo> mLanguages;

        public VVDialogClickListener(int action,
                                     ArrayList<LanguageInfo> languages) {
            mAction = action;
            mLanguages = languages;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int id) {
            switch (mAction) {
                case ACTION_ITEM_SELECT:

                    // Ignores indexes outside the list, which also covers the -1 of no selection.
                    if (mLanguages == null || id < 0 || id >= mLanguages.size()) {
                        return;
                    }

                    if (languageDialogPositiveBtn != null) {
                        languageDialogPositiveBtn.setEnabled(true);

                    }

                    // Example: tapping the second of three names stores languages.get(1) and
                    // enables OK.
                    mSelectedLanguage = mLanguages.get(id);
                    break;
                case ACTION_OK_BUTTON:
                    // OK does nothing while no language is selected.
                    if (mSelectedLanguage != null) {
                        onSelectLanguage(mSelectedLanguage);

                    }
                    break;
            }

        }
    }
}
