/*
 * Shows a URL in a VideoEnabledWebView with a custom title and either an Up arrow or a home icon.
 * Callers build the launch intent with getIntent, since the extra keys are private. A cancelable
 * progress dialog stays up until the page reports 100 percent. The chrome client switches between
 * the normal and the video layout and, through a callback, toggles fullscreen and keep-screen-on
 * flags on the window. Back presses go first to the chrome client, then to the web history, and
 * only then close the activity.
 */
package com.belbelio.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.ui.view.VideoEnabledWebChromeClient;
import com.belbelio.android.ui.view.VideoEnabledWebView;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;

public class GeneralVideoWebViewActivity extends BaseActivity {

    private static final String INTENT_SHOW_HOME = "intent_show_home";
    private static final String INENT_DATA_URL = "inent_data_url";
    private static final String INENT_DATA_TITLE = "inent_data_title";
    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;

    /**
     * Packs the URL, the title and the home-button choice under the private extra keys that
     * onCreate reads back.
     */
    public static Intent getIntent(String url, String title, boolean showHome, Context context) {
        Intent i = new Intent(context, GeneralVideoWebViewActivity.class);
        i.putExtra(INENT_DATA_URL, url);
        i.putExtra(INENT_DATA_TITLE, title);
        i.putExtra(INTENT_SHOW_HOME, showHome);

        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.activity_video_webview);
        // The home icon is tinted with the menu icon colour, and tapping it finishes the activity.
        ImageView icon = (ImageView) findViewById(R.id.home_icon);
        Drawable tintedDrawable = ThemeManager.getTintedDrawable(R.drawable.ic_home, VykeUtils.getColorById(R.color.menu_icon_color));
        icon.setImageDrawable(tintedDrawable);

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Shown before loading starts. The onProgressChanged override below dismisses it.
        ProgressDialogHelper.showCancelableProgress(this, true);

        Intent intent = getIntent();
        String url = intent.getStringExtra(INENT_DATA_URL);
        String name = intent.getStringExtra(INENT_DATA_TITLE);
        boolean showHomeButton = intent.getBooleanExtra(INTENT_SHOW_HOME, false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow and the home icon are mutually exclusive. A true showHome shows the icon
        // and hides the arrow, and a missing extra defaults to the arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!showHomeButton);
        icon.setVisibility(showHomeButton ? View.VISIBLE : View.GONE);
        ZalteriaTextView title = (ZalteriaTextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(VykeUtils.getString(R.string.CONTACTDETAILS_new_contact));
        getSupportActionBar().setTitle("");
        // The title extra replaces the string set two lines above, so it is the text shown.
        title.setText(name);
        updateBackArrowColor();
        setProgressBarVisibility(true);

        webView = (VideoEnabledWebView) findViewById(R.id.webView);

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
        // The cancelable dialog shown above is closed when a load reaches 100.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
        {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Only an exact 100 dismisses the dialog, and each page load that reaches 100
                // calls dismiss again.
                if (progress == 100) {
                    ProgressDialogHelper.dismissProgress();
                }
            }
        };
        // The window attributes are read, changed and set back. Entering fullscreen ORs in
        // FULLSCREEN and KEEP_SCREEN_ON and dims the system bars on API 14 and up.
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = GeneralVideoWebViewActivity.this.getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    GeneralVideoWebViewActivity.this.getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {
                    WindowManager.LayoutParams attrs = GeneralVideoWebViewActivity.this.getWindow().getAttributes();
                    // Clearing uses AND with the complement, so only these two bits drop and other
                    // window flags stay as they were.
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    GeneralVideoWebViewActivity.this.getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }

                }

            }
        });

        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new InsideWebViewClient());
        webView.loadUrl(url);


    }

    @Override
    public void onBackPressed() {
        // When the chrome client's onBackPressed returns true, the press is consumed there.
        // Otherwise the web history is walked back before the default back finishes the activity.
        if (!webChromeClient.onBackPressed()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Loads every requested URL in the same WebView and returns true, so links do not hand off to
     * another app.
     */
    private class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
