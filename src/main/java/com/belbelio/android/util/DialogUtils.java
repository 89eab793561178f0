package com.belbelio.android.util;

import android.content.Context;

import com.belbelio.android.widget.AppDialog;
import com.belbelio.android.widget.AppDialog.NegativeClickListener;
import com.belbelio.android.widget.AppDialog.PositiveClickListener;
import com.wantok.vtl.R;

/**
 * Static factories over AppDialog.Builder. Every dialog built here calls setCancelable(false) and
 * show(), and the dialog that show() returns is handed back to the caller.
 */
public class DialogUtils {

    // Dialogs with message and default OK button
    public static AppDialog createMessageDialog(Context context, int message) {
        // Single-button int helpers all pass -1 with a null listener for the negative button, so
        // only the OK button is configured.
        return createFullDialog(context, R.string.APP_name, message, R.string.COMMON_ok, null, -1, null);
    }

    public static AppDialog createTitledMessageDialog(Context context, int title, int message) {
        return createFullDialog(context, title, message, R.string.COMMON_ok, null, -1, null);
    }

    /**
     * This builds directly rather than through createFullDialog, so neither a negative button nor
     * a negative listener is ever set.
     */
    public static AppDialog createPositiveDialog(final Context context, final int title, final int message, final int positiveButton,
                                                 final PositiveClickListener posClickListener) {

        return new AppDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton)
                .setPositiveListener(posClickListener)
                .setCancelable(false)
                .show();
    }

    /**
     * This is the int-resource base that the other int helpers delegate to. The title, message and
     * buttons are string resource ids.
     */
    public static AppDialog createFullDialog(final Context context, final int title, final int message,
                                             final int positiveButton, final PositiveClickListener posClickListener,
                                             final int negativeButton, final NegativeClickListener negClickListener) {

        return new AppDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton)
                .setNegativeButton(negativeButton)
                .setPositiveListener(posClickListener)
                .setNegativeListener(negClickListener)
                .setCancelable(false)
                .show();
    }


    public static AppDialog createDialogWithListener(Context context, int title, int message, PositiveClickListener positiveClickListener) {
        return createFullDialog(context, title, message, R.string.COMMON_ok, positiveClickListener, -1, null);
    }

    /**
     * The title is always R.string.APP_name, and only the message and buttons are chosen by the
     * caller.
     */
    public static AppDialog createConfirmDialog(final Context context, final int message,
                                                final int positiveButton, final PositiveClickListener posClickListener,
                                                final int negativeButton, final NegativeClickListener negClickListener) {

        return createFullDialog(context, R.string.APP_name, message, positiveButton, posClickListener, negativeButton, negClickListener);
    }

    public static AppDialog createMessageDialogWithListener(Context context, int message, PositiveClickListener positiveClickListener) {
        return DialogUtils.createFullDialog(context, R.string.APP_name, message, R.string.COMMON_ok, positiveClickListener, -1, null);
    }

    /**
     * A null message returns null without building or showing anything, so callers must handle a
     * null dialog. The title and button text are looked up through AppUtils.getString.
     */
    public static AppDialog createStringMessageDialog(Context context, String message) {
        return message != null ? createStringDialogFull(context, AppUtils.getString(R.string.APP_name),
                message, AppUtils.getString(R.string.COMMON_ok), null, null, null) : null;
    }

    public static AppDialog createStringMessageDialogWithListener(Context context, String message, PositiveClickListener positiveClickListener) {
        return message != null ? DialogUtils.createStringDialogFull(context, AppUtils.getString(R.string.APP_name), message, AppUtils.getString(R.string.COMMON_ok),
                positiveClickListener, null, null) : null;
    }

    public static AppDialog createTitledStringDialog(Context context, String title, String message) {
        return message != null ? createStringDialogFull(context, title, message, AppUtils.getString(R.string.COMMON_ok), null,
                null, null) : null;
    }

    public static AppDialog createTitledStringDialogWithListener(Context context, String title, String message, PositiveClickListener positiveClickListener) {
        return message != null ? DialogUtils.createStringDialogFull(context, title, message, AppUtils.getString(R.string.COMMON_ok), positiveClickListener, null, null)
                : null;
    }

    /**
     * Unlike the other String helpers, this one has no null check on message and always builds a
     * dialog.
     */
    public static AppDialog createStringConfirmDialog(final Context context, final String message,
                                                      final String positiveButton, final PositiveClickListener posClickListener,
                                                      final String negativeButton, final NegativeClickListener negClickListener) {

        return createStringDialogFull(context, AppUtils.getString(R.string.APP_name), message, positiveButton,
                posClickListener, negativeButton, negClickListener);
    }

    /**
     * This is the String base for the helpers above. Single-button callers pass null for the
     * negative button and its listener.
     */
    public static AppDialog createStringDialogFull(final Context context, final String title, final String message,
                                                   final String positiveButton, final PositiveClickListener posClickListener,
                                                   final String negativeButton, final NegativeClickListener negClickListener) {

        return new AppDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton)
                .setNegativeButton(negativeButton)
                .setPositiveListener(posClickListener)
                .setNegativeListener(negClickListener)
                .setCancelable(false)
                .show();
    }
}
