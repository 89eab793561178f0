package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belbelio.android.CallManager;
import com.belbelio.android.NotificationHelper;
import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.ui.fragments.FreeCallFailDialogFragment;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.belbelio.android.ui.fragments.InviteFriendsDialogFragment;
import com.belbelio.android.ui.fragments.UserBusyDialogFragment;
import com.belbelio.android.util.ScreenWakeLock;
import com.wantok.vtl.R;

/**
 * Full-screen call activity. It shows over the lock screen and holds a wake lock from creation
 * until it is destroyed.
 */
public class CallInScreenActivity extends BaseActivity implements
        InCallFragment.OnCallFailedStatus, FreeCallFailDialogFragment.ZalteriaDialogCancelListener,
        UserBusyDialogFragment.ZalteriaBusyDialogCancelListener, InviteFriendsDialogFragment.ZalteriaInviteFriendDialogCancelListener {
    public static final String INTENT_ARG_IS_FROM_CALL = "is_from_call";
    private static final String TAG = CallInScreenActivity.class.getSimpleName();
    private static final boolean DBG = false;
    private boolean isFreeDialogShown = false;
    private boolean isBusyDialogShown = false;
    private ScreenWakeLock mWakeLockHelper;

    /**
     * Releases the wake lock held since onCreate, then acquires a screen wake lock with the
     * argument 3 * 1000 = 3000.
     */
    private void stopProximity() {
        mWakeLockHelper.releaseWakeLock();
        mWakeLockHelper.acquireScreenWakeLock(3 * 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);

        // These flags let the call screen appear over the keyguard, turn the display on and keep
        // it on.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_call_in_screen);
        // Marking the call dismissed stops BaseActivity.onResume from launching this screen again.
        CallManager.getInstance().markDismissed();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // When launched from the answer action of the notification, the call is answered
        // immediately and the incoming-call notification is removed.
        if (savedInstanceState == null) {
            if (this.getIntent().getBooleanExtra("isFromAnswerNotification", false)) {
                CallManager.getInstance().answerCall();
                NotificationHelper.getInstance().cancelIncomingCallNotification();
            }
            Fragment inCallFragment = new InCallFragment();
            inCallFragment.setArguments(getIntent().getExtras());
            // The fragment is added under FRAGMENT_TAG so that permission results can find it later.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, inCallFragment, FRAGMENT_TAG).commit();
        }
        mWakeLockHelper = new ScreenWakeLock(this);
        mWakeLockHelper.acquireWakeLock();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Same handover as stopProximity, run when the activity is destroyed.
        mWakeLockHelper.releaseWakeLock();
        mWakeLockHelper.acquireScreenWakeLock(3 * 1000);
    }

    @Override
    public void onBackPressed() {
        // No-op: the call screen is not closed with the back button.
    }

    @Override
    public void onFinishDialog() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to the tagged fragment only if it is a BaseFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (null != fragment && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // FLAG_SHOW_WHEN_LOCKED is added again on every start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void showFreeCalledFailed(String number, String contactName) {

        // Only one failure dialog opens per activity instance; the flag is never cleared in this
        // class.
        if (isFreeDialogShown || isBusyDialogShown) {
            return;
        }

        isFreeDialogShown = true;
        stopProximity();

        Intent intent = new Intent(this, FreeCallFailDialogActivity.class);
        intent.putExtras(FreeCallFailDialogFragment.getBundle(number, contactName));
        startActivity(intent);
    }
}
