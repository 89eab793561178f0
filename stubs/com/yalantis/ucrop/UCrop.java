/*
 * Stand-in for uCrop (com.github.yalantis:ucrop), which the Maven registry reachable here does not
 * serve. It has only the members the app calls (app.mediapicker.MediaPickerFragment): a crop
 * request built with of(source, destination).withOptions(options) starts UCropActivity, which
 * shows the image under a movable crop frame and writes the cropped JPEG to the destination;
 * getOutput reads the destination back from the result. UCropActivity must be declared in the
 * manifest.
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/** A crop request: the image to crop, where to write the result, and the crop screen's options. */
public class UCrop {

    /** Distinct from the media picker's own request codes (4883 to 4885). */
    public static final int REQUEST_CROP = 4890;

    static final String EXTRA_INPUT_URI = "ucrop.input";
    static final String EXTRA_OUTPUT_URI = "ucrop.output";

    private final Bundle mExtras = new Bundle();

    public static UCrop of(@NonNull Uri source, @NonNull Uri destination) {
        return new UCrop(source, destination);
    }

    private UCrop(Uri source, Uri destination) {
        mExtras.putParcelable(EXTRA_INPUT_URI, source);
        mExtras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public UCrop withOptions(@NonNull Options options) {
        mExtras.putAll(options.mExtras);
        return this;
    }

    /** Starts the crop screen; the fragment gets its result under requestCode. */
    @SuppressWarnings("deprecation")
    public void start(@NonNull Context context, @NonNull Fragment fragment, int requestCode) {
        Intent intent = new Intent(context, UCropActivity.class).putExtras(mExtras);
        fragment.startActivityForResult(intent, requestCode);
    }

    /** The cropped image's Uri (the destination given to of()), or null. */
    @Nullable
    public static Uri getOutput(@NonNull Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    /**
     * Crop screen settings. Colours left unset keep the crop screen's defaults; an aspect ratio
     * or a maximum size is applied only when set.
     */
    public static class Options {

        static final String EXTRA_QUALITY = "ucrop.quality";
        static final String EXTRA_RATIO_X = "ucrop.ratio_x";
        static final String EXTRA_RATIO_Y = "ucrop.ratio_y";
        static final String EXTRA_MAX_WIDTH = "ucrop.max_width";
        static final String EXTRA_MAX_HEIGHT = "ucrop.max_height";
        static final String EXTRA_TOOLBAR_COLOR = "ucrop.toolbar_color";
        static final String EXTRA_STATUS_BAR_COLOR = "ucrop.status_bar_color";
        static final String EXTRA_TOOLBAR_WIDGET_COLOR = "ucrop.toolbar_widget_color";
        static final String EXTRA_FRAME_COLOR = "ucrop.frame_color";
        static final String EXTRA_BACKGROUND_COLOR = "ucrop.background_color";

        private final Bundle mExtras = new Bundle();

        /** JPEG quality of the result, 0 to 100. */
        public void setCompressionQuality(int compressQuality) {
            mExtras.putInt(EXTRA_QUALITY, compressQuality);
        }

        /** Width to height ratio of the crop frame. */
        public void withAspectRatio(float x, float y) {
            mExtras.putFloat(EXTRA_RATIO_X, x);
            mExtras.putFloat(EXTRA_RATIO_Y, y);
        }

        /** A larger crop is scaled down to fit within this size. */
        public void withMaxResultSize(int width, int height) {
            mExtras.putInt(EXTRA_MAX_WIDTH, width);
            mExtras.putInt(EXTRA_MAX_HEIGHT, height);
        }

        public void setToolbarColor(int color) {
            mExtras.putInt(EXTRA_TOOLBAR_COLOR, color);
        }

        public void setStatusBarColor(int color) {
            mExtras.putInt(EXTRA_STATUS_BAR_COLOR, color);
        }

        /** Colour of the toolbar's title and buttons. */
        public void setToolbarWidgetColor(int color) {
            mExtras.putInt(EXTRA_TOOLBAR_WIDGET_COLOR, color);
        }

        /** Colour of the crop frame. */
        public void setActiveWidgetColor(int color) {
            mExtras.putInt(EXTRA_FRAME_COLOR, color);
        }

        public void setRootViewBackgroundColor(int color) {
            mExtras.putInt(EXTRA_BACKGROUND_COLOR, color);
        }
    }
}
