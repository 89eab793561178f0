/*
 * Loads the app's font files from assets on first use and keeps each Typeface in a static field,
 * so later calls reuse it. The asset paths come from string resources. applyTypeface maps a small
 * integer code to one of the cached faces and sets it on a TextView.
 */
package com.belbelio.android.util;

import android.graphics.Typeface;
import android.widget.TextView;

import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;

public class TypefaceCache {
    /**
     * Each field stays null until its first getter call and is then created once per process.
     */
    private static Typeface boldTypeface;
    private static Typeface italicTypeface;
    private static Typeface regularTypeface;

    private TypefaceCache() {
    }

    public static Typeface getBoldTypeface() {
        if (boldTypeface == null) {
            // createFromAsset reads the font file named by the string resource and throws if no
            // asset exists at that path.
            boldTypeface = Typeface.createFromAsset(VykeApplication.getInstance().getAssets(), VykeUtils.getString(R.string.zalteria_bold_font));
        }
        return boldTypeface;
    }

    public static Typeface getItalicTypeface() {
        if (italicTypeface == null) {
            italicTypeface = Typeface.createFromAsset(VykeApplication.getInstance().getAssets(), VykeUtils.getString(R.string.zalteria_italic_font));
        }
        return italicTypeface;
    }

    public static Typeface getRegularTypeface() {
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(VykeApplication.getInstance().getAssets(), VykeUtils.getString(R.string.zalteria_regular_font));
        }
        return regularTypeface;
    }

    // shares the bold typeface cache
    public static Typeface getActionBarTitleTypeface() {
        // Loads from the action bar title resource only when the bold field is still empty.
        // Otherwise it returns the bold face already cached, whichever resource that came from.
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(VykeApplication.getInstance().getAssets(), VykeUtils.getString(R.string.zalteria_action_bar_title_font));
        }
        return boldTypeface;
    }

    public static void applyTypeface(TextView textView, int type) {
        // 0 selects regular, 1 bold and 2 italic, and any other value also gets italic. The style
        // argument is NORMAL in every case.
        switch (type) {
            case 0: {
                textView.setTypeface(getRegularTypeface(), Typeface.NORMAL);
                break;
            }
            case 1: {
                textView.setTypeface(getBoldTypeface(), Typeface.NORMAL);
                break;
            }
            case 2: {
                textView.setTypeface(getItalicTypeface(), Typeface.NORMAL);
                break;
            }
            default: {
                textView.setTypeface(getItalicTypeface(), Typeface.NORMAL);
                break;
            }
        }
    }

}
