/*
 * Shows a full-screen, transparent dialog in which the user picks how calls go out: Wi-Fi or
 * mobile data (mode 0), local access through a call-through number (mode 1) or callback (mode 2).
 * The host passes tablet, dual-pane and frame-width values through getBundle. onCreate reads them,
 * and onCreateView then tints the rows, disables the ones that are unavailable and ticks the saved
 * mode. Tapping a row stores the chosen mode in AppPreferences, moves the tick and dismisses the
 * dialog, while the help row asks the host to show help instead. The host activity must implement
 * OnDialogListener, and it gets onFinished when the fragment detaches unless help was chosen.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

public class NetworkSwitchFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Tags stored on the clickable views in onCreateView and read back in onClick to tell which
     * row was tapped, so the five values must stay distinct.
     */
    private final int VIEW_TAG_CANCEL = 0;
    private final int VIEW_TAG_GSM = 1;
    private final int VIEW_TAG_LOCAL_ACCESS = 2;
    private final int VIEW_TAG_CALLBACK = 3;
    private final int VIEW_TAG_HELP = 4;
    /**
     * Set by the help row so that showUpdate, run from onDetach, skips onFinished when the dialog
     * closes for help.
     */
    private boolean mIsHelpClicked = false;
    private OnDialogListener mOnDialogListener;
    public static final String KEY_IS_TABLET = "is_tablet";
    public static final String KEY_IS_DUAL_PANE = "is_dual_pane";
    public static final String KEY_FRAME_WIDTH = "frame_width";
    private LinearLayout mTopLayout;
    private ImageView mGCMSelectIcon, mLocalAccessSelectIcon, mCallbackSelectIcon;
    private boolean mIsTablet = false, mIsDualPane = false;
    /**
     * The default -1 means no width was given. Only a positive value combined with dual pane adds
     * padding in onCreateView.
     */
    private float mFrameWidth = -1;

    /**
     * Builds the arguments that onCreate reads back. A fragment created without this bundle keeps
     * the phone layout, a single pane and no padding.
     */
    public static Bundle getBundle(boolean isTablet, boolean isDualPane, float frameWidth) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_TABLET, isTablet);
        args.putBoolean(KEY_IS_DUAL_PANE, isDualPane);
        args.putFloat(KEY_FRAME_WIDTH, frameWidth);
        return args;
    }

    /**
     * Persists the mode first, so the next onCreateView reads it back as the current selection,
     * and then moves the tick right away.
     */
    private void saveNetworkMode(int network_mode) {
        AppPreferences.getInstance().putInt(AppPreferences.KEY_NETWORK_MODE, network_mode);
        setNetworkMode(network_mode);
    }

    // 0 = wifi / mobile data, 1 = local access (call through), 2 = callback
    private void setNetworkMode(int network_mode) {
        // Modes 0 to 2 each show exactly one tick, and any other stored value, for example 5,
        // hides all three. INVISIBLE rather than GONE keeps the space each tick takes in its row.
        mGCMSelectIcon.setVisibility(network_mode == 0 ? View.VISIBLE : View.INVISIBLE);
        mLocalAccessSelectIcon.setVisibility(network_mode == 1 ? View.VISIBLE : View.INVISIBLE);
        mCallbackSelectIcon.setVisibility(network_mode == 2 ? View.VISIBLE : View.INVISIBLE);
    }

    private void showUpdate() {
        // A null listener or an earlier tap on help means the host gets no onFinished call.
        if (mOnDialogListener != null && !mIsHelpClicked) {
            mOnDialogListener.onFinished();
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnDialogListener, or this cast throws
        // ClassCastException as the fragment attaches.
        mOnDialogListener = (OnDialogListener) activity;
    }

    @Override
    public void onClick(View v) {
        // Only views given an Integer tag in onCreateView are wired to this listener, so the
        // unboxing here always has a value.
        int viewTag = (Integer) v.getTag();
        switch (viewTag) {
            case VIEW_TAG_CANCEL:
                break;
            case VIEW_TAG_GSM:
                saveNetworkMode(0);
                break;
            case VIEW_TAG_LOCAL_ACCESS:
                saveNetworkMode(1);
                break;
            case VIEW_TAG_CALLBACK:
                saveNetworkMode(2);
                break;
            case VIEW_TAG_HELP:
                mIsHelpClicked = true;
                mOnDialogListener.showHelp();
                break;
        }
        // Every branch, cancel included, ends by closing the dialog, and detaching then reports
        // onFinished unless help was chosen.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsTablet = getArguments().getBoolean(KEY_IS_TABLET, false);
            mIsDualPane = getArguments().getBoolean(KEY_IS_DUAL_PANE, false);
            mFrameWidth = getArguments().getFloat(KEY_FRAME_WIDTH, -1);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, which is why the
        // title is removed here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        final View view = inflater.inflate(R.layout.dialog_fragment_network_switch, null);
        // Local access is offered only when the SDK returns a non-empty call-through number. A
        // null or empty number greys the icon and text and leaves the row without a click
        // listener.
        boolean isCallThroughAvailable = !TextUtils.isEmpty(InnerAPI.getVykeManager().getCallThroughNumber());
        RelativeLayout gsmLayout = view.findViewById(R.id.gsm_layout);
        RelativeLayout localAccessLayout = view.findViewById(R.id.local_access_layout);
        RelativeLayout callbakcLayout = view.findViewById(R.id.callback_layout);
        RelativeLayout helpLayout = view.findViewById(R.id.help_layout);
        mTopLayout = view.findViewById(R.id.network_switch_top_layout);
        mGCMSelectIcon = view.findViewById(R.id.wifi_mobile_data_select_icon);
        mLocalAccessSelectIcon = view.findViewById(R.id.local_access_select_icon);
        mCallbackSelectIcon = view.findViewById(R.id.callback_select_icon);
        ImageView cancelImg = view.findViewById(R.id.cancel_image);
        ImageView gsmImg = view.findViewById(R.id.wifi_mobile_data_icon);
        ImageView localAccessImg = view.findViewById(R.id.local_access_icon);
        ImageView callbackImg = view.findViewById(R.id.callback_icon);
        int primaryColor = VykeUtils.getColorById(R.color.network_switch_screen_item_color);
        int disabledMenuColor = Color.parseColor("#666666");
        cancelImg.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_cancel, primaryColor));
        gsmImg.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_gsm, primaryColor));
        mGCMSelectIcon.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_tick, primaryColor));
        mLocalAccessSelectIcon.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_tick, primaryColor));
        mCallbackSelectIcon.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_tick, primaryColor));
        if (isCallThroughAvailable) {
            localAccessImg.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_local_access, primaryColor));
        } else {
            localAccessImg.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_local_access, disabledMenuColor));
            ZalteriaTextView localAccesstxt = view.findViewById(R.id.local_access_text);
            localAccesstxt.setTextColor(disabledMenuColor);
        }
        callbackImg.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_callback, primaryColor));
        cancelImg.setTag(VIEW_TAG_CANCEL);
        gsmLayout.setTag(VIEW_TAG_GSM);
        localAccessLayout.setTag(VIEW_TAG_LOCAL_ACCESS);
        callbakcLayout.setTag(VIEW_TAG_CALLBACK);
        helpLayout.setTag(VIEW_TAG_HELP);
        cancelImg.setOnClickListener(this);
        gsmLayout.setOnClickListener(this);
        if (isCallThroughAvailable) {
            localAccessLayout.setOnClickListener(this);
        }
        callbakcLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        // On tablets, local access and callback are both greyed and their listeners cleared,
        // overriding the call-through check above. Only the Wi-Fi/mobile data, cancel and help
        // rows then reach onClick.
        if (mIsTablet) {
            localAccessImg.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_local_access, disabledMenuColor));
            ZalteriaTextView localAccesstxt = view.findViewById(R.id.local_access_text);
            localAccesstxt.setTextColor(disabledMenuColor);
            callbackImg.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_callback, disabledMenuColor));
            ZalteriaTextView callbackTxt = view.findViewById(R.id.callback_text);
            callbackTxt.setTextColor(disabledMenuColor);
            localAccessLayout.setOnClickListener(null);
            callbakcLayout.setOnClickListener(null);
        }
        // Mode 0 is used when no mode has been saved yet.
        int currentNetworkMode = AppPreferences.getInstance().getInt(AppPreferences.KEY_NETWORK_MODE, 0);
        setNetworkMode(currentNetworkMode);
        // Adds right padding of the frame width, truncated to int (320.7 becomes 320), so the
        // content is drawn that many pixels in from the right edge.
        if (mIsDualPane && mFrameWidth > 0) {
            view.setPadding(0, 0, (int) mFrameWidth, 0);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        showUpdate();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // When a target fragment is set, its onResume is called directly however the dialog was
        // closed.
        if (getTargetFragment() != null) {
            getTargetFragment().onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Dismiss when the touch lands outside the top layout
            getView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    int[] location = new int[2];
                    // Both sides are in screen coordinates. With the top layout at (100, 200) and
                    // 300x400 in size, a touch at (50, 300) dismisses, while a touch at (250, 500)
                    // returns false and the touch goes on to the children.
                    mTopLayout.getLocationOnScreen(location);
                    if (rawX < location[0] || rawX > location[0] + mTopLayout.getWidth() || rawY < location[1] || rawY > location[1] + mTopLayout.getHeight()) {
                        dismiss();
                        return true;
                    }
                    return false;
                }
            });
            // The window fills the screen with a transparent background, so the dialog's own
            // outside-touch cancel would never see an outside touch. It is turned off, and the
            // touch listener above decides instead.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Implemented by the host activity. onFinished is called after a detach without help, and
     * showHelp is called when the help row is tapped.
     */
    public interface OnDialogListener {
        public void onFinished();

        public void showHelp();
    }
}
