/*
 * Static helpers for invitation, rating and credit prompts, plus small screen and size utilities.
 * Invite entry points pick a path from the reward configuration and the active profile. With a
 * reward configured they show the reward dialog; SIM profiles invite numbers directly; other
 * profiles open the share-my-number SMS composer. Banner display is driven by call counters
 * persisted in AppPreferences, so each call to the should-show checks advances a counter whether
 * or not anything is shown. One static Timer is shared by the banner code, and cancelBannerTimer
 * stops it so that no stale hide task fires later.
 */
package com.belbelio.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.app.AppState;
import com.belbelio.android.app.InvitationRewards;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.CreateNewMsgActivity;
import com.belbelio.android.ui.activity.InviteFriendActivity;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.RatingDialogActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.fragments.ConversationFragment;
import com.belbelio.android.ui.fragments.CreateNewSmsBaseFragment;
import com.belbelio.android.ui.fragments.InviteFriendsDialogFragment;
import com.belbelio.android.ui.fragments.RatingDialogFragment;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.CustomDialog;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAContactsManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InviteHelper {

    /**
     * Preference key shared with other classes; nothing in this class reads or writes it.
     */
    public static final String contactViewCountKey = "intent_contact_view_count";

    private static final String TAG = "InviteHelper";

    /**
     * Preference keys for the per-screen call counters read by shouldShowInvite and
     * shouldShowInviteOnCallScreen.
     */
    private static final String inviteHomeCountKey = "invite_friends_home_count";
    private static final String inviteContactsCountKey = "invite_friends_contacts_count";
    private static final String inviteCallScreenCountKey = "invite_friends_call_screen_count";

    /**
     * Preference keys for how many times a banner was actually shown; getAndIncrementCount uses
     * them to space out the rating banner.
     */
    private static final String prefShownInviteInHomeKey = "pref_no_of_time_shown_invite_in_home";
    private static final String prefShownInviteInContactKey = "pref_no_of_time_shown_invite_in_contact";
    /**
     * Set once by setRatingInteracted; while true, showInviteBanner never adds the rating banner.
     */
    private static final String PREF_IS_RATING_INTERACTED = "pref_is_rating_interacted";

    /**
     * The single pending hide-banner timer. hideBannerAfterDelay replaces it, and
     * cancelBannerTimer clears it to null.
     */
    private static Timer bannerTimer;

    /**
     * Fills R.id.tvAvailableAmount inside the given view with balance text, or leaves it untouched
     * if no balance is known.
     */
    public static void showAvailableBalance(View view) {

        AppState appState = AppState.getInstance();

        // Starts a refresh when no balance is cached, then reads the field again below, because
        // the refresh may have filled it in.
        if (appState.balanceInfo == null) {
            VykeUtils.refreshCreditBalance();
        }

        BalanceInfo balanceInfo = AppState.getInstance().balanceInfo;

        // Still no balance after the refresh attempt, so the text view keeps whatever it showed
        // before.
        if (balanceInfo == null)
            return;

        ZalteriaTextView tvAmount = (ZalteriaTextView) view.findViewById(R.id.tvAvailableAmount);

        // When limited/unlimited purchase is enabled, the user sees whether any bundle is owned
        // rather than a money amount.
        if (VykeUtils.getResources().getBoolean(R.bool.SUPPORT_LIMITED_UNLIMITED_PURCHASE)) {
            if (balanceInfo.getBundleList() == null || balanceInfo.getBundleList().size() == 0)
                tvAmount.setText(VykeUtils.getString(R.string.EMPTY_Bundle_purchase_required));
            else
                tvAmount.setText(VykeUtils.getString(R.string.BUNDLES_Purchased_unlimited));
        }
        else
            tvAmount.setText(balanceInfo.getFormattedBalance());

    }

    /**
     * Orders countries by contactCount, largest first. For counts 3 and 10, compare returns 10 - 3
     * = 7, which puts the 10 entry ahead.
     */
    private static class TopCountryComparator implements Comparator<IAContactsManager.TopCountry> {

        @Override
        public int compare(IAContactsManager.TopCountry lhs, IAContactsManager.TopCountry rhs) {

            // A null on either side counts as equal, so the sort leaves such entries where they
            // fall.
            if (lhs == null || rhs == null)
                return 0;

            return (rhs.contactCount - lhs.contactCount);
        }
    }

    /**
     * Shows a cancelable list of the contact's numbers; tapping one invites that number and closes
     * the dialog. Cancel and dismiss do nothing extra.
     */
    private static void showNumberPicker(final Activity activity, List<String> numbers) {

        final Dialog dialog = new Dialog(activity);
        final View dialogView = LayoutInflater.from(activity).inflate(R.layout.multi_number_contact_selection_list_row, null);
        dialog.requestWindowFeature(1);
        dialog.setContentView(dialogView);
        dialog
                .setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);


        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        ListView listView = (ListView) dialog.findViewById(R.id.dialoglist);
        // Resource 0 is never used for inflation, because NumberSelectionAdapter overrides getView
        // with its own row layout.
        NumberSelectionAdapter adapter = new NumberSelectionAdapter(activity, 0, numbers);
        listView.setAdapter(adapter);
        dialog.show();
        // The click listener is attached after show(); no row can be tapped before this runs on
        // the UI thread, so no click is lost.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = adapter.getItem(position);
                sendInvitation(activity, item);
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns the smallest screen side in dp. Before API 13 it is derived from the pixels: 480x800
     * px at density 1.5 gives 320x533 dp, so 320.
     */
    public static int getSmallestScreenWidthDp(Context ctx) {
        int width = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Configuration config = ctx.getResources().getConfiguration();
            width = config.smallestScreenWidthDp;
        }
        else { // below API 13
            Resources resources = ctx.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            float widthPixels = metrics.widthPixels;
            float heightPixels = metrics.heightPixels;
            float density = metrics.density;
            widthPixels /= density;
            heightPixels /= density;
            // The smaller of width and height keeps the result the same in portrait and landscape,
            // matching smallestScreenWidthDp.
            width = (int) ((widthPixels < heightPixels) ? widthPixels : heightPixels);
        }

        return width;
    }

    /**
     * Sorts the given list in place, highest contact count first; see TopCountryComparator.
     */
    public static void sortCountries(ArrayList<IAContactsManager.TopCountry> sortlist) {
        Collections.sort(sortlist, new TopCountryComparator());
    }

    /**
     * Lists plain number strings with the view-holder pattern: a row is inflated only when there
     * is no convertView to reuse.
     */
    private static class NumberSelectionAdapter extends ArrayAdapter<String> {

        NumberSelectionAdapter(Context context, int resource, List<String> numbers) {
            super(context, resource, numbers);
        }

        @Override
        public @NonNull
        View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.number_selection_row, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.profile_name);
                viewHolder.selectedIcon = (ImageView) view.findViewById(R.id.selected_item);
                view.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            // The selection icon is hidden on every bind, because a reused row could still carry
            // state from its earlier position.
            holder.selectedIcon.setVisibility(View.GONE);
            holder.nameView.setText(getItem(position));

            return view;
        }

        static class ViewHolder {
            TextView nameView;
            ImageView selectedIcon;
        }
    }

    /**
     * Converts using the system display metrics and the user's font scale. With scaledDensity 2,
     * 24 px becomes 12 sp.
     */
    public static float pxToSp(float px) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return px / metrics.scaledDensity;
    }

    /**
     * Inverse of pxToSp: 12 sp at scaledDensity 2 becomes 24 px.
     */
    public static float spToPx(float sp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return sp * metrics.scaledDensity;
    }

    /**
     * Opens a conversation with no forced profile number; it is the same as openChatWithProfile
     * with null.
     */
    public static void openChat(Context context, long chatId, boolean isForSMS, boolean isVoiceMail, boolean sendAndClose) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtras(ConversationFragment.getChatBundle(chatId, isForSMS, isVoiceMail, sendAndClose, null));
        context.startActivity(intent);
    }

    /**
     * Opens a conversation whose bundle carries forceProfileNumber, so the chat screen can send
     * from that number.
     */
    public static void openChatWithProfile(Context context, long chatId, boolean isForSMS, boolean isVoiceMail, boolean sendAndClose, String forceProfileNumber) {
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtras(ConversationFragment.getChatBundle(chatId, isForSMS, isVoiceMail, sendAndClose, forceProfileNumber));
        context.startActivity(intent);
    }

    /**
     * Only Off and DoNotDisturb get an icon. Every other status hides the view and clears its
     * image, so a reused view never shows a stale icon.
     */
    public static void setAvailabilityIcon(Profile profile, ImageView imageView) {
        if (profile.getAvailabilityStatus() == Profile.AvailabilityStatus.Off) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.ic_offline);
        } else if (profile.getAvailabilityStatus() == Profile.AvailabilityStatus.DoNotDisturb) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.dnd_available);
        } else {
            imageView.setVisibility(View.GONE);
            imageView.setImageBitmap(null);
        }
    }

    /**
     * Decides whether the banner container is shown at all, and on some showings swaps its content
     * for the rating banner. Null arguments leave it unchanged.
     */
    public static void showInviteBanner(LinearLayout linearLayout, final Fragment fragment) {
        if (linearLayout == null || fragment == null) {
            return;
        }
        linearLayout.setVisibility(View.GONE);

        boolean shouldShowInvite = false;

        String countKey = null;

        // This call advances the home counter every time, so only every few calls here make the
        // banner visible (see shouldShowInvite).
        if (shouldShowInvite(inviteHomeCountKey)) {
            shouldShowInvite = true;
            countKey = prefShownInviteInHomeKey;
        }

        if (shouldShowInvite) {
            linearLayout.setVisibility(View.VISIBLE);

            // While the rating banner has not been interacted with, every fourth showing replaces
            // the content with it. getAndIncrementCount returns 1, 2, 3, 4…, so the fourth showing
            // is the first. That banner then hides itself after the delay.
            if (!isRatingInteracted()) {
                int count = getAndIncrementCount(countKey);
                if (count % 4 == 0) {
                    addRatingBanner(linearLayout);
                    hideBannerAfterDelay(linearLayout, fragment);
                }
                return;
            }
        }
        else {
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A null chat is reported as open. Left, Inactive and vendor chats are reported as closed.
     */
    public static boolean isChatClosed(Chat mZkChat) {
        return (mZkChat != null &&
                (mZkChat.getChatState() == Chat.ChatState.Left
                        || mZkChat.getChatState() == Chat.ChatState.Inactive
                        || mZkChat.isVendorChat()));
    }

    /**
     * Tablet means a smallest width of at least 600 dp. Before API 13 it falls back to the xlarge
     * screen-size bucket.
     */
    public static boolean isTablet(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            return ((context.getResources().getConfiguration().smallestScreenWidthDp >= 600) ? true : false);
        else {
            // pre-Android 3.2 code
            return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
        }

    }

    /**
     * Used to start new SMS compose activity provide activity from which it is
     * launched
     *
     * @param activity
     */
    public static void startNewSms(Activity activity, boolean isWantToSendShareMyNumberSms) {

        // When the contacts permission is not yet granted, the call stops here and nothing is
        // composed.
        if (!PermissionUtils.requestContactsPermission(activity, PermissionUtils.REQUEST_CODE_501)) {
            return;
        }

        Profile profile = ZalteriaSDK.getProfileManager().getActiveProfile();

        boolean isPstnEnabled = VykeUtils.getResources().getBoolean(R.bool.SIM_PROFILE__pstn__enable);

        // SIM profiles cannot send SMS unless PSTN is enabled, so the user gets an explanation
        // dialog instead of the composer.
        if (profile != null && profile.isSimProfile() && !isPstnEnabled) {
            String appName = VykeUtils.getString(R.string.APP_name);
            String msg = VykeUtils.getString(R.string.SIM_PROFILE__pstn__not_supported);
            DialogUtils.createStringDialogFull(activity, VykeUtils.getString(R.string.APP_name),
                    String.format(msg, appName),
                    VykeUtils.getString(R.string.COMMON_ok),
                    null, null, null);
            return;
        }

        // In dual-pane main menu layouts an ordinary new SMS picks its contact inside the pane.
        // Share-my-number SMS always falls through to the separate activity.
        if (activity instanceof MainMenuItemsActivity) {
            MainMenuItemsActivity mainActivity = (MainMenuItemsActivity) activity;
            if (mainActivity.isDualPane()) {
                if (!isWantToSendShareMyNumberSms) {
                    mainActivity.showSmsContactSelectionInDualPane(isWantToSendShareMyNumberSms);
                    return;
                }
            }
        }

        Intent intent = new Intent(activity, CreateNewMsgActivity.class);
        intent.putExtras(CreateNewSmsBaseFragment.getCreateNewSMSBundle(isWantToSendShareMyNumberSms));
        activity.startActivity(intent);

    }

    /**
     * The activity must be a BaseActivity when an invitation reward is configured, because of the
     * cast below. If a reward is configured but not available, nothing happens.
     */
    public static void inviteFriends(Activity activity) {
        if (InvitationRewards.hasInvitationReward()) {
            if (InvitationRewards.isRewardAvailable()) {
                FragmentManager fm = ((BaseActivity) activity).getSupportFragmentManager();
                InviteFriendsDialogFragment invite = new InviteFriendsDialogFragment();
                invite.show(fm, "invite_friends");
            }
        } else {
            Profile profile = ZalteriaSDK.getProfileManager().getActiveProfile();
            // SIM profiles get the invite screen; every other profile, including a missing one,
            // gets the share-my-number SMS composer.
            if (profile != null && profile.isSimProfile()) {
                Intent intent = new Intent(activity, InviteFriendActivity.class);
                intent.putExtra("is_from_home", false);
                activity.startActivity(intent);
            } else {
                InviteHelper.startNewSms(activity, true);
            }
        }
    }

    /**
     * For SIM profiles only non-Zalteria numbers of the contact are considered. One number is invited
     * directly, several open the picker, and none does nothing. Other profiles ignore the contact
     * and open the share-my-number composer.
     */
    public static void inviteContact(Activity activity, boolean isFromHome, Contact contact) {
        // Same reward handling as inviteFriends, including the BaseActivity requirement and doing
        // nothing when no reward is available.
        if (InvitationRewards.hasInvitationReward()) {
            if (InvitationRewards.isRewardAvailable()) {
                FragmentManager fm = ((BaseActivity) activity).getSupportFragmentManager();
                InviteFriendsDialogFragment invite = new InviteFriendsDialogFragment();
                invite.show(fm, "invite_friends");
            }
        } else {
            Profile profile = ZalteriaSDK.getProfileManager().getActiveProfile();
            List<String> numbers = new ArrayList<>();
            // Identifiers are read for every non-reward path, even though only SIM profiles use
            // the collected numbers.
            List<ContactIdentifier> ids = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact);
            if (ids != null && ids.size() > 0) {
                for (int i = 0; i < ids.size(); i++) {
                    ContactIdentifier cId = ids.get(i);
                    if (!cId.isZalteria())
                        numbers.add(cId.getValue());
                }
            }

            if (profile != null && profile.isSimProfile()) {
                if(numbers.size() == 1) {
                    InviteHelper.sendInvitation(activity, numbers.get(0));
                } else if(numbers.size() > 1) {
                    InviteHelper.showNumberPicker(activity, numbers);
                }
            } else {
                InviteHelper.startNewSms(activity, true);
            }
        }
    }

    /**
     * Returns true only when cached balance info exists and either the balance value is positive
     * or some bundle has SMS left. No cached info returns false without any dialog.
     */
    public static boolean ensureSmsCredit(final Activity activity) {
        BalanceInfo info = AppState.getInstance().balanceInfo;

        if (info != null) {

            boolean hasPsmBundle = false;

            if (info.getBundleList() != null) {
                for (CreditBundle cb : info.getBundleList()) {

                    if (cb.getSms() > 0) {
                        hasPsmBundle = true;
                        break;
                    }
                }
            }

            // Out of credit: a confirm dialog is offered and false is returned at once, so the
            // caller must not send.
            if (!(info.getBalanceValue() > 0) && !hasPsmBundle) {

                DialogUtils.createStringConfirmDialog(activity,
                        VykeUtils.getString(R.string.SMS_Insufficient_blance_msg),
                        VykeUtils.getString(R.string.COMMON_Buy),
                        new CustomDialog.PositiveClickListener() {

                            @Override
                            public void onClick() {
                                // Buy opens the credit screen through SimpleDefaultActivity and
                                // finishes the current activity. This is posted to the UI thread
                                // because the activity is started and finished from the listener.
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Intent intent = SimpleDefaultActivity.getIntent(activity, 43);
                                        activity.startActivity(intent);
                                        activity.finish();
                                    }
                                });

                            }
                        },
                        VykeUtils.getString(R.string.COMMON_cancel),
                        null);

                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Opens the rating screen; the flag records whether the user came from the positive answer. A
     * null context does nothing.
     */
    private static void openRatingDialog(Context context, boolean isWantToOpenFromPositive) {

        if (context == null)
            return;

        Intent ratingIntent = new Intent(context, RatingDialogActivity.class);
        ratingIntent.putExtras(RatingDialogFragment.getBundle(isWantToOpenFromPositive));
        context.startActivity(ratingIntent);
    }

    /**
     * Offers a Buy dialog with the given message. When finishActivityOnCancel is true, the
     * activity is finished after either Buy or Cancel, not only after Cancel.
     */
    public static void showBuyCreditsDialog(int resourceId, final Activity activity, final boolean finishActivityOnCancel) {
        DialogUtils.createStringConfirmDialog(
                activity,
                VykeUtils.getString(resourceId),
                VykeUtils.getString(R.string.COMMON_Buy),
                new CustomDialog.PositiveClickListener() {

                    @Override
                    public void onClick() {
                        Intent i = MainMenuItemsActivity.getMainMenuItemIntent(activity, 43, VykeUtils.getString(R.string.CREDITS_title));
                        activity.startActivity(i);
                        if (finishActivityOnCancel)
                            activity.finish();
                    }
                },
                VykeUtils.getString(R.string.COMMON_cancel),
                new CustomDialog.NegativeClickListener() {

                    @Override
                    public void onClick() {
                        if (finishActivityOnCancel)
                            activity.finish();
                    }
                }
        );
    }

    /**
     * Uses the insufficient-balance message and keeps the current activity open on both buttons.
     */
    public static void showInsufficientBalance(final Activity activity) {
        showBuyCreditsDialog(R.string.CREATE_PROFILE_InsufficientBalance, activity, false);
    }

    /**
     * Hides the banner container 9000 ms (9 s) later. Any earlier pending hide is cancelled first,
     * so at most one is outstanding.
     */
    private static void hideBannerAfterDelay(final LinearLayout linearLayout, final Fragment fragment) {
        cancelBannerTimer();
        bannerTimer = new Timer();
        TimerTask hideBannerTask = new TimerTask() {

            // Timer tasks run on the timer's background thread, so the visibility change is posted
            // to the fragment's UI thread.
            @Override
            public void run() {
                if (linearLayout != null) {
                    // If the fragment is no longer attached to an activity there is no UI thread
                    // to post to, and the banner is left as is.
                    if (fragment.getActivity() == null) {
                        return;
                    }
                    fragment.getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            linearLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        bannerTimer.schedule(hideBannerTask, 9000);
    }

    /**
     * Replaces the container's content with the invite banner. The fragment must be attached here,
     * because getActivity() is dereferenced without a check.
     */
    public static void addInviteBanner(LinearLayout linearLayout, final Fragment bannerFragment) {
        if (linearLayout == null || bannerFragment == null) {
            return;
        }
        linearLayout.removeAllViews();

        // With share-my-number disabled the container is left empty, since removeAllViews already
        // ran.
        if(!bannerFragment.getActivity().getResources().getBoolean(R.bool.SHARE_MY_NUMBER_option_enable)) {
            return;
        }

        View inviteView = LayoutInflater.from(linearLayout.getContext()).inflate(R.layout.invite_friends_banner, null);
        ImageView ivInviteImage = (ImageView) inviteView.findViewById(R.id.invite_friend_image);
        ZalteriaTextView tvInviteText = (ZalteriaTextView) inviteView.findViewById(R.id.tv_invite_text);
        inviteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fragment may have detached by the time the banner is tapped, so its activity
                // is checked again here.
                if (bannerFragment == null || bannerFragment.getActivity() == null) {
                    return;
                }
                InviteHelper.inviteFriends(bannerFragment.getActivity());
            }

        });

        Drawable inviteDrawable;
        // A configured reward shows the gift banner. Otherwise the text depends on the profile
        // type, and a missing profile adds nothing.
        if (InvitationRewards.hasInvitationReward()) {
            tvInviteText.setText(VykeUtils.getString(R.string.INVITATION_BAR_title));
            inviteDrawable = ThemeManager.getThemedDrawable(R.drawable.ic_gift);
        } else {
            Profile profile = ZalteriaSDK.getProfileManager().getActiveProfile();
            if (profile == null) {
                return;
            }
            if (profile.isSimProfile()) {
                tvInviteText.setText(String.format(VykeUtils.getString(R.string.COMMON_Invite_contacts_to_Vyke_android), VykeUtils.getAppName()));
            } else {
                tvInviteText.setText(VykeUtils.getString(R.string.COMMON_ShareMy_Number));
            }

            inviteDrawable = ThemeManager.getTintedDrawable(R.drawable.ic_invite_friend,
                    VykeUtils.getColorById(R.color.contact_invite_friend_icon_color));
        }
        // mutate() gives this drawable its own state, so tinting it does not change other
        // drawables loaded from the same resource.
        ivInviteImage.setImageDrawable(inviteDrawable.mutate());
        linearLayout.addView(inviteView);
    }

    /**
     * Counts calls from 1 and returns true on calls 1, 5, 10 and every multiple of 15 (15, 30,
     * 45…). The incremented count is stored on every call.
     */
    public static boolean shouldShowInviteOnCallScreen() {
        int count = AppPreferences.getInstance().getInt(inviteCallScreenCountKey, 1);
        boolean shouldInvite = false;
        if (count == 1 || count == 5 || count == 10 || (count % 15) == 0) {
            shouldInvite = true;
        }
        AppPreferences.getInstance().putInt(inviteCallScreenCountKey, ++count);
        return shouldInvite;
    }

    /**
     * Counts calls per key from 1. Before anyone is invited it returns true on every fifth call;
     * after, on calls 5, 10, 15 and then 25, 35, 45…, because (count + 5) % 10 is 0 for odd
     * multiples of 5.
     */
    private static boolean shouldShowInvite(String countKey) {
        int count = AppPreferences.getInstance().getInt(countKey, 1);

        boolean shouldInvite = false;
        if (!AppPreferences.getInstance().getBoolean("is_somebody_invited", false)) {
            if (count % 5 == 0) {
                shouldInvite = true;
            }
        } else {
            if (count == 5 || count == 10 || count == 15 || ((count + 5) % 10) == 0) {
                shouldInvite = true;
            }
        }
        // The counter is stored incremented on every call, whether true or false, so the spacing
        // depends on how often this is called.
        AppPreferences.getInstance().putInt(countKey, ++count);
        return shouldInvite;
    }

    /**
     * Replaces the container's content with the rating prompt. Either button opens the rating
     * screen with a flag telling which answer was chosen; neither sets the interacted flag here.
     */
    private static void addRatingBanner(final LinearLayout linearLayout) {
        if (linearLayout == null) {
            return;
        }
        linearLayout.removeAllViews();

        final Context context = linearLayout.getContext();
        View ratingView = LayoutInflater.from(context).inflate(R.layout.rating_view1, null);

        ZalteriaTextView ivRating = (ZalteriaTextView) ratingView.findViewById(R.id.tv_rating);
        ZalteriaButton notReallyButton = (ZalteriaButton) ratingView.findViewById(R.id.rating_not_really);
        ZalteriaButton yesButton = (ZalteriaButton) ratingView.findViewById(R.id.rating_yes);

        ivRating.setText(String.format(VykeUtils.getString(R.string.RATING_BANNER_title), VykeUtils.getAppName()));
        // Only the Yes button gets the generated state drawable as its background.
        ButtonDrawable bd = new ButtonDrawable(linearLayout.getContext());
        VykeUtils.setBackgroundCompat(yesButton, bd.getStateDrawable());

        notReallyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InviteHelper.openRatingDialog(context, false);
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InviteHelper.openRatingDialog(context, true);
            }
        });

        linearLayout.addView(ratingView);
    }

    /**
     * Stops any pending hide task and clears the field. When no timer exists it does nothing.
     */
    public static void cancelBannerTimer() {
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
    }

    /**
     * Returns the stored count before incrementing it; it starts at 1, so the first call returns 1
     * and stores 2.
     */
    private static int getAndIncrementCount(String countKey) {
        int count = AppPreferences.getInstance().getInt(countKey, 1);
        AppPreferences.getInstance().putInt(countKey, ++count);
        return (count - 1);
    }

    /**
     * Only the drawable's bounds are set; its bitmap is not resampled. The size applies wherever
     * the bounds are honored, such as compound drawables.
     */
    public static Drawable getScaledDrawable(int drawableId, int width, int height) {
        Drawable drawable = VykeUtils.getResources().getDrawable(drawableId);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    /**
     * Sends one invite for a single number after converting it to bare format. An empty result
     * returns early with no invite and no toast.
     */
    private static void sendInvitation(Activity activity, String item) {
        List<String> numbers = new ArrayList<>();
        String number = InnerAPI.getContactsManager().toBareFormat(item);
        if (TextUtils.isEmpty(number)) {
            return;
        }
        numbers.add(number);
        if (numbers.isEmpty()) {
            return;
        }
        InnerAPI.getAccountManager().invite(numbers);
        Toast.makeText(activity, "Invitation Sent", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets equal top and bottom padding from 33 converted with VykeUtils.pxToDp. Left and right
     * are set to 0, overwriting any existing horizontal padding.
     */
    public static void applyDefaultPadding(View view) {
        int padding = (int)VykeUtils.pxToDp(33);
        view.setPadding(0, padding, 0, padding);
    }

    private static boolean isRatingInteracted() {
        return AppPreferences.getInstance().getBoolean(PREF_IS_RATING_INTERACTED, false);
    }

    public static void setRatingInteracted() {
        AppPreferences.getInstance().putBoolean(PREF_IS_RATING_INTERACTED, true);
    }

    public static void sendSupportEmail(Activity activity) {
        String subject = VykeUtils.getString(R.string.SUPPORT_email_support);
        // The subject used is the app name plus the support menu label.
        subject = VykeUtils.getAppName() + " " + VykeUtils.getString(R.string.MENU_support);
        String email = VykeUtils.getString(R.string.SUPPORT_EMAIL_email);
        // The body template is filled in this order: device name, OS version, version code,
        // version name, registered phone number.
        String body = String.format(VykeUtils.getString(R.string.SUPPORT_MAIL_body_content),
                "Android " + VykeUtils.getDeviceName(),
                AppInfo.getOsVersionSafe(),
                AppInfo.getVersionCode(),
                AppInfo.getVersionName(),
                ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber());
        VykeUtils.sendEmail(new String[] { email }, subject, body, activity);
    }

    /**
     * Sizes the round image to 17% of the screen width. On tablets it uses the shorter side, so
     * landscape does not enlarge it. For 1080 px this gives 183 px. The view's layout params must
     * be RelativeLayout.LayoutParams.
     */
    public static void resizeRoundImage(ZalteriaRoundImageView imageView, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float width = metrics.widthPixels;
        if (InviteHelper.isTablet(activity.getApplicationContext())) {
            width = Math.min((float) metrics.widthPixels, (float) metrics.heightPixels);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
        params.width = params.height = (int) (width * 0.17);
        imageView.setLayoutParams(params);
    }

}
