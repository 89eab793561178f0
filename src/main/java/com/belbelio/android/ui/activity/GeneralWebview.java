package com.belbelio.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.LocalLog;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;

import java.util.HashMap;
import java.util.Map;

public class GeneralWebview extends BaseActivity {

        private static final String TAG = GeneralWebview.class.getSimpleName();
        private WebView webView;

        // ***************Flag's for Intent Purpose************//
        private static final String INENT_DATA_URL = "INENT_DATA_URL";
        private static final String INENT_DATA_TITLE = "INENT_DATA_TITLE";
        private static final String IS_STRING = "IS_STRING";
        private static final String NEED_HTML_TEXT = "NEED_HTML_TEXT";
        private ScrollView htmlScrollView;
        private TextView htmlTextView;
        private static final String INTENT_SHOW_HOME = "intent_show_home";
        private static final String INTENT_AUTH = "INTENT_AUTH";
        private static final String INTENT_AFTER_LOAD_JS = "intent_after_load_js";
        private String mAfterLoadJs;

        /**
         * Clears all existing cookies for this app.
         * @param context
         */
        public static void clearCookies(Context context) {
            // CookieManager is a process-wide singleton, so this clears cookies for every WebView
            // in the app. On older releases, CookieSyncManager is created first and sync()
            // persists the removal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        }

    /**
     * Creates a {@link Intent} for {@link GeneralWebview} with {@link #INTENT_AUTH} param set to true
     *
     * @param url the URL to open
     * @param title a title to display
     * @param context {@link Context} to create the intent from
     * @return an {@link Intent} for {@link GeneralWebview} with {@link #INTENT_AUTH}
     */
        public static Intent getAuthIntent(String url, String title,
                                           Context context) {
            // Always opens in URL mode with the custom home icon hidden and no after-load script.
            Intent intent = new Intent(context, GeneralWebview.class);
            intent.putExtra(INENT_DATA_URL, url);
            intent.putExtra(INENT_DATA_TITLE, title);
            intent.putExtra(IS_STRING, false);
            intent.putExtra(NEED_HTML_TEXT, false);
            intent.putExtra(INTENT_SHOW_HOME, false);
            intent.putExtra(INTENT_AUTH, true);
            return intent;
        }

    /**
     * Creates a {@link Intent} for {@link GeneralWebview} with {@link #INTENT_SHOW_HOME} param set to true.
     * This shows a home button that finishes the {@link Activity}
     *
     * @param url the URL to open
     * @param title a title to display
     * @param context {@link Context} to create the intent from
     * @return an {@link Intent} for {@link GeneralWebview} with {@link #INTENT_SHOW_HOME} set to true
     */
        public static Intent getHomeIntent(String url, String title,
                                           Context context) {
            // INTENT_AUTH is not set here, so it reads as false.
            Intent intent = new Intent(context, GeneralWebview.class);
            intent.putExtra(INENT_DATA_URL, url);
            intent.putExtra(INENT_DATA_TITLE, title);
            intent.putExtra(IS_STRING, false);
            intent.putExtra(NEED_HTML_TEXT, false);
            intent.putExtra(INTENT_SHOW_HOME, true);
            return intent;
        }

        /**
         * Creates a {@link Intent} for {@link GeneralWebview} with {@link #INTENT_SHOW_HOME} set to false.
         *
         * @param url the URL to open
         * @param title a title to display
         * @param isHtmlContent whether url holds HTML content to be loaded directly
         * @param context  {@link Context} to create the intent from
         * @return an {@link Intent} for {@link GeneralWebview}
         */
        public static Intent getIntent(String url, String title,
                                       boolean isHtmlContent, Context context) {
            return getIntent(url, title, isHtmlContent, context, false);
        }

        /**
         * Creates a {@link Intent} for {@link GeneralWebview} with {@link #INTENT_SHOW_HOME} set to false.
         *
         * @param url the URL to open
         * @param title a title to display
         * @param isHtmlContent whether url holds HTML content to be loaded directly
         * @param context  {@link Context} to create the intent from
         * @param needHtmlText whether the url should be displayed as plain text without being loaded in a {@link WebView}
         * @return an {@link Intent} for {@link GeneralWebview}
         */
        public static Intent getIntent(String url, String title,
                                       boolean isHtmlContent, Context context, boolean needHtmlText) {
            return getIntent(url, title, isHtmlContent, context, needHtmlText, null);
        }

    /**
     * Creates a {@link Intent} for {@link GeneralWebview} with {@link #INTENT_SHOW_HOME} set to false.
     *
     * @param url the URL to open
     * @param title a title to display
     * @param isHtmlContent whether url holds HTML content to be loaded directly
     * @param context {@link Context} to create the intent from
     * @param needHtmlText whether the url should be displayed as plain text without being loaded in a {@link WebView}
     * @param afterLoadJs a raw JavaScript code to run after the loading has finished
     * @return an {@link Intent} for {@link GeneralWebview}
     */
        public static Intent getIntent(String url, String title,
                                       boolean isHtmlContent, Context context, boolean needHtmlText, String afterLoadJs) {
            Intent intent = new Intent(context, GeneralWebview.class);
            intent.putExtra(INENT_DATA_URL, url);
            intent.putExtra(INENT_DATA_TITLE, title);
            intent.putExtra(IS_STRING, isHtmlContent);
            intent.putExtra(NEED_HTML_TEXT, needHtmlText);
            intent.putExtra(INTENT_AFTER_LOAD_JS, afterLoadJs);
            intent.putExtra(INTENT_SHOW_HOME, false); // home button not shown if called using this intent
            return intent;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Window features must be requested before any content is added, so this call has to
            // stay ahead of setContentView.
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
            super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
            setContentView(R.layout.generalwebview);

            // Portrait is locked on phones only; tablets keep free rotation.
            if(!InviteHelper.isTablet(this))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            final ImageView home = (ImageView)findViewById(R.id.home_icon);
            home.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.house, VykeUtils.getColorById(R.color.menu_icon_color)));
            home.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            ProgressDialogHelper.showCancelableProgress(this, true);
            Intent intent = getIntent();
            String url = intent.getStringExtra(INENT_DATA_URL);
            String temp = intent.getStringExtra(INENT_DATA_TITLE);
            boolean isHtmlContent = intent.getBooleanExtra(IS_STRING, false);
            boolean needHtmlText = intent.getBooleanExtra(NEED_HTML_TEXT, false);
            boolean showHome = intent.getBooleanExtra(INTENT_SHOW_HOME, false);
            intent.getBooleanExtra(INTENT_AUTH, false);
            mAfterLoadJs = intent.getStringExtra(INTENT_AFTER_LOAD_JS);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(!showHome);
            // The custom home icon appears only when showHome is set, and tapping it finishes the
            // activity.
            home.setVisibility(showHome ? View.VISIBLE : View.GONE);
            TextView textView = (ZalteriaTextView)findViewById(R.id.title);
            textView.setVisibility(View.VISIBLE);
            textView.setText(VykeUtils.getString(R.string.CONTACTDETAILS_new_contact));
            getSupportActionBar().setTitle("");
            // Replaces the text set just above, so the title passed in the intent is what is
            // displayed.
            textView.setText(temp);

