/*
 * Builds and immediately shows non-cancelable dialogs in two families. The resource-id family
 * routes through createFullDialog, except createPositiveDialog, which builds its own chain with no
 * negative button. The String family routes through createStringDialogFull. For single-button
 * dialogs, resource variants pass -1 and a null listener as the negative side, and String variants
 * pass null for both. Convenience variants fill in the app name as title and COMMON_ok as the
 * button, so callers only supply what differs.
 */
package com.belbelio.android.util;

import android.content.Context;

import com.belbelio.android.widget.CustomDialog;
import com.belbelio.android.widget.CustomDialog.NegativeClickListener;
import com.belbelio.android.widget.CustomDialog.PositiveClickListener;
import com.wantok.vtl.R;

/**
 * Static factories over CustomDialog.CustomDialogBuilder. Every dialog built here calls setCancelable(false) and
 * show(), and the dialog that show() returns is handed back to the caller.
 */
public class DialogUtils {

    // Dialogs with message and default OK button
    public static CustomDialog createMessageDialog(Context context, int message) {
        // Title is the app name, the button is COMMON_ok, and no positive listener is attached.
        return createFullDialog(context, R.string.APP_name, message, R.string.COMMON_ok, null, -1, null);
    }

    /**
     * Same as createMessageDialog, but with a caller-chosen title resource.
     */
    public static CustomDialog createTitledMessageDialog(Context context, int title, int message) {
        return createFullDialog(context, title, message, R.string.COMMON_ok, null, -1, null);
    }

    /**
     * Never calls setNegativeButton or setNegativeListener, unlike createFullDialog, so the
     * negative side keeps whatever the builder starts with.
     */
    public static CustomDialog createPositiveDialog(final Context context, final int title, final int message, final int positiveButton,
                                                 final PositiveClickListener posClickListener) {

        return new CustomDialog.CustomDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton)
                .setPositiveListener(posClickListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Passes every argument to the builder unchanged, with no checks. Because show() runs before
     * returning, the caller receives an already visible dialog and should not show it again.
     */
    public static CustomDialog createFullDialog(final Context context, final int title, final int message,
                                             final int positiveButton, final PositiveClickListener posClickListener,
                                             final int negativeButton, final NegativeClickListener negClickListener) {

        return new CustomDialog.CustomDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton)
                .setNegativeButton(negativeButton)
                .setPositiveListener(posClickListener)
                .setNegativeListener(negClickListener)
                .setCancelable(false)
                .show();
    }


    /**
     * Same as createTitledMessageDialog, plus a listener for the COMMON_ok button.
     */
    public static CustomDialog createDialogWithListener(Context context, int title, int message, PositiveClickListener positiveClickListener) {
        return createFullDialog(context, title, message, R.string.COMMON_ok, positiveClickListener, -1, null);
    }

    /**
     * The title is fixed to the app name; the caller supplies both buttons and both listeners.
     */
    public static CustomDialog createConfirmDialog(final Context context, final int message,
                                                final int positiveButton, final PositiveClickListener posClickListener,
                                                final int negativeButton, final NegativeClickListener negClickListener) {

        return createFullDialog(context, R.string.APP_name, message, positiveButton, posClickListener, negativeButton, negClickListener);
    }

    public static CustomDialog createMessageDialogWithListener(Context context, int message, PositiveClickListener positiveClickListener) {
        // Same result as createDialogWithListener called with R.string.APP_name as the title.
        return DialogUtils.createFullDialog(context, R.string.APP_name, message, R.string.COMMON_ok, positiveClickListener, -1, null);
    }

    /**
     * A null message returns null without building or showing anything, so callers must handle a
     * null dialog. The title and button text are looked up through VykeUtils.getString.
     */
    public static CustomDialog createStringMessageDialog(Context context, String message) {
        return message != null ? createStringDialogFull(context, VykeUtils.getString(R.string.APP_name),
                message, VykeUtils.getString(R.string.COMMON_ok), null, null, null) : null;
    }

    /**
     * Like createStringMessageDialog, a null message returns null and shows nothing; otherwise the
     * listener is attached to the COMMON_ok button.
     */
    public static CustomDialog createStringMessageDialogWithListener(Context context, String message, PositiveClickListener positiveClickListener) {
        return message != null ? DialogUtils.createStringDialogFull(context, VykeUtils.getString(R.string.APP_name), message, VykeUtils.getString(R.string.COMMON_ok),
                positiveClickListener, null, null) : null;
    }

    public static CustomDialog createTitledStringDialog(Context context, String title, String message) {
        // Only the message is checked for null; the title goes to the builder as given.
        return message != null ? createStringDialogFull(context, title, message, VykeUtils.getString(R.string.COMMON_ok), null,
                null, null) : null;
    }

    public static CustomDialog createTitledStringDialogWithListener(Context context, String title, String message, PositiveClickListener positiveClickListener) {
        // Same null rule as createTitledStringDialog, plus a listener for the COMMON_ok button.
        return message != null ? DialogUtils.createStringDialogFull(context, title, message, VykeUtils.getString(R.string.COMMON_ok), positiveClickListener, null, null)
                : null;
    }

    public static CustomDialog createStringConfirmDialog(final Context context, final String message,
                                                      final String positiveButton, final PositiveClickListener posClickListener,
                                                      final String negativeButton, final NegativeClickListener negClickListener) {

        // Unlike the other String variants, this one does not check the message for null, so a
        // null message reaches the builder.
        return createStringDialogFull(context, VykeUtils.getString(R.string.APP_name), message, positiveButton,
                posClickListener, negativeButton, negClickListener);
    }

    public static CustomDialog createStringDialogFull(final Context context, final String title, final String message,
                                                   final String positiveButton, final PositiveClickListener posClickListener,
                                                   final String negativeButton, final NegativeClickListener negClickListener) {

        // String counterpart of createFullDialog. The single-button String variants reach here
        // with null negativeButton and negClickListener.
        return new CustomDialog.CustomDialogBuilder(context)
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
