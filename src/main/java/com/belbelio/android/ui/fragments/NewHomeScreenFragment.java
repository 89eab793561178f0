/*
 * Builds and drives a home dashboard: a circle of six menu shortcuts around the active profile's
 * picture, a horizontal strip of the other profiles, and a credit banner that fades between the
 * main balance and purchased bundles. onCreateView derives every size from the display width, or
 * from the shorter side on tablets, and wires click listeners that open menu screens by numeric
 * id. onResume/onPause and onStart/onStop register and unregister the broadcast receiver, the
 * chat-list callback and the profile listeners in pairs. Those callbacks lead into
 * updateProfileList, which rebuilds the strip, swaps the chat/voicemail/settings slots and
 * schedules a badge refresh. Tapping a strip profile animates a snapshot of it onto the center
 * picture, and only then makes it the current profile. Three handlers carry the delayed work
 * (walk-through, credit rotation, badges), and onPause clears all three.
 */
package com.belbelio.android.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belbelio.android.app.AppState;
import com.belbelio.android.contract.UserCreditListener;
import com.belbelio.android.ui.activity.GeneralVideoWebViewActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.PurchaseProfileActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.adapter.ProfileItemAdapter;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.LocalLog;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.AppConstants;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.widget.CircleLayout;
import com.belbelio.android.widget.TriangleDrawable;
import com.belbelio.android.widget.TypingProgressBar;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaDashboardProfileShadow;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.BadgeView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ProfileManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.IMManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.ShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseView;

/**
 * Serves as the strip adapter's click target for selecting and adding profiles, and is declared as
 * a credit listener.
 */
public class NewHomeScreenFragment extends BaseFragment implements ProfileItemAdapter.ProfileItemClickListener,
        UserCreditListener {
    private static final String TAG = NewHomeScreenFragment.class.getSimpleName();
    private static final boolean DBG=false;
    private RelativeLayout mCenterItems;

    private RelativeLayout mCreditBannerView;
    private RelativeLayout mCreditView;
    private ZalteriaTextView mCreditAmountTv;
    private ZalteriaTextView mCreditMessage;
    private ZalteriaButton mCreditAddBtn;
    private LinearLayout mInviteBanner;
    private ImageView mArrowImage;
    private TypingProgressBar mAvailableAmtProgress;

    private LinearLayout mRecycleViewLayouts;
    private RecyclerView.LayoutManager mLayoutManager;
    private ImageView mProfileIconTriangle;
    private TriangleDrawable mTriangleDrawable;
    private ZalteriaDashboardProfileShadow mCenterShadow;

    private ZalteriaTextView mDashBoardProfileName;
    private ZalteriaTextView mDashBoardProfileNumber;
    private LinearLayout mCircleLayoutParent;
    private ZalteriaTextView mTopTextView;
    private ImageView mAvailabiltyStatusImg;
    /**
     * Overlay image that carries the bitmap snapshot of a tapped profile during the move-to-center
     * animation; it is hidden again and its bitmap cleared when the animation ends.
     */
    private ImageView mHiddenView;


    private ZalteriaRoundImageView mCenterActionButton;

    /**
     * Base length for nearly every size in onCreateView: the display width in pixels on phones,
     * replaced by min(width, height) on tablets partway through onCreateView.
     */
    private int mScreenWidth;

    private ImageView mChatImageView;
    private ImageView mSettingImageView;

    private TextView mChatNameTv;
    private TextView mSettingNameTv;

    /**
     * Runs the delayed walk-through. Like the other two handlers it uses the no-argument
     * constructor, so it posts to the looper of the thread that constructs the fragment.
     */
    private Handler mHandler = new Handler();
    /**
     * Carries the credit banner rotation; only CreditRunnable is posted here, and only by
     * updateCredit and the fade animation's end callback.
     */
    private Handler mCreditHandler = new Handler();
    /**
     * Carries the badge refresh that updateProfileList posts after each rebuild.
     */
    private Handler updateBadgeHandler = new Handler();
    /**
     * Rotation index: -1 selects the main balance on the next CreditRunnable run, and 0 to size-1
     * selects that bundle. updateCredit sets it to 0 after showing the balance itself.
     */
    private int mCurrencyAnimationCount = -1;
    /**
     * True only between onResume and onPause. The fade animation reschedules the credit rotation
     * only while it is set, so the chain stops once the screen is paused.
     */
    private boolean mIsVisisble = false;
    private boolean mIsBottomViewHidden = false;

    private RecyclerView mRecyclerView;
    private ProfileItemAdapter mAdapter;
    private static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    /**
     * Captured in onAttach and used by getCircleHomeItem, so onCreateView relies on onAttach
     * having run first, which the fragment lifecycle ensures.
     */
    private LayoutInflater mInflater;

    /**
     * Badge overlays for the SMS item, the settings slot, the chat slot and the recents item.
     * Which count lands on the chat and settings badges depends on the SIM and voicemail
     * configuration; see updateBadge.
     */
    private BadgeView mSmsBadgeView;
    private BadgeView mSettingBadgeView;
    private BadgeView mChatBadgeView;
    private BadgeView mRecentCallBadgeView;

    /**
     * Non-null only between onResume and onPause. onPause unregisters it and clears it, so each
     * resume registers a fresh instance.
     */
    private OnChatListChangeListener mOnChatListChangeListener;

    /**
     * mVoiceMail and mSetting are the two circle slots whose icon, label and click target
     * updateProfileList reassigns. The first shows voicemail or chat, the second settings or chat.
     */
    private View mVoiceMail;
    private View mSetting;

    /**
     * Also holds a tapped strip profile during the move animation, before it is pushed to the
     * profile manager.
     */
    private Profile mCurrentProfile;// this keeps track if the user clicks on profile pic


    /**
     * Loads profile pictures for the center button and, through the adapter, for the strip.
     */
    private ImageFetcher mImageCacher;
    /**
     * Both listeners are created lazily in onStart and nulled in onStop after being unregistered,
     * so every start registers a fresh pair.
     */
    private ProfileAttachmentListener mListener;
    private ProfileUpdateListener mProfileUpdateListener;

    /**
     * Posted 300 ms after each profile-list rebuild; refreshes the badge counts for
     * mCurrentProfile.
     */
    private Runnable UpdateBadgeRunnable=new Runnable() {
        @Override
        public void run() {
            updateBadge();
        }
    };
    // Cycles the credit banner between the main balance and each purchased bundle.
    private Runnable CreditRunnable = new Runnable() {

        @Override
        public void run() {

            // The shared balance snapshot is read again on every run, so a refreshed balance or
            // bundle list shows on the next step.
            BalanceInfo balance = AppState.getInstance().balanceInfo;
            ArrayList<CreditBundle> bundleList = balance.getBundleList();

            Log.d(TAG, "run: "+bundleList.size());
            // Index -1 shows the main balance without a flag. It also toggles the low-credit
            // message, which is visible at 0.5 or below (0.50 shows it, 0.51 hides it); the
            // message only exists once updateCredit has looked it up.
            if (mCurrencyAnimationCount == -1) {
                if(mCreditMessage!=null) {
                    mCreditMessage.setVisibility(balance.getBalanceValue() <= 0.5 ? View.VISIBLE : View.GONE);
                }
                showAmountWithAnimation(0, balance.getFormattedBalance(), mCurrencyAnimationCount);
            } else if (bundleList.size() > 0) {
                if(mCreditMessage!=null) {
                    mCreditMessage.setVisibility(View.GONE);
                }
                CreditBundle bundle = bundleList.get(mCurrencyAnimationCount);
                if(bundle!=null){
                    ArrayList<String> areas = bundle.getAreas();
                    int resourceId = 0;
                    if(areas == null || areas.size() == 0) {
                        resourceId =  R.drawable.unknown;
                    } else {
                        String code = areas.get(0).toLowerCase();
                        resourceId = VykeUtils.getCountryFlagResId(code);
                    }
                    if (bundle.getMinutes() > 0) {
                        showAmountWithAnimation(resourceId, " " + bundle.getMinutes() + " mins", mCurrencyAnimationCount);
                    } else if (bundle.getSms() > 0) {
                        showAmountWithAnimation(resourceId, " " + bundle.getSms() + " SMS", mCurrencyAnimationCount);
                    } else if (!TextUtils.isEmpty(bundle.getData())) {
                        showAmountWithAnimation(resourceId,  " " + bundle.getData(), mCurrencyAnimationCount);
                    }
                }
            }

            // Advances the index and wraps from the last bundle back to -1. With two bundles the
            // runs go -1, 0, 1, then -1; with an empty list and index -1 the index stays -1. The
            // next run is posted only from the fade's end callback, so a step that starts no
            // animation also schedules no further step.
            if (mCurrencyAnimationCount == bundleList.size() - 1) {
                mCurrencyAnimationCount =-1;
            } else {
                mCurrencyAnimationCount ++;
            }
        }
    };

    /**
     * Registered in onResume for three actions. The invite-rewards and campaign actions are
     * filtered out here, so of the registered actions only ACTION_UPDATE_CREDIT_INFO reaches
     * updateCredit.
     */
    private BroadcastReceiver mZalteriaCreditBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!intent.getAction().equals(AppConstants.ACTION_INVITE_PENDING_REWARDS) && !intent.getAction().equals(AppConstants.ACTION_CAMPAIGN_UPDATE)) {
                updateCredit();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInflater = LayoutInflater.from(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps fields such as mCurrentProfile and the handlers across
        // configuration changes, while onCreateView still rebuilds every view reference.
        setRetainInstance(true);
    }

    private View getCircleHomeItem(){
        // Inflated without a parent, so the root element's own XML layout parameters are not
        // applied. The children keep theirs, and those are later cast to RelativeLayout or
        // LinearLayout params.
        View homeItem=mInflater.inflate(R.layout.fragment_home_screen, null);
        return homeItem;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View child=getCircleHomeItem();

        // The width must be known before initLayout, which sizes the credit view at 10% of it and
        // the add button at 7%. For 1080 px that gives 108 px and (int) 75.6 = 75 px.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;

        initLayout(child);
        mCenterItems = (RelativeLayout) child.findViewById(R.id.center_item);
        mNetWorkLinerLayout = (LinearLayout) child.findViewById(R.id.alternate_view_group);
        mRecyclerView = (RecyclerView) child.findViewById(R.id.recycler_view);
        mAvailabiltyStatusImg = (ImageView)child.findViewById(R.id.status_action_image);
        mProfileIconTriangle = (ImageView)child.findViewById(R.id.profile_bottom_triangle);
        mTriangleDrawable = new TriangleDrawable();
        mProfileIconTriangle.setImageDrawable(mTriangleDrawable);
        int color = getActivity().getResources().getColor(R.color.home_screen_profile_border_color);
        mTriangleDrawable.setColor(color);

        mDashBoardProfileName = (ZalteriaTextView)child.findViewById(R.id.profile_name);
        mDashBoardProfileNumber = (ZalteriaTextView)child.findViewById(R.id.profile_number);
        // Initial center profile; onResume reads it again, and the profile listeners refresh it.
        mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();



        mRecyclerView.setHasFixedSize(true);
        // The extra icon is optional in the layout. It is hidden when the configured link string
        // is empty; otherwise a tap opens the link in the web/video activity, titled with the app
        // name.
        final ImageView extraIconView = child.findViewById(R.id.extra_icon);
        final String extraIconLink = VykeUtils.getString(R.string.HOME_EXTRA_ICON_WEB);
        if(extraIconView!=null){
            if(TextUtils.isEmpty(extraIconLink)){
                extraIconView.setVisibility(View.GONE);
            }else{
                extraIconView.setVisibility(View.VISIBLE);
                extraIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent= GeneralVideoWebViewActivity.getIntent(extraIconLink, VykeUtils.getString(R.string.APP_name),
                                true, getActivity());
                        startActivity(intent);
                    }
                });
            }
        }

        mCircleLayoutParent = (LinearLayout)child.findViewById(R.id.circle_layout_parent);
        mTopTextView = (ZalteriaTextView)child.findViewById(R.id.top_text_view);

        // The profile strip scrolls horizontally, in normal order.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mCenterShadow = (ZalteriaDashboardProfileShadow)child.findViewById(R.id.centerShadow);
        mCenterActionButton = (ZalteriaRoundImageView) child.findViewById(R.id.centerActionButton);
        mCenterActionButton.setIsProfile(true);

        mCenterActionButton.setBorderColor(getActivity().getResources().getColor(R.color.home_screen_profile_border_color));
        mCenterActionButton.setCharTextSize((int) VykeUtils.spToPx(24), false);
        mCenterActionButton.setBorderWidth(VykeUtils.dpToPx(getResources().getDimension(R.dimen.home_screen_profile_border_width)));

        // The circle radius is stored as a float resource holding a fraction of the screen width.
        // It is read raw through TypedValue.getFloat, so the resource must be float-typed.
        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.HOME_SCREEN_center_layout_radius, outValue, true);
        float radiusOfCircle = outValue.getFloat();

        // Phone sizing example for a 1080 px width: the center button is (int)(1080*0.25) = 270.
        // If dpToPx(1) gives 3.0, pxOf10dp is 30, so the circle item is (int)(270*0.95) = 256,
        // plus 30, plus 10, giving 296. The inner target is (int)(270*0.8) = 216, minus 10, giving
        // 206. The badge is (int)(296*0.15) = 44, doubled to 88.
        int dimensionOfCenteActionButton = (int) (mScreenWidth * 0.25);
        int radiusOfCircle_new = (int) (mScreenWidth * radiusOfCircle);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "vyke");
        cacheParams.setMemCacheSizePercent(0.6f); // Set memory cache to 60% of app memory

        // Pictures are requested at the center button's side length, and the cache is attached
        // through the activity's fragment manager.
        mImageCacher = new ImageFetcher(getActivity(), dimensionOfCenteActionButton);
        mImageCacher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        int pxOf10dp = (int) (VykeUtils.dpToPx(1) * 10);
        int dimensionOfCircleItem = (int) (dimensionOfCenteActionButton * 0.95) + pxOf10dp + 10;
        int dimensionOfCenterItem = (int) (dimensionOfCenteActionButton * 0.8) - 10;
        int dimensionOfBadge = (int) (dimensionOfCircleItem * 0.15) * 2;

        // set the bottom bar as per the percentage.
        TypedValue dimenValue = new TypedValue();
        getResources().getValue(R.dimen.HOME_SCREEN_bottom_bar_circle_height, dimenValue, true);
        float circleHeightRatio = dimenValue.getFloat();

        // Sizing of strip items. Tablets use the shorter display side times a fixed fraction: 12%
        // from sw720dp, 11% from sw600dp, 12% otherwise. The last adapter argument still uses a
        // quarter of the full display width. Phones and other hosts use the configured circle
        // ratio of the width. Example, a 1920x1200 tablet at sw800dp: item 144 px, quarter width
        // 480 px.
        if(mActivity instanceof MainActivityVyke) {
            boolean is_tablet = ((MainActivityVyke) mActivity).isTablet();
            if (is_tablet) {
                mScreenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

                int itemWidth = (int) (mScreenWidth * 0.12);
                int dp = InviteHelper.getSmallestScreenWidthDp(getActivity());
                if (dp >= 720) {
                    itemWidth = (int) (mScreenWidth * 0.12);
                } else if (dp >= 600) {
                    itemWidth = (int) (mScreenWidth * 0.11);
                }
                int width = metrics.widthPixels;

                mAdapter = new ProfileItemAdapter(this, itemWidth, getActivity(), mImageCacher, width/4);
            }
            else {
                mAdapter = new ProfileItemAdapter(this, (int) (mScreenWidth * circleHeightRatio), getActivity(), mImageCacher, mScreenWidth/4);
            }
        }
        else {
            mAdapter = new ProfileItemAdapter(this, (int) (mScreenWidth * circleHeightRatio), getActivity(), mImageCacher, mScreenWidth/4);
        }

        mRecyclerView.setAdapter(mAdapter);


        mRecyclerView.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRecycleViewLayouts.getLayoutParams();
        getResources().getValue(R.dimen.HOME_SCREEN_BOTTOM_BAR_HEIGHT, dimenValue, true);
        float bottomBarHeightRatio = dimenValue.getFloat();

        // Uses mScreenWidth as it may have been reassigned above, so tablets start from the
        // shorter side; tablets of sw600dp and up then override this and most other sizes below.
        int bottomBarHeightNew = (int) (mScreenWidth * bottomBarHeightRatio);

        // Tablet overrides start from 20% of the shorter side. Example, 1200 px at sw720dp or
        // more: bar 240, inner target (int)(240*0.8) = 192 and then 182, circle item pxOf10dp +
        // 192 + 10, center button 192, radius 300. The sw600 to 719dp branch differs only in a 14%
        // button and a 21.5% radius.
        if(mActivity instanceof MainActivityVyke) {
            boolean is_tablet = ((MainActivityVyke) mActivity).isTablet();
            if (is_tablet) {
                int dp = InviteHelper.getSmallestScreenWidthDp(getActivity());
                if (dp >= 720) {
                    mScreenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
                    bottomBarHeightNew = (int) (mScreenWidth * 0.2);
                    dimensionOfCenterItem = (int) (((int) (mScreenWidth * 0.2)) * 0.8);
                    dimensionOfCircleItem = (pxOf10dp + dimensionOfCenterItem) + 10;
                    dimensionOfCenterItem = dimensionOfCenterItem - 10;
                    dimensionOfBadge = (int) (dimensionOfCircleItem * 0.15) * 2;
                    dimensionOfCenteActionButton = (int) (mScreenWidth * 0.16);
                    radiusOfCircle_new = (int) (mScreenWidth * 0.25);
                } else if (dp >= 600) {
                    // Small tablets
                    mScreenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

                    bottomBarHeightNew = (int) (mScreenWidth * 0.2);
                    dimensionOfCenterItem = (int) (((int) (mScreenWidth * 0.2)) * 0.8);
                    dimensionOfCircleItem = (pxOf10dp + dimensionOfCenterItem) + 10;

                    dimensionOfCenterItem = dimensionOfCenterItem - 10;
                    dimensionOfBadge = (int) (dimensionOfCircleItem * 0.15) * 2;
                    dimensionOfCenteActionButton = (int) (mScreenWidth * 0.14);

                    radiusOfCircle_new = (int) (mScreenWidth * 0.215);

                }
            }
        }
        LocalLog.verbose(TAG, "radiusOfCircle "+ radiusOfCircle_new);


        // The bottom bar gets its height here; the strip items were sized separately through the
        // adapter arguments above.
        layoutParams.height = bottomBarHeightNew;
        mRecycleViewLayouts.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCenterActionButton.getLayoutParams() ;
        params.height = dimensionOfCenteActionButton;
        params.width = dimensionOfCenteActionButton;
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_IN_PARENT);
        mCenterActionButton.setLayoutParams(params);

        // The shadow is sized 30 px larger than the button in each dimension, but starts hidden.
        RelativeLayout.LayoutParams shadowParams = (RelativeLayout.LayoutParams) mCenterShadow.getLayoutParams() ;
        shadowParams.height = dimensionOfCenteActionButton + 30;
        shadowParams.width = dimensionOfCenteActionButton + 30;
        shadowParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_IN_PARENT);
        mCenterShadow.setLayoutParams(shadowParams);
        mCenterShadow.setVisibility(View.GONE);

        RelativeLayout.LayoutParams paramsTri = (RelativeLayout.LayoutParams) mProfileIconTriangle.getLayoutParams();
        paramsTri.addRule(RelativeLayout.BELOW, R.id.centerActionButton);
        mProfileIconTriangle.setLayoutParams(paramsTri);


        // Tapping the center picture opens the same target as the settings item, id 25 with the
        // settings title, even after updateProfileList relabels the settings slot.
        mCenterActionButton.setOnClickListener(new OnVykeMenuItemClickListener(25, R.string.MENU_Settings_text));

        mHiddenView = (ImageView)child.findViewById(R.id.hidden_item);
        LinearLayout layout = (LinearLayout) child.findViewById(R.id.center_profile_detail_layout);

        // Integer division happens first: 1080 px gives (1080/100)*44 = 10*44 = 440 px rather than
        // 475.
        RelativeLayout.LayoutParams paramsNew = (RelativeLayout.LayoutParams) layout.getLayoutParams() ;
        paramsNew.width = (mScreenWidth/100) * 44;
        layout.setLayoutParams(paramsNew);
        // Fills the center name, number and picture before the circle is built, using the profile
        // read above.
        updateDashBoardProfile();

        // All six circle items come from the same layout. Each one gets its click target sized,
        // its icon tinted, its title set and a listener with a menu id. The order of the
        // updateSizeAndAddInCircle calls below sets the order in which they enter the circle
        // layout.
        View keypadItem=inflater.inflate(R.layout.home_circle_item, null);
        updateClickBg(keypadItem, dimensionOfCenterItem);
        updateImageIcon(keypadItem, R.drawable.nr_icon_keypad);
        updateMenuTitle(keypadItem, R.string.MENU_Keypad_text);
        keypadItem.findViewById(R.id.click_bg).setOnClickListener(new OnVykeMenuItemClickListener(3, R.string.MENU_Keypad_text));

        View contactsItem=inflater.inflate(R.layout.home_circle_item, null);
        updateClickBg(contactsItem, dimensionOfCenterItem);
        updateImageIcon(contactsItem, R.drawable.nr_icon_contact);
        updateMenuTitle(contactsItem, R.string.MENU_contacts);
        contactsItem.findViewById(R.id.click_bg).setOnClickListener(new OnVykeMenuItemClickListener(6, R.string.MENU_contacts));

        View smsItem=inflater.inflate(R.layout.home_circle_item, null);
        updateClickBg(smsItem, dimensionOfCenterItem);
        // Badges attach to the item view. The margin is 18 dp plus a quarter of the badge side: 54
        // + 22 = 76 px when dpToPx(18) gives 54 and the badge is 88.
        mSmsBadgeView = new BadgeView(getActivity(), smsItem, dimensionOfBadge);
        mSmsBadgeView.setBadgeMargin((int) VykeUtils.dpToPx(18) + dimensionOfBadge/4);
        mSmsBadgeView.setGravity(Gravity.CENTER);
        updateImageIcon(smsItem, R.drawable.nr_icon_message);
        updateMenuTitle(smsItem,R.string.COMMON_Sms);
        View smsClickBg = smsItem.findViewById(R.id.click_bg);
        smsClickBg.setOnClickListener(new OnVykeMenuItemClickListener(27, R.string.COMMON_Sms));

        mVoiceMail = inflater.inflate(R.layout.home_circle_item, null);
        updateClickBg(mVoiceMail, dimensionOfCenterItem);
        updateImageIcon(mVoiceMail, R.drawable.nr_icon_chat);
        updateMenuTitle(mVoiceMail, R.string.MENU_Chat_text);
        // The chat slot's icon and label are kept in fields so updateProfileList can relabel the
        // slot as voicemail or chat later.
        mChatImageView = ((ImageView)(mVoiceMail.findViewById(R.id.home_menu_icon)));
        mChatNameTv = ((TextView)(mVoiceMail.findViewById(R.id.home_menu_text)));
        View viewClickBg = mVoiceMail.findViewById(R.id.click_bg);
        viewClickBg.setOnClickListener(new OnVykeMenuItemClickListener(5, R.string.MENU_Chat_text));


        mChatBadgeView = new BadgeView(getActivity(), mVoiceMail, dimensionOfBadge);
        mChatBadgeView.setBadgeMargin((int) VykeUtils.dpToPx(18) + dimensionOfBadge/4);

        View recentsItem = inflater.inflate(R.layout.home_circle_item, null);
        updateClickBg(recentsItem, dimensionOfCenterItem);
        updateImageIcon(recentsItem, R.drawable.nr_icon_recents);
        updateMenuTitle(recentsItem, R.string.MENU_recents);
        View callClickBg = recentsItem.findViewById(R.id.click_bg);
        callClickBg.setOnClickListener(new OnVykeMenuItemClickListener(4, R.string.MENU_recents));

        mRecentCallBadgeView = new BadgeView(getActivity(), recentsItem, dimensionOfBadge);
        mRecentCallBadgeView.setBadgeMargin((int) VykeUtils.dpToPx(18) + dimensionOfBadge/4);
        mRecentCallBadgeView.setGravity(Gravity.CENTER);


        mSetting = inflater.inflate(R.layout.home_circle_item, null);
        updateClickBg(mSetting, dimensionOfCenterItem);
        updateImageIcon(mSetting, R.drawable.nr_icon_setting);
        updateMenuTitle(mSetting, R.string.MENU_Settings_text);
        View settingClickBg = mSetting.findViewById(R.id.click_bg);
        settingClickBg.setOnClickListener(new OnVykeMenuItemClickListener(25, R.string.MENU_Settings_text));
        // The settings slot's icon and label are kept for the same reason, since a SIM profile can
        // turn this slot into chat.
        mSettingImageView = ((ImageView)(mSetting.findViewById(R.id.home_menu_icon)));
        mSettingNameTv = ((TextView)(mSetting.findViewById(R.id.home_menu_text)));
        mSettingBadgeView = new BadgeView(getActivity(), mSetting, dimensionOfBadge);
        mSettingBadgeView.setBadgeMargin((int) VykeUtils.dpToPx(18) + dimensionOfBadge/4);

        // The circle is created at runtime inside its parent, with both the radius and the child
        // size set to radiusOfCircle_new.
        CircleLayout circleLayout = new CircleLayout(mActivity);
        circleLayout.setRadiusOfCircle(radiusOfCircle_new);
        circleLayout.setChildSize(radiusOfCircle_new);
        mCircleLayoutParent.addView(circleLayout);

        updateSizeAndAddInCircle(circleLayout, keypadItem, dimensionOfCircleItem);
        updateSizeAndAddInCircle(circleLayout, contactsItem, dimensionOfCircleItem);
        updateSizeAndAddInCircle(circleLayout, smsItem, dimensionOfCircleItem);
        updateSizeAndAddInCircle(circleLayout, mVoiceMail, dimensionOfCircleItem);
        updateSizeAndAddInCircle(circleLayout, recentsItem, dimensionOfCircleItem);
        updateSizeAndAddInCircle(circleLayout, mSetting, dimensionOfCircleItem);

        return child;
    }


    /**
     * Sets the inner view's width and height in place before addView. setLayoutParams is not
     * called, so the new values take effect through the layout pass that follows adding the child.
     */
    private void updateSizeAndAddInCircle(CircleLayout circleLayout,
                                  View child, int dimensionOfCircleItem){
        View innerView = child.findViewById(R.id.inner_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) innerView.getLayoutParams();
        layoutParams.height = dimensionOfCircleItem;
        layoutParams.width = dimensionOfCircleItem;

        circleLayout.addView(child);

    }

    private static Drawable getCircleShape(int primaryColor) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(primaryColor);
        return circle;
    }


    /**
     * Sizes the tappable background of a circle item to a square of the given side.
     */
    private void updateClickBg(View clickBg, int dimension){
        View clickBgView = clickBg.findViewById(R.id.click_bg);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) clickBgView.getLayoutParams();
        layoutParams.height = dimension;
        layoutParams.width = dimension;
        clickBgView.setLayoutParams(layoutParams);

    }


    /**
     * Tints the drawable with the home item icon colour through ThemeManager before setting it.
     */
    private void updateImageIcon(View clickBg, int drawbleId){
        Drawable drawable = ThemeManager.getTintedDrawable(drawbleId, VykeUtils.getColorById(R.color.home_profile_item_icon_color));

        ImageView image = (ImageView)(clickBg.findViewById(R.id.home_menu_icon));
        image.setImageDrawable(drawable);
    }

    private void updateMenuTitle(View clickBg, int title){
        ZalteriaTextView menuTitle=(ZalteriaTextView)(clickBg.findViewById(R.id.home_menu_text));
        menuTitle.setText(title);
    }

    /**
     * Undoes everything onResume set up and stops all three delayed chains. Clearing mIsVisisble
     * also stops a fade that is still running from reposting the rotation when it ends.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsVisisble = false;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mZalteriaCreditBroadCastReceiver);
        mCreditHandler.removeCallbacks(CreditRunnable);
        mHandler.removeCallbacks(WalkThroughRunnable);
        updateBadgeHandler.removeCallbacks(UpdateBadgeRunnable);

        if (mOnChatListChangeListener != null) {
            ZalteriaSDK.getIMManager().unregisterChatsListChangedCallback(mOnChatListChangeListener);
            mOnChatListChangeListener = null;
        }
    }

    /**
     * The receiver is registered before the credit refresh is requested, so
     * ACTION_UPDATE_CREDIT_INFO broadcasts sent from then on reach updateCredit. When the credit
     * has not changed, the banner is drawn straight from the cached balance.
     */
    @Override
    public void onResume() {
        super.onResume();
        mIsVisisble = true;

        updateBanner();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.ACTION_UPDATE_CREDIT_INFO);
        filter.addAction(AppConstants.ACTION_INVITE_PENDING_REWARDS);
        filter.addAction(AppConstants.ACTION_CAMPAIGN_UPDATE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mZalteriaCreditBroadCastReceiver, filter);
        if(AppState.getInstance().isCreditChanged()) {
            VykeUtils.refreshCreditBalance();
        }
        else {
            updateCredit();
        }

        // Re-reads the active profile before the rebuild, so changes made while paused show up.
        mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        updateProfileList();

        // Paired with the unregister call in onPause.
        mOnChatListChangeListener = new OnChatListChangeListener();
        ZalteriaSDK.getIMManager().registerChatsListChangedCallback(mOnChatListChangeListener);
    }


    /**
     * Binds the banner views and sizes them from mScreenWidth, which must already be set. The
     * progress indicator stays visible until updateCredit hides it, and the invite banner starts
     * hidden.
     */
    private void initLayout(View view) {

        mCreditBannerView = (RelativeLayout) view.findViewById(R.id.creditBannerView);
        mCreditBannerView.setVisibility(View.VISIBLE);
        mRecycleViewLayouts = (LinearLayout) view.findViewById(R.id.recycler_view_layout);
        mAvailableAmtProgress = (TypingProgressBar) view.findViewById(R.id.avialable_amount_progress);
        mAvailableAmtProgress.setVisibility(View.VISIBLE);
        mCreditView = (RelativeLayout) view.findViewById(R.id.home_credit_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCreditView.getLayoutParams();
        params.height = (int) (mScreenWidth *0.1);
        mCreditView.setLayoutParams(params);
        mCreditView.setVisibility(View.GONE);

        mCreditAddBtn = (ZalteriaButton)view.findViewById(R.id.btnAdd);
        RelativeLayout.LayoutParams addButtonParams = (RelativeLayout.LayoutParams) mCreditAddBtn.getLayoutParams();
        addButtonParams.height = (int) (mScreenWidth *0.07);
        mCreditAddBtn.setLayoutParams(addButtonParams);
        // The add button opens menu id 30 with the credit title.
        mCreditAddBtn.setOnClickListener(new OnVykeMenuItemClickListener(30, R.string.CREDIT_Title));


        mCreditView.setVisibility(View.VISIBLE);

        mCreditAmountTv = (ZalteriaTextView) mCreditBannerView.findViewById(R.id.tvAvailableAmount);

        mInviteBanner = (LinearLayout) view.findViewById(R.id.home_invite_banner);
        mInviteBanner.setVisibility(View.GONE);

        mArrowImage = (ImageView) view.findViewById(R.id.arrow);
    }

    /**
     * Listeners are registered on start and removed on stop, so picture downloads and profile
     * updates refresh the screen only while it is started.
     */
    @Override
    public void onStart(){
        super.onStart();
        if (mListener == null) {
            mListener = new ProfileAttachmentListener();
        }
        ZalteriaSDK.getProfileManager().registerProfileImageDownloadListener(mListener);
        if (mProfileUpdateListener == null) {
            mProfileUpdateListener = new ProfileUpdateListener();
        }
        ZalteriaSDK.getProfileManager().registerProfileUpdateListener(mProfileUpdateListener);
    }
    @Override
    public void onStop() {
        super.onStop();
        if (mListener != null) {
            ZalteriaSDK.getProfileManager().unregisterProfileImageDownloadListener(mListener);
            mListener = null;
        }
        if (mProfileUpdateListener != null) {
            ZalteriaSDK.getProfileManager().unregisterProfileUpdateListener(mProfileUpdateListener);
            mProfileUpdateListener = null;
        }

        // Clears the center and the strip when stopped; updateProfileList in onResume fills them
        // again.
        removeDetails();
    }

    /**
     * Resets the center to the default icon, hides the availability icon, and empties the strip
     * and the invite banner, so no stale profile data stays on screen after stop.
     */
    private void removeDetails(){
        mDashBoardProfileNumber.setText("");
        mDashBoardProfileName.setText("");
        mCenterActionButton.setImageResource(R.drawable.vw_profile_blue);
        mAvailabiltyStatusImg.setVisibility(View.GONE);
        mAdapter.setProfiles(null);
        mInviteBanner.removeAllViews();
        mInviteBanner.setVisibility(View.GONE);
    }

    // Shows the walk-through tips; on tablets the orientation is locked to portrait while it runs.
    private Runnable WalkThroughRunnable=new Runnable() {
        @Override
        public void run() {

            // Each tip fades in over 150 ms.
            ShowcaseConfig config = new ShowcaseConfig();
            config.setFadeDuration(150);

            final ShowcaseSequence sequence=new ShowcaseSequence(getActivity(), VykeUtils.getString(R.string.APP_name)+"111111");
            sequence.setConfig(config);
            int maskColor = VykeUtils.getColorById(R.color.walk_through_mask_color);
            ShowcaseView fullScreenTip = new ShowcaseView.ShowcaseViewBuilder(getActivity(), R.layout.view_walk_through_full).
                    setMaskColour(maskColor).
                    setDismissOnTouch(true).
                    build();
            sequence.addSequenceItem(fullScreenTip);
            // The full-screen tip always comes first. The center, bottom-bar, balance and optional
            // network-switch tips follow only when the tip-screen flag is on, which also changes
            // the positions the dismiss listener sees.
            if(getActivity().getResources().getBoolean(R.bool.HOME_SCEEN_show_tip_screen)) {
                ShowcaseView centerItemTip = new ShowcaseView.ShowcaseViewBuilder(getActivity(), R.layout.view_walk_through_center_item)
                        .setTarget(mCenterItems)
                        .setDismissOnTouch(true)
                        .setMaskColour(maskColor)
                        .build();
                sequence.addSequenceItem(centerItemTip);


                ShowcaseView bottomItemTip = new ShowcaseView.ShowcaseViewBuilder(getActivity(), R.layout.view_walk_through_bottom_item)
                        .setTarget(mRecycleViewLayouts)
                        .setDismissOnTouch(true)
                        .setMaskColour(maskColor)
                        .build();
                sequence.addSequenceItem(bottomItemTip);

                ShowcaseView balanceTip = new ShowcaseView.ShowcaseViewBuilder(getActivity(), R.layout.view_walk_through_balance_item)
                        .setTarget(mCreditView)
                        .setDismissOnTouch(true)
                        .setMaskColour(maskColor)
                        .build();
                sequence.addSequenceItem(balanceTip);

                if (getResources().getBoolean(R.bool.SUPPORT_network_switch)) {

                    final ShowcaseView networkSwitchShowView = new ShowcaseView.ShowcaseViewBuilder(getActivity(), R.layout.view_network_item_help)
                            .setDismissOnTouch(true)
                            .setMaskColour(maskColor)
                            .build();
                    sequence.addSequenceItem(networkSwitchShowView);
                }
            }
            sequence.setDismissListener(new ShowcaseSequence.SequenceDismissListener() {

                @Override
                public void onDismiss(ShowcaseView itemView, int position) {
                    if(getActivity() != null && InviteHelper.isTablet(getActivity()))
                    {
                        if(sequence.isSequenceCompleted())
                        {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    }
                    if(position == getActivity().getResources().getInteger(R.integer.TIP_SCREEN_ask_audio_permission_position)) {
                        if(getActivity().getResources().getBoolean(R.bool.TIP_SCREEN_ask_audio_permission))
                            PermissionUtils.requestRecordAudioPermission(getActivity(), 200);
                    }
                }
            });
            // On a tablet with an unfinished sequence, portrait is requested first and the start
            // is deferred 500 ms through a new handler on the current thread. A completed
            // sequence, or a phone, starts at once.
            if(getActivity() != null && InviteHelper.isTablet(getActivity()))
            {
                if(!sequence.isSequenceCompleted()){
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sequence.start();
                        }
                    }, 500);
                    return;
                }
            }
            sequence.start();
        }
    };

    /**
     * The walk-through is posted 500 ms after the view exists, and only when the profile manager
     * returns a non-null profile list. onPause removes it if it has not run yet.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (ZalteriaSDK.getProfileManager().getAllProfile() != null) {
            mHandler.postDelayed(WalkThroughRunnable,500);
        }
    }

    @Override
    public void setUserCredit(final float value, final String currencyCode) {
        TextUtils.isEmpty(currencyCode);
    }

    /**
     * Hides the loading indicator and shows the credit view even when there is no balance yet.
     * Without an attached activity or a balance it stops there.
     */
    private void updateCredit(){
        if(mActivity ==null){
            return;
        }
        mAvailableAmtProgress.setVisibility(View.GONE);
        mCreditView.setVisibility(View.VISIBLE);
        BalanceInfo balanceInfo = AppState.getInstance().balanceInfo;
        if(balanceInfo==null){
            return;
        }
        // In limited/unlimited purchase mode the banner shows a fixed message: bundle required
        // when the list is empty, unlimited otherwise. No rotation is scheduled.
        if(mActivity.getResources().getBoolean(R.bool.SUPPORT_LIMITED_UNLIMITED_PURCHASE)){
            if(balanceInfo.getBundleList().size()==0){
                mCreditAmountTv.setText(VykeUtils.getString(R.string.EMPTY_Bundle_purchase_required));
            }else{
                mCreditAmountTv.setText(VykeUtils.getString(R.string.BUNDLES_Purchased_unlimited));
            }
        }else {
            // In standard mode the balance is shown now and the index is set to 0, so the first
            // timed run shows bundle 0 instead of repeating the balance.
            showAmountWithAnimation(0, balanceInfo.getFormattedBalance(), -1);
            mCurrencyAnimationCount =0;
            if(mCreditBannerView != null && mCreditView != null) {
                if(balanceInfo.getBalanceValue() <= 0.5 && getActivity().getResources().getBoolean(R.bool.HOME_SCEEN_show_low_credit)) {
                    mCreditMessage = (ZalteriaTextView) mCreditBannerView.findViewById(R.id.credit_message);
                    mCreditMessage.setVisibility(View.VISIBLE);
                }
            }

            // Removing before posting keeps at most one pending run on this handler when credit
            // updates arrive in quick succession.
            mCreditHandler.removeCallbacks(CreditRunnable);
            mCreditHandler.postDelayed(CreditRunnable, 3000);
        }
    }


    /**
     * A resourceId above 0 puts a flag, scaled to 60x40, left of the text. Count -1 marks the main
     * balance: its flag is cleared only when an activity is attached and the show-main-balance
     * flag is on. A bundle step with resourceId 0 keeps whatever drawable was already there.
     */
    private void showAmountWithAnimation(int resourceId, final String value,final int count) {
        if (resourceId > 0) {
            Drawable flag = InviteHelper.getScaledDrawable(resourceId, 60, 40);
            mCreditAmountTv.setCompoundDrawables(flag, null, null, null);
        } else if(count == -1) {
            if(mActivity != null && mActivity.getResources().getBoolean(R.bool.HOME_SCEEN_show_main_balance)) {
                mCreditAmountTv.setCompoundDrawables( null, null, null, null);
            }
        }
        // Fades from transparent to opaque over 1500 ms. The text is swapped at animation start,
        // so the new value appears as it fades in.
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(mCreditAmountTv, "alpha", 0f , 1.0f).setDuration(1500);
        fadeAnim.setInterpolator(ACCELERATE_INTERPOLATOR);

        fadeAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // For the main balance, the text is skipped only when an activity is attached and
                // the show-main-balance flag is off; the previous text then fades in again.
                if(count == -1) {
                    if(mActivity != null && !mActivity.getResources().getBoolean(R.bool.HOME_SCEEN_show_main_balance)) {
                        return;
                    }
                }
                mCreditAmountTv.setText(value);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(mIsVisisble) {
                    mCreditHandler.removeCallbacks(CreditRunnable);
                    mCreditHandler.postDelayed(CreditRunnable, 3000);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }


            @Override
            public void onAnimationRepeat(Animator animation) {

            }


        });
        fadeAnim.start();

    }

    @Override
    public void addProfile() {
        if(getActivity()==null){
            return;
        }
        boolean modifyAddProfile = VykeUtils.getResources().getBoolean(R.bool.MODIFY_ADD_PROFILE_BUTTON_AS_BUY);
        if(modifyAddProfile) {
            Intent intent = MainMenuItemsActivity.getMainMenuItemIntent(getActivity(),
                    30, VykeUtils.getString(R.string.CREDIT_Title));
            getActivity().startActivity(intent);
        }else{
            gotoPurchaseProfile();
        }
    }

    /**
     * In each draw pass, forces every attached child to the fixed width and invalidates it.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private int mWidth;

        public DividerItemDecoration(int width) {
            mWidth = width;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {


            int width = mWidth;
            int count = parent.getChildCount();


            for (int i = 0; i < count; i++) {
                final View child = parent.getChildAt(i);

                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                lp.width = width;
                child.setLayoutParams(lp);
                child.invalidate();
            }
        }
    }

    private void gotoBuyCreditScreen() {
        final Intent intent = SimpleDefaultActivity.getIntent(getActivity(), 43);
        getActivity().startActivity(intent);
    }

    private void gotoPurchaseProfile() {
        Intent intent = new Intent(getActivity(), PurchaseProfileActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Rebuilds everything that depends on the profile set: the buy-button text, the de-duplicated
     * strip list, the two swappable circle slots and the center profile, and it posts a badge
     * refresh 300 ms later. Returns early when no activity is attached.
     */
    private void updateProfileList() {
        if(mActivity == null) {
            return;
        }
        ArrayList<Profile> profiles = ZalteriaSDK.getProfileManager().getAllInActiveProfile();
        Profile teleoPhonyprofile = null;

        if (profiles != null) {

            HashMap<String, Profile> map = new HashMap<>();

            int list_size = profiles.size();
            // The button text follows the raw count of inactive profiles, before filtering. More
            // than one uses the multi-number text if it is non-empty; otherwise the common buy
            // text is used.
            if (list_size > 1) {
                String buy_text = VykeUtils.getString(R.string.HOME_SCREEN_buy_btn_for_one_or_more_vn);
                if (!TextUtils.isEmpty(buy_text)) {
                    mCreditAddBtn.setText(buy_text);
                } else {
                    mCreditAddBtn.setText(VykeUtils.getString(R.string.COMMON_Buy));
                }
            } else {
                mCreditAddBtn.setText(VykeUtils.getString(R.string.COMMON_Buy));
            }

            // Removes in place, so i-- keeps the index on the element that slid into the removed
            // slot. Example: [A with id '1', B with id '', C with id '1'] becomes [A], because B
            // has an empty id and C repeats '1'. Null entries stay in the list.
            for (int i = 0; i < profiles.size(); i++) {
                Profile profile = profiles.get(i);
                if (profile != null) {
                    String number = profile.getProfileId();
                    if (TextUtils.isEmpty(number)) {
                        profiles.remove(i--);
                        continue;
                    }
                    // The last SIM profile seen is remembered. It may be a duplicate that gets
                    // removed just below; it is re-added at the front later.
                    if ((profile.isSimProfile())) {
                        // keep old for future use.
                        teleoPhonyprofile = profile;
                    }


                    if (map.containsKey(number)) {
                        // duplicate number
                        profiles.remove(i--);
                    } else {
                        map.put(number, profile);
                    }
                }
            }
        }
        // Slot layout: non-SIM profiles get voicemail plus settings. SIM profiles get voicemail
        // plus chat when voicemail is supported for SIM, otherwise chat plus settings. updateBadge
        // puts the IM count on whichever slot shows chat.
        boolean support_vm_for_sim_profile = getResources().getBoolean(R.bool.HOME_SCREEN_support_voice_mail_in_sim_profile);
        if(mCurrentProfile != null && mCurrentProfile.isSimProfile()) {
            if (support_vm_for_sim_profile) {
                updateImageIcon(mVoiceMail, R.drawable.nr_icon_vm);
                mChatNameTv.setText(R.string.MENU_VoiceMail_text);
                View viewClickBg = mVoiceMail.findViewById(R.id.click_bg);
                viewClickBg.setOnClickListener(new OnVykeMenuItemClickListener(28, R.string.MENU_VoiceMail_text));

                updateImageIcon(mSetting, R.drawable.nr_icon_chat);
                mSettingNameTv.setText(R.string.MENU_Chat_text);
                View settingClickBg = mSetting.findViewById(R.id.click_bg);
                settingClickBg.setOnClickListener(new OnVykeMenuItemClickListener(5, R.string.MENU_Chat_text));
            } else {
                updateImageIcon(mVoiceMail, R.drawable.nr_icon_chat);
                mChatNameTv.setText(R.string.MENU_Chat_text);
                View viewClickBg = mVoiceMail.findViewById(R.id.click_bg);
                viewClickBg.setOnClickListener(new OnVykeMenuItemClickListener(5, R.string.MENU_Chat_text));

                updateImageIcon(mSetting, R.drawable.nr_icon_setting);
                mSettingNameTv.setText(R.string.MENU_Settings_text);
                View settingClickBg = mSetting.findViewById(R.id.click_bg);
                settingClickBg.setOnClickListener(new OnVykeMenuItemClickListener(25, R.string.MENU_Settings_text));
            }

        }else {
            updateImageIcon(mVoiceMail, R.drawable.nr_icon_vm);
            mChatNameTv.setText(R.string.MENU_VoiceMail_text);
            View viewClickBg = mVoiceMail.findViewById(R.id.click_bg);
            viewClickBg.setOnClickListener(new OnVykeMenuItemClickListener(28, R.string.MENU_VoiceMail_text));

            updateImageIcon(mSetting, R.drawable.nr_icon_setting);
            mSettingNameTv.setText(R.string.MENU_Settings_text);
            View settingClickBg = mSetting.findViewById(R.id.click_bg);
            settingClickBg.setOnClickListener(new OnVykeMenuItemClickListener(25, R.string.MENU_Settings_text));

        }

        // The SIM profile is moved, or re-added, to the front of the strip. It is only set inside
        // the loop, so this branch never runs when the list came back null.
        if (teleoPhonyprofile != null) {
            if (profiles.contains(teleoPhonyprofile)) {
                profiles.remove(teleoPhonyprofile);
            }
            profiles.add(0, teleoPhonyprofile);
        }
        mAdapter.setProfiles(profiles);
        updateDashBoardProfile();

        updateBadgeHandler.postDelayed(UpdateBadgeRunnable,300);
    }

    /**
     * Without a picture, shows the name's initials, or the default profile drawable when the name
     * is empty; the border is reset in both cases.
     */
    private void updateEmptyProfile(String name) {
        if(!TextUtils.isEmpty(name)) {
            String initialChar = StringUtils.getInitials(name);
            mCenterActionButton.setCharValue(initialChar);
            mCenterActionButton.setBorderColor(VykeUtils.getColorById(R.color.home_screen_profile_border_color));
            mCenterActionButton.setBorderWidth(VykeUtils.dpToPx(getResources().getDimension(R.dimen.home_screen_profile_border_width)));
        } else {
            mCenterActionButton.setImageResource(R.drawable.vw_profile_blue);
            mCenterActionButton.setBorderColor(VykeUtils.getColorById(R.color.home_screen_profile_border_color));
            mCenterActionButton.setBorderWidth(VykeUtils.dpToPx(getResources().getDimension(R.dimen.home_screen_profile_border_width)));
        }
    }


    /**
     * Needs both a current profile and an attached activity. SMS and voicemail counts are looked
     * up by the profile id string, unseen calls by getId(). Each badge shows its count when
     * positive; otherwise it gets empty text and is hidden.
     */
    private void updateBadge(){
        if(this.mCurrentProfile!=null && mActivity!=null) {
            int count = ZalteriaSDK.getProfileManager().getSMSBadgeCount(mCurrentProfile.getProfileId());
            int totalUnseenCallLogs = ZalteriaSDK.getProfileManager().getTotalUnseenCallLogs(mCurrentProfile.getId());
            //update sms badge
            if (count > 0) {
                mSmsBadgeView.setText(String.valueOf(count));
                mSmsBadgeView.show();

            } else {
                mSmsBadgeView.setText("");
                mSmsBadgeView.hide();
            }

            if (totalUnseenCallLogs > 0) {
                mRecentCallBadgeView.setText(String.valueOf(totalUnseenCallLogs));
                mRecentCallBadgeView.show();
            } else {
                mRecentCallBadgeView.setText("");
                mRecentCallBadgeView.hide();
            }

            boolean support_vm_for_sim_profile = getResources().getBoolean(R.bool.HOME_SCREEN_support_voice_mail_in_sim_profile);

            // For a SIM profile, the IM count goes to the settings-slot badge when that slot shows
            // chat (voicemail supported), and to the chat-slot badge otherwise. For a non-SIM
            // profile the chat slot shows voicemail, so it carries the voicemail count and the
            // settings badge is cleared.
            if (this.mCurrentProfile.isSimProfile()) {
                int imBadgeNumber = ZalteriaSDK.getIMManager().getIMBadgeNumber();
                if (imBadgeNumber > 0) {
                    if (support_vm_for_sim_profile) {
                        mSettingBadgeView.setText(String.valueOf(imBadgeNumber));
                        mSettingBadgeView.show();
                        mChatBadgeView.setText("");
                        mChatBadgeView.hide();
                    } else {
                        mChatBadgeView.setText(String.valueOf(imBadgeNumber));
                        mChatBadgeView.show();
                    }

                } else {
                    mChatBadgeView.setText("");
                    mChatBadgeView.hide();
                    mSettingBadgeView.setText("");
                    mSettingBadgeView.hide();
                }
            } else {
                int countVoiceMail = ZalteriaSDK.getProfileManager().getVoiceMailBadgeCount(mCurrentProfile.getProfileId());
                if (countVoiceMail > 0) {
                    mChatBadgeView.setText(String.valueOf(countVoiceMail));
                    mChatBadgeView.show();
                } else {
                    mChatBadgeView.setText("");
                    mChatBadgeView.hide();
                }
                mSettingBadgeView.setText("");
                mSettingBadgeView.hide();
            }

        }
    }

    private class OnChatListChangeListener implements IMManager.ChatsListListener {

        @Override
        public void onChatsListChanged() {
            // The rebuild touches views, so it is posted with runOnUiThread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProfileList();
                }
            });
        }
    }


    /**
     * Registered for profile picture downloads. Only completion matters: a finished transfer
     * re-reads the active profile and rebuilds on the UI thread, while start, progress and failure
     * are ignored.
     */
    private class ProfileAttachmentListener implements FileTransferListener {

        @Override
        public void onFileTransferStarted(FileTransfer operation) {

        }

        @Override
        public void onFileTransferProgress(FileTransfer operation) {

        }

        @Override
        public void onFileTransferComplete(FileTransfer operation) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
                    updateProfileList();
                }
            });
        }

        @Override
        public void onFileTransferFail(FileTransfer operation, ZKFileTransferException reason) {

        }
    }
    @Override
    public void onProfileItemSelected(View view, View root, Profile profile) {
        mHiddenView.setVisibility(View.VISIBLE);
        mCurrentProfile = profile;
        moveViewToScreenCenter(view, root);
    }


    /**
     * Moves a snapshot of the tapped item's root from the item's screen position to the center
     * button's position, scaling by the width ratio: a 270 px button over a 135 px item gives 2.0.
     * The Y offsets are written as the display height minus each position, negated. For example,
     * height 1920, startY 1700 and item height 135 give a start offset of -85.
     */
    private void moveViewToScreenCenter(View view, View rootView) {

        Bitmap viewBitmap = getBitmapFromView(rootView);
        mHiddenView.setImageBitmap(viewBitmap);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int measuredHeight = metrics.heightPixels;


        int[] centerButtonLocation = new int[2];
        mCenterActionButton.getLocationOnScreen(centerButtonLocation);
        int finalCentrex = centerButtonLocation[0];
        int finalCentrey = centerButtonLocation[1];

        int[] itemLocation = new int[2];
        view.getLocationOnScreen(itemLocation);
        int startX = itemLocation[0];
        int startY  = itemLocation[1];

        float scaleVal = (float) mCenterActionButton.getWidth()/view.getWidth();

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, scaleVal, 1.0f, scaleVal,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        TranslateAnimation translateAnimation = new TranslateAnimation(startX,
                finalCentrex + mCenterActionButton.getWidth()/2 - view.getWidth()/2,
                -(measuredHeight - startY - view.getHeight()),
                -(measuredHeight - finalCentrey - mCenterActionButton.getHeight()/2 - view.getHeight()/2));
        translateAnimation.setDuration(250);
        scaleAnimation.setDuration(250);
        // Fill-after keeps the final frame on screen until onAnimationEnd hides the overlay.
        translateAnimation.setFillAfter(true);
        scaleAnimation.setFillAfter(true);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mHiddenView.setVisibility(View.GONE);
                mHiddenView.setImageBitmap(null);
                ZalteriaSDK.getProfileManager().setCurrentProfile(mCurrentProfile);
                updateProfileList();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mHiddenView.startAnimation(animationSet);
    }

    /**
     * Converts a view into bitmap
     */
    public static Bitmap getBitmapFromView(View view) {
        // The drawing cache is enabled only for the capture and switched off again afterwards.
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Returns when no activity is attached. Otherwise it runs the refresh through runOnUiThread,
     * which runs it at once on the UI thread and posts it from any other thread.
     */
    private void updateDashBoardProfile() {

        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mCurrentProfile != null) {
                    String number = mCurrentProfile.getProfileNumber();

                    // The number is shown with a leading plus, so '123' appears as '+123'. SIM
                    // profiles use a fixed label instead of their stored name.
                    mDashBoardProfileNumber.setText(String.format("+%s", number));
                    String name;
                    if (mCurrentProfile.isSimProfile()) {
                        name = VykeUtils.getString(R.string.MENU_SIM_no_text);
                    } else {
                        name = mCurrentProfile.getProfileName();
                    }
                    mDashBoardProfileName.setText(name);
                    if(TextUtils.isEmpty(name) || TextUtils.isEmpty(number)){
                        // sync to keep the name and number updated.
                        ZalteriaSDK.getProfileManager().syncAllProfiles();
                    }
                        // A picture is loaded only when the uri has a path and the file exists;
                        // otherwise the initials or the default icon are shown.
                        Uri uri = mCurrentProfile.getProfileImageUri();
                        if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
                            File file = new File(uri.getPath());
                            if (file.exists()) {
                                mImageCacher.loadImage(uri.getPath(), mCenterActionButton);
                                int color = getActivity().getResources().getColor(R.color.home_screen_profile_border_color);
                                mCenterActionButton.setBorderColor(color);
                                mCenterActionButton.setBorderWidth(VykeUtils.dpToPx(getResources().getDimension(R.dimen.home_screen_profile_border_width)));
                            } else {
                                updateEmptyProfile(name);
                            }
                        } else {
                            //For other cases (profiles loading & empty)
                            updateEmptyProfile(name);
                        }
                    InviteHelper.setAvailabilityIcon(mCurrentProfile, mAvailabiltyStatusImg);

                    // For SIM profiles the circle is shown only when SIM profiles are enabled;
                    // otherwise the top text takes its place.
                    if(mCurrentProfile.isSimProfile()){
                        if(VykeUtils.getResources().getBoolean(R.bool.HOME_SCREEN_Enable_Sim_profile)){
                            mTopTextView.setVisibility(View.GONE);
                            mCircleLayoutParent.setVisibility(View.VISIBLE);
                        }else{
                            mTopTextView.setVisibility(View.VISIBLE);
                            mTopTextView.setText(R.string.HOME_SCREEN_Top_text);
                            mCircleLayoutParent.setVisibility(View.GONE);
                        }
                    }else{
                        mTopTextView.setVisibility(View.GONE);
                        mCircleLayoutParent.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    mDashBoardProfileNumber.setText("");
                    mDashBoardProfileName.setText("");
                    mCenterActionButton.setImageResource(R.drawable.vw_profile_blue);
                    mAvailabiltyStatusImg.setVisibility(View.GONE);
                }
            }
        });
    }

    private void updateBanner() {
        // Fills the invite banner through InviteHelper on each resume; onStop empties it again.
        InviteHelper.showInviteBanner(mInviteBanner,this);
    }

    private class ProfileUpdateListener implements ProfileManager.ProfileUpdateListener {
        /**
         * Any profile update re-reads the active profile and rebuilds on the UI thread.
         */
        @Override
        public void profileUpdated() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
                    updateProfileList();

                }
            });
        }
    }

    /**
     * Holds a menu screen id and a title resource id; a click opens the menu-items activity for
     * that id.
     */
    private class OnVykeMenuItemClickListener implements View.OnClickListener {

        private int mFragmentId;
        private int mTitle;
        public OnVykeMenuItemClickListener(int fragmentId, int title) {
            mFragmentId = fragmentId;
            mTitle = title;
        }

        @Override
        public void onClick(View v) {
            // Id 6 first goes through the contacts permission request, and stops when that call
            // does not report success.
            if(mFragmentId == 6) {
                boolean permissionSuccess = PermissionUtils.requestContactsPermission(getActivity(), PermissionUtils.REQUEST_CODE_501);
                if(!permissionSuccess) {
                    return;
                }
            }
            Intent intent = null;
            // The keypad item's intent is built without a title; every other item passes its
            // resolved title string.
            if(mTitle != R.string.MENU_Keypad_text){
                intent = MainMenuItemsActivity.getMainMenuItemIntent(getActivity(), mFragmentId, VykeUtils.getString(mTitle));
            }else{
                intent = MainMenuItemsActivity.getMainMenuItemIntent(getActivity(), mFragmentId);
            }
            getActivity().startActivity(intent);
        }
    }
}