            updateBackArrowColor();

            setProgressBarVisibility(true);

            htmlScrollView = (ScrollView)findViewById(R.id.htmlScrollView);
            htmlTextView = (TextView)findViewById(R.id.htmlText);

            // In text mode the url string is shown verbatim in a TextView. webView stays null, so
            // onDestroy and onKeyDown leave it alone.
            if(!needHtmlText) {
                webView = (WebView) findViewById(R.id.generalwebview);
                webView.setWebChromeClient(new WebChromeClient() {

                    public void onProgressChanged(WebView view, int progress) {
                        GeneralWebview.this.setProgress(progress);
                        // Progress runs from 0 to 100. The cancelable dialog shown in onCreate is
                        // closed only when a load reaches 100.
                        if (progress == 100) {
                            ProgressDialogHelper.dismissProgress();
                        }
                    }

                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                    }
                });
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Runs on every finished page, not just the first one, so the script is
                        // injected again after each in-view navigation. It depends on JavaScript
                        // being enabled below.
                        if (!TextUtils.isEmpty(mAfterLoadJs)) {
                            view.loadUrl("javascript:" + mAfterLoadJs);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.startsWith("mailto:")) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            GeneralWebview.this.startActivity(i);
                        } else if (url.startsWith("tel:")) {
                            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            GeneralWebview.this.startActivity(i);
                        } else if (URLUtil.isNetworkUrl(url)) {
                            // Pages reached this way are loaded without the Authorization header,
                            // which is sent only with the first request in onCreate.
                            view.loadUrl(url);
                        }
                        return true;
                    }
                });
                // In WebView mode, url must be non-null. The user agent is overridden only for
                // URLs containing this exact fragment, and it is set before the load below so the
                // first request already carries it.
                if (url.contains("&pt=PP&ua=android")) {
                    webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 6.0; MotoG3 Build/MPI24.65-33) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.95 Safari/537.36");
                }
                webView.getSettings().setJavaScriptEnabled(true);
                if (isHtmlContent) {
                    // In string mode, url holds the HTML markup itself rather than an address.
                    webView.loadData(url, "text/html", null);
                } else {
                    String username = VykeUtils.getString(R.string.WEBVIEW_AUTH_username);
                    String password = VykeUtils.getString(R.string.WEBVIEW_AUTH_password);
                    // The Basic auth header is sent only when both strings are non-empty;
                    // otherwise the page loads without it. For example, credentials "u:p" encode
                    // to "dTpw", giving the header "Basic dTpw".
                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                        String credentials = username + ":" + password;
                        // NO_WRAP keeps the encoded value on one line, because a line break inside
                        // a header value would corrupt the request.
                        String auth = "Basic " + new String(Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
                        Map<String, String> map = new HashMap<>();
                        map.put("Authorization", auth);
                        webView.loadUrl(url, map);
                    } else {
                        webView.loadUrl(url);
                    }
                }
                webView.setBackgroundColor(VykeUtils.getResources().getColor(R.color.webView_bg_color));
                LocalLog.verbose(TAG, "User agent new " + webView.getSettings().getUserAgentString());
            }
            else
            {
                htmlScrollView.setVisibility(View.VISIBLE);
                htmlTextView.setText(url);
            }
        }

        @Override
        public void onDestroy()
        {
            // The view is emptied and blanked before destroy(), then set to null so that later
            // back-key handling skips it. The progress dialog is closed here only when a WebView
            // existed.
            if (null != webView) {
                webView.clearCache(true);
                webView.clearHistory();
                webView.clearFormData();
                webView.removeAllViews();
                webView.loadUrl("about:blank");
                webView.destroy();
                webView = null;
                ProgressDialogHelper.dismissProgress();
            }
            super.onDestroy();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back steps through the WebView's own history first, and leaves the activity only
            // when there is nothing left to go back to.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack())) {
                webView.goBack();
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch(item.getItemId()) {
                // The toolbar's up button finishes this activity instead of navigating up a
                // hierarchy.
                case android.R.id.home:
                    finish();
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }
