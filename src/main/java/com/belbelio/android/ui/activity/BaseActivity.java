package com.belbelio.android.ui.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.CallManager;
import com.belbelio.android.NotificationHelper;
import com.belbelio.android.model.NotificationData;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.LocalLog;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.TypefaceCache;
import com.wantok.vtl.R;

/**
 * Base for the app's activities. It applies the current theme before super.onCreate, listens for
 * theme broadcasts from creation to destruction, and reopens the call screen on resume while a
 * call is pending.
 */
public abstract class BaseActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final boolean DBG = false;
    private static final String TAG = BaseActivity.class.getSimpleName();

    public static final String FRAGMENT_TAG = "FRAGMENT_TAG";

    protected static String[] PERMISSIONS_CONTACT = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS};

    protected final static int REQUEST_CAMERA = 0;
    protected final static int REQUEST_CONTACTS = 1;

    private int mCurrentTheme = -1;
    protected boolean needToUpdateActionBar = true;

    private boolean mIsOverlayTheme = false;

    protected boolean mIsTablet = false;
    protected boolean mIsDualPane = false;

    /**
     * Allows vector drawables to be loaded from resources.
     */
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Every onCreate variant calls this exactly once, which matches the single unregister in
     * onDestroy.
     */
    private void initOnCreate() {
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mThemeChangeListener,
                new IntentFilter("zalteria_theme_intent"));
    }

    public boolean isDualPane()
    {
        return mIsDualPane;
    }

    public boolean isTablet()
    {
        return mIsTablet;
    }

    /**
     * -1 means no theme broadcast has been received since this activity was created.
     */
    public boolean isThemUpdated()
    {
        return mCurrentTheme != -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme must precede super.onCreate so the theme applies to the views inflated
        // afterwards.
        setTheme(ThemeManager.getCurrentThemeStyle());
        mIsOverlayTheme = false;
        super.onCreate(savedInstanceState);
        initOnCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mThemeChangeListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        NotificationData call = CallManager.getInstance().getCurrentCall();
        if(null != call){
            // The call screen is relaunched only for an undismissed sticky call that has a
            // payload. CallInScreenActivity marks the call dismissed in its onCreate, so later
            // resumes do not launch it again.
            if(!CallManager.getInstance().isDismissed()
                && call.sticky && null != call.payload) {
                String contactNumber = call.title;
                String contactName = VykeUtils.getContactDisplayNameForNumber(contactNumber, this);
                Bundle bundle = InCallFragment.getIncomingCallBundle(contactNumber, contactName,
                        call.payload.getProfileNumber(), call.dismissible);
                Intent intent = new Intent(this, CallInScreenActivity.class);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // SINGLE_TOP reuses the call screen when it is already on top instead of stacking
                // a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                NotificationHelper.getInstance().cancelIncomingCallNotification();
            } else {
                LocalLog.verbose(TAG,"call screen is alread launched");
            }
        } else{
            LocalLog.verbose(TAG,"Call is null");
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private BroadcastReceiver mThemeChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a theme id are ignored.
            if (intent == null || !intent.hasExtra("zalteria_theme_id")) {
                return;
            }

            mCurrentTheme = intent.getIntExtra("zalteria_theme_id", -1);
            if (mIsOverlayTheme) {
                setTheme(ThemeManager.getThemeOverlayForColor(mCurrentTheme));
            } else {
                setTheme(ThemeManager.getThemeStyleForColor(mCurrentTheme));
            }

            Drawable actionBarDrawable = getResources().getDrawable(R.drawable.zalteria_action_bar_bg);
            if (needToUpdateActionBar && actionBarDrawable != null) {
                getSupportActionBar().setBackgroundDrawable(actionBarDrawable);
            }

        }
    };

    /**
     * Before any theme broadcast, overlay-themed activities keep their own action bar background.
     */
    public void setBaseActionBar() {
        needToUpdateActionBar = true;
        if (isThemUpdated()){
            Drawable actionBarDrawable = getResources().getDrawable(R.drawable.zalteria_action_bar_bg);
            if (actionBarDrawable != null){
                getSupportActionBar().setBackgroundDrawable(actionBarDrawable);
            }
        }

        else if (!mIsOverlayTheme) {
            Drawable actionBarDrawable = getResources().getDrawable(R.drawable.zalteria_action_bar_bg);
            getSupportActionBar().setBackgroundDrawable(actionBarDrawable);
        }
    }

    public void setCustomTitle(String customTitle) {
        setCustomTitle(customTitle, false);
    }

    public void updateBackArrowColor(){
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(VykeUtils.getColorById(R.color.menu_icon_color), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    public void setCustomTitle(String customTitle, boolean allCapsTextEnabledinAppConfig) {
        if (getSupportActionBar() == null) {
            return;
        }

        // Upper-casing needs four things: resources are available, title_caps is set, the title is
        // non-empty, and the caller passed true.
        if (VykeUtils.getResources() != null && VykeUtils.getResources().getBoolean(R.bool.title_caps) && !TextUtils.isEmpty(customTitle) && allCapsTextEnabledinAppConfig) {
            customTitle = customTitle.toUpperCase();
        }

        if (customTitle != null) {
            // On API 16 LG devices the title is set as plain text, without the typeface span.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && VykeUtils.isManufacturer("LG")) {
                getSupportActionBar().setTitle(customTitle);
            } else {
                SpannableString spannableTitle = new SpannableString(customTitle);
                spannableTitle.setSpan(new ActionBarTypefaceSpan(), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                getSupportActionBar().setTitle(spannableTitle);
            }
        }
    }

    /**
     * Applies the italic typeface in both draw and measure, so the measured width matches the
     * drawn text.
     */
    public class ActionBarTypefaceSpan extends MetricAffectingSpan {
        /**
         * Update the text paint object
         */
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(TypefaceCache.getItalicTypeface());
            tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            p.setTypeface(TypefaceCache.getItalicTypeface());
            p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    /**
     * Takes a color resource id. The icon is only set when an action bar exists.
     */
    public void updateBackArrowColor(@ColorRes int colorToSet){
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(ContextCompat.getColor(this, colorToSet), PorterDuff.Mode.SRC_ATOP);
        if( getSupportActionBar() != null){
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
    }



    /**
     * When isOverlay is true, the theme argument is ignored. Recording the overlay choice makes
     * later theme broadcasts pick the overlay variant.
     */
    public void onCreate(Bundle savedInstanceState, int theme, boolean isOverlay) {
        if (isOverlay) {
            setTheme(ThemeManager.getCurrentThemeOverlay());
            mIsOverlayTheme = true;
        } else {
            mIsOverlayTheme = false;
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        initOnCreate();
    }
}
