/*
 * Lets the user crop a photo and returns the saved crop to the caller. On a fresh start it shows
 * GetImageDialogFragment. The gallery and camera results arrive in onActivityResult, which copies
 * the image bytes into mFileTemp. startCropImage then decodes that file into mBitmap and shows it
 * in the crop view. Save crops mBitmap through the view into finalBitmap, and saveImage writes it
 * to a private file. The resulting path is sent both as a local broadcast and as the activity
 * result. onCreate must create mFileTemp before any result arrives, because both request codes
 * write into it.
 */
package com.belbelio.android.ui.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.imagecrop.ZalteriaCropImageView;
import com.belbelio.android.ui.fragments.GetImageDialogFragment;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick or take a photo, crop it in a ZalteriaCropImageView and get the saved file path
 * back under the "file" extra with RESULT_OK.
 */
public class CropImageActivity extends BaseActivity {

    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    /**
     * Intent extra key. The value "circular" selects a circle. Any other non-empty value selects a
     * rectangle. A missing or empty value leaves the view's own default.
     */
    public static final String INTENT_CROP_KEY_FOCUS_AREA = "crop_focus_area";
    public static final String INTENT_CROP_VALUE_FOCUS_AREA_CIRCULAR = "circular";
    public static final String INTENT_CROP_VALUE_FOCUS_AREA_RECTANGULAR = "rectangular";

    /**
     * onActivityResult acts only on these two codes. Any other code passes the switch untouched
     * and goes straight to the super call.
     */
    public static final int REQUEST_CODE_GALLERY = 0x1;
    public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;

    public static final int REQUEST_CODE_CROP_IMAGE = 0x3;

    private ZalteriaCropImageView mImageView;

    /**
     * The decoded, resized source image. It stays null until a load succeeds, and the save button
     * finishes without a result while it is null.
     */
    private Bitmap mBitmap;
    /**
     * The cropped output. It is set by the save click just before saveImage reads it.
     */
    private Bitmap finalBitmap;
    /**
     * Scratch file that receives the picked or captured image bytes. Its name embeds the creation
     * time in whole seconds.
     */
    private File mFileTemp;

    private String mImagePath;

    /**
     * Copies in 1024-byte chunks until read returns -1. For example, 2500 bytes are written as
     * 1024, 1024 and 452. Neither stream is flushed or closed here, so callers close both
     * afterwards.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Called only when savedInstanceState is null. After recreation the fragment manager restores
     * the existing "get_image" dialog instead of showing a second one.
     */
    private void editImage() {
        FragmentManager fm = getSupportFragmentManager();
        GetImageDialogFragment imageFragment = new GetImageDialogFragment();
        imageFragment.show(fm, "get_image");
    }

    private void saveImage() {

        // Milliseconds are divided by 1000 to get whole seconds. For example, 12345678 ms gives
        // "temp_image_profile12345.jpg", so two saves within the same second produce the same
        // name.
        String path = "temp_image_profile" + System.currentTimeMillis() / 1000 + ".jpg";
        String abs = VykeUtils.saveBitmapToPrivateFile(this, finalBitmap, path);

        // The same intent serves as both the local broadcast and the activity result, so receivers
        // and the caller read the same "file" extra.
        Intent i = new Intent("image");
        i.putExtra("file", abs);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        setResult(RESULT_OK, i);
        finish();
    }

    private void startCropImage() {

        mImagePath = mFileTemp.getPath();

        // Loads from mFileTemp's path. If decoding yields null, the activity finishes with no
        // result set.
        mBitmap = VykeUtils.loadResizedBitmap(this, mImagePath);
        mImageView.setImageBitmap(mBitmap);

        if (mBitmap == null) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        // A non-OK result, such as a cancel, returns early. It leaves the activity open and also
        // skips the super call at the end.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_GALLERY:

                // Any exception while opening or copying the gallery content ends the activity.
                try {
                    InputStream inputStream = getContentResolver().openInputStream(imageReturnedIntent.getData());
                    FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
                    copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();

                    startCropImage();

                } catch (Exception e) {
                    finish();
                }

                break;

            case REQUEST_CODE_TAKE_PICTURE:

                try {
                    // The camera image is read from the URI stored under "photo_uri" in
                    // AppPreferences. An empty value skips the copy entirely.
                    String public_store_photo_uri = AppPreferences.getInstance().getString("photo_uri", "");

                    if (!TextUtils.isEmpty(public_store_photo_uri)) {
                        InputStream inputStream = getContentResolver().openInputStream(Uri.parse(public_store_photo_uri));
                        FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
                        copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();

                        startCropImage();
                    }

                } catch (Exception e) {

                }
                // Runs whether the copy above happened, was skipped or threw. An empty or
                // unreadable temp file therefore ends in the null-bitmap finish inside
                // startCropImage.
                startCropImage();
                break;
        }

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        // The hardware-acceleration window flag is set before super.onCreate and setContentView
        // build the window content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.cropimage);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        ZalteriaTextView title = (ZalteriaTextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(VykeUtils.getString(R.string.IMAGEEDIT_title));
        // The action bar title is blanked so only the custom ZalteriaTextView title shows text.
        getSupportActionBar().setTitle("");
        updateBackArrowColor();

        mImageView = (ZalteriaCropImageView) findViewById(R.id.image);

        // check is it rectangular or circular focus area
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String focusAreaMode = (String) extras.get(INTENT_CROP_KEY_FOCUS_AREA);
            if (!TextUtils.isEmpty(focusAreaMode)) {
                if (focusAreaMode.equals(INTENT_CROP_VALUE_FOCUS_AREA_CIRCULAR)) {
                    mImageView.setFocusAreaType(ZalteriaCropImageView.FocusAreaType.CIRCLE);
                } else {
                    // default (same as: focusAreaMode.equals(INTENT_CROP_VALUE_FOCUS_AREA_RECTANGULAR))
                    mImageView.setFocusAreaType(ZalteriaCropImageView.FocusAreaType.RECTANGLE);
                }
            }
        }

        // The temp file goes in the external storage root when it is mounted, otherwise in the
        // app's files directory. Either way it uses the seconds-based name.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp_image_profile" + System.currentTimeMillis() / 1000 + ".jpg");
        } else {
            mFileTemp = new File(getFilesDir(), "temp_image_profile" + System.currentTimeMillis() / 1000 + ".jpg");
        }

        View discard = findViewById(R.id.discard);
        discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        final Button save = (Button) findViewById(R.id.save);

        ButtonDrawable drawable = new ButtonDrawable(CropImageActivity.this, VykeUtils.getColorById(R.color.green_button_color));
        drawable.setCornerBottomRight();
        VykeUtils.setBackgroundCompat(save, drawable.getStateDrawable());

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no loaded bitmap, save just finishes. If the crop returns null, nothing
                // happens and the screen stays open.
                if (mBitmap != null) {

                    finalBitmap = mImageView.getCroppedBitmap(mBitmap);
                    if (finalBitmap != null) {
                        saveImage();
                    }
                } else {
                    finish();
                }
            }
        });

        if (savedInstanceState == null) {
            editImage();

        }

    }

    /**
     * The Up arrow finishes without setting a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
