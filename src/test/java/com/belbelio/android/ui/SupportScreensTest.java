/*
 * Robolectric tests for the support, information and FAQ screens, the web pages, the log list, the
 * list-size picker and theme switching. Most screens are SimpleDefaultActivity instances built
 * from a screen id by screen. Each test clicks rows, then checks the intent that was started, the
 * result that was returned, or what the screen shows. None of the tests signs a user in, and the
 * backend is set up only once for the class.
 */
package com.belbelio.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.ui.activity.AppDetailWebview;
import com.belbelio.android.ui.activity.GeneralVideoWebViewActivity;
import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.ui.activity.SettingsSelectCountActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.fragments.FaqFragment;
import com.belbelio.android.ui.logs.LogListActivity;
import com.belbelio.android.util.ThemeManager;
import com.melbezo.logger.UtilsKt;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.LocalBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {

    @BeforeClass
    public static void backend() {
        LocalBackend.server();
    }

    /**
     * getIntent needs a context, which an unstarted Activity supplies. Extras are added only when
     * given, and the returned activity has already been through setup.
     */
    private static SimpleDefaultActivity screen(int id, android.os.Bundle extras) {
        Intent intent = SimpleDefaultActivity.getIntent(Robolectric.buildActivity(Activity.class).get(), id);
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(SimpleDefaultActivity.class, intent).setup().get();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void supportAndInformationRowsOpenTheirScreensMailAndTheDetailsShowVersionAndLicences() throws Exception {
        SimpleDefaultActivity support = screen(24, null);
        support.findViewById(R.id.support_faq).performClick();
        Intent faq = shadowOf(support).getNextStartedActivity();
        assertEquals(GeneralWebview.class.getName(), faq.getComponent().getClassName());
        // The extra key is spelled INENT_DATA_URL exactly as the activity reads it.
        assertEquals(support.getString(R.string.SUPPORT_URL_base) + support.getString(R.string.SUPPORT_about_faq),
                faq.getStringExtra("INENT_DATA_URL"));
        // Stripping the android_asset file prefix from the URL leaves a path that AssetManager can
        // open, so the test can check that the page holds the FAQ heading.
        String page = faq.getStringExtra("INENT_DATA_URL").replace("file:///android_asset/", "");
        assertTrue(new String(support.getAssets().open(page).readAllBytes()).contains("<h1>FAQ</h1>"));
        support.findViewById(R.id.support_email_support).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, and only the first recipient
        // is checked.
        Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        support.findViewById(R.id.support_app_details).performClick();
        Intent details = shadowOf(support).getNextStartedActivity();
        assertEquals(AppDetailWebview.class.getName(), details.getComponent().getClassName());

        // The captured details intent is used to build the screen, so the version and licence text
        // are those shown when the row is tapped.
        Activity about = Robolectric.buildActivity(AppDetailWebview.class, details).setup().get();
        assertTrue(text(about, R.id.version).trim().length() > 0);
        assertTrue(text(about, R.id.htmlText).length() > 100);

        SimpleDefaultActivity information = screen(45, null);
        information.findViewById(R.id.info_support).performClick();
        // The information screen's support row leads back to screen 24, the id that the support
        // screen above was opened with.
        assertEquals(24, shadowOf(information).getNextStartedActivity().getIntExtra(SimpleDefaultActivity.BUNDLE_SCREEN_ID, 0));
    }

    @Test
    public void faqListsItsTopicsAndHowItWorksOpensItsOwnList() {
        SimpleDefaultActivity faq = screen(37, null);
        ViewGroup list = faq.findViewById(R.id.custom_list);
        // The FAQ shows five topics. The first one starts an intent that builds the how-it-works
        // list, which must show two entries.
        assertEquals(5, list.getChildCount());
        list.getChildAt(0).performClick();
        Intent how = shadowOf(faq).getNextStartedActivity();
        SimpleDefaultActivity howItWorks = Robolectric.buildActivity(SimpleDefaultActivity.class, how).setup().get();
        assertEquals(2, ((ViewGroup) howItWorks.findViewById(R.id.custom_list)).getChildCount());
    }

    @Test
    public void aVideoPageClosesItsProgressDialogWhenLoaded() {
        Intent intent = GeneralVideoWebViewActivity.getIntent("file:///android_asset/pages/faq.html", "FAQ", true,
                RuntimeEnvironment.getApplication());
        Activity page = Robolectric.buildActivity(GeneralVideoWebViewActivity.class, intent).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        WebView web = page.findViewById(R.id.webView);
        // Robolectric's WebView loads nothing, so calling the chrome client with a progress of 100
        // stands in for a finished page load.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse("the progress dialog stays up over the loaded page", progress.isShowing());
    }

    @Test
    public void theLogListSharesALogFile() throws Exception {
        File dir = UtilsKt.getLogDirectoryCompat(RuntimeEnvironment.getApplication());
        dir.mkdirs();
        // The file holds 8 bytes, and the list must show it as 1 KB, so a size under a kilobyte is
        // shown rounded up to 1.
        Files.writeString(new File(dir, "Wantok_2026-12-17-040000_000.log").toPath(), "started\n");
        ChatBackupTest.forgetFileProviderRoots();
        LogListActivity logs = Robolectric.buildActivity(LogListActivity.class).setup().get();
        ListView list = logs.findViewById(R.id.list);
        assertEquals("Wantok_2026-12-17-040000_000.log (1 KB)", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // The click starts an intent that wraps the share intent, and the share's subject is the
        // log file's name.
        Intent share = shadowOf(logs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Wantok_2026-12-17-040000_000.log", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aListSizeIsPickedAndReturned() {
        // Opens with a current count of 3 for the contact type.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsSelectCountActivity.class)
                .putExtra("CURRENT_SELECTED_COUNT", 3).putExtra("SELECTED_TYPE", "TYPE_CONTACT");
        SettingsSelectCountActivity pick = Robolectric.buildActivity(SettingsSelectCountActivity.class, intent).setup().get();
        ViewGroup rows = pick.findViewById(R.id.setting_select_count_dynamicLayout);
        assertEquals(7, rows.getChildCount());
        // Tapping the row at index 4 returns 5, so the row at index i stands for a count of i plus
        // 1. The pick also finishes the screen with RESULT_OK.
        rows.getChildAt(4).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(5, shadowOf(pick).getResultIntent().getIntExtra("CURRENT_SELECTED_COUNT", 0));
    }

    @Test
    public void aThemeChangeReachesAnOpenScreenAtOnce() throws Exception {
        AppDetailWebview open = Robolectric.buildActivity(AppDetailWebview.class).setup().get();
        try {
            ThemeManager.setThemeColor(ThemeManager.ThemeColor.PURPUREUS, open);
            ShadowLooper.idleMainLooper();
            // getThemeResId is reached through reflection, as it is not part of the public API. It
            // shows the theme that the already open screen now carries.
            int theme = (Integer) ContextThemeWrapper.class.getMethod("getThemeResId").invoke(open);
            assertEquals(ThemeManager.getThemeOverlayForColor(ThemeManager.ThemeColor.PURPUREUS.ordinal()), theme);
        } finally {
            ThemeManager.setThemeColor(ThemeManager.ThemeColor.PERSIAN_GREEN, open); // the preference outlives this test
        }
    }
}
