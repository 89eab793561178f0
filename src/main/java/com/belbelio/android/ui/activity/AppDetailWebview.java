package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.util.AppInfo;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppDetailWebview extends BaseActivity {
    private ScrollView htmlScrollView;
    private TextView htmlTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call has to come
        // before super.onCreate and setContentView; Android throws if it comes later.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        // With the overlay flag set, BaseActivity applies the current overlay theme and ignores
        // the style passed here.
        super.onCreate( savedInstanceState, R.style.AppBaseThemeOverlay, true);

        setContentView(R.layout.activity_app_detail_view);

        if(!InviteHelper.isTablet(this))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        ZalteriaTextView titleTextView = (ZalteriaTextView) findViewById(R.id.title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(VykeUtils.getString(R.string.SUPPORT_application_details));
        actionBar.setTitle("");

        setProgressBarVisibility(true);

        htmlScrollView = (ScrollView) findViewById(R.id.htmlScrollView);
        htmlTextView = (TextView) findViewById(R.id.htmlText);

        TextView version = (TextView)findViewById(R.id.version);
        TextView build = (TextView)findViewById(R.id.build);
        TextView loggable = (TextView)findViewById(R.id.loggable);

        version.setText(" " + AppInfo.getVersionName());
        build.setText(" " + AppInfo.getVersionCode());
        loggable.setText("SdCardPresent - " +  isSdCardPresent() + "; Space available - " + doesSdcardHasEnufSpace(AVAILABLE_SPACE) + "; Logs available - " + isLoggable());
        loggable.setVisibility(View.GONE);
        htmlScrollView.setVisibility(View.VISIBLE);
        htmlTextView.setText(ZalteriaSDK.getThirdPartyLicenses() + "\n\n" + getUiThirdPartyLicensesString());
        updateBackArrowColor();
    }

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes (5 MiB). It is computed in int arithmetic, which does not
     * overflow at this size, and then widened to double.
     */
    private static final double AVAILABLE_SPACE = 5 * 1024 * 1024;

    /**
     * Returns true only when the available bytes are strictly greater than spaceNeeded. It returns
     * false when there is no storage path or when StatFs rejects the path.
     */
    private static boolean doesSdcardHasEnufSpace(double spaceNeeded) {
        File path = Environment.getExternalStorageDirectory();
        if (path == null)
            return false;
        String dirPath = path.getPath();
        if (dirPath == null)
            return false;
        try {
            StatFs stat = new StatFs(dirPath);
            // Multiplying in double avoids integer overflow. For example, 1,000,000 blocks × 4096
            // bytes = 4,096,000,000, which is above Integer.MAX_VALUE.
            double spaceAvail = stat.getAvailableBlocks() * (double) stat.getBlockSize();

            if (spaceNeeded < spaceAvail)
                return true;
            else
                return false;
        } catch (IllegalArgumentException iae) {
        }

        return false;
    }

    private static boolean isSdCardPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static boolean isLoggable() {
        return isSdCardPresent() && doesSdcardHasEnufSpace(AVAILABLE_SPACE);
    }

    /**
     * Returns null if the raw resource cannot be read. readLine strips line terminators, so each
     * line gets "\n" appended again.
     */
    public static String getUiThirdPartyLicensesString() {
        String thirdPartyLicenses = null;
        try {
            InputStream is = VykeUtils.getResources().openRawResource(R.raw.licenses);

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            // 49152 chars (48 Ki) only presizes the buffer; longer text makes it grow.
            StringBuffer sb = new StringBuffer(49152);

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }

            thirdPartyLicenses = sb.toString();
        } catch (IOException e) {
        }
        return thirdPartyLicenses;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
