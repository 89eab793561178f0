package com.belbelio.android;

import com.wantok.vtl.R;

/**
 * Attribute arrays for obtainStyledAttributes, kept by hand because the attributes are declared
 * outside any declare-styleable (res/values/attrs_widgets.xml). obtainStyledAttributes needs each
 * array in ascending id order; the readers use the array positions as indexes.
 */
public class StyleableIds {

    public static class Styleables {

        /**
         * SwitchButton: 1 track drawable, 2 thumb drawable, 3 thumb margin. Index 0,
         * android:checked, is read by CompoundButton itself.
         */
        public static final int[] switchButtonAttrs = {
                android.R.attr.checked, R.attr.switchTrackDrawable, R.attr.switchThumbDrawable,
                R.attr.switchThumbMargin
        };

        /** ZalteriaListView: 0 back view id, 1 front view id. */
        public static final int[] zalteriaListView = {
                R.attr.swipeBackView, R.attr.swipeFrontView
        };

        /** ZalteriaCircleViewWithShadow: 0 shadow level. */
        public static final int[] circleViewWithShadow = {
                R.attr.shadowLevel
        };
    }
}
