/*
 * Robolectric tests that drive the profile screens and check that each action reaches the local
 * backend's account record and the SDK's active profile. Two static helpers set up state for the
 * tests: newUser signs up a single user and waits for its profile sync, and virtualNumber also
 * creates a virtual-number profile and waits until it is the stored, active profile. atServer
 * reads a profile's server-side map by its id. Every screen a test opens is kept in opened so that
 * close can tear it down after the test. Each test starts the SDK with LocalBackend.startSdk and
 * later queries the Backend it returns.
 */
package com.belbelio.android.ui;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.belbelio.android.ui.activity.CropImageActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.fragments.ProfileSetVoiceMailFragment;
import com.belbelio.android.ui.fragments.ProfileVoiceMailFragment;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.LocalBackend.Result;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ProfileManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.vyke.IAVykeModuleManagerImpl;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    /**
     * Runs once before any test in the class, so the local backend exists by the time each test
     * starts the SDK.
     */
    @BeforeClass
    public static void backend() {
        LocalBackend.server();
    }

    /** a new user signed up on the device, whose profiles are synced */
    private static String newUser() {
        // users signed up by earlier tests in this JVM log out, as a device holds one active user
        for (int i = 0; i < 20 && ZalteriaSDK.getProfileManager().getActiveProfile() != null; i++) {
            // The result code is read before the loop checks the active profile again, so each
            // pass acts on a finished logout; after 20 passes the method goes on even if a profile
            // is still active.
            Result<Void> out = new Result<>();
            ZalteriaSDK.getAccountManager().logout(out);
            out.code();
        }
        // the login's own profile sync drops local profiles the server did not list when it asked
        java.util.concurrent.CountDownLatch synced = new java.util.concurrent.CountDownLatch(1);
        // The latch opens on the first profile update, and the listener is registered before
        // signUp so the sync that the login starts cannot slip past it.
        ProfileManager.ProfileUpdateListener sync = synced::countDown;
        ZalteriaSDK.getProfileManager().registerProfileUpdateListener(sync);
        String number = LocalBackend.signUp();
        LocalBackend.await(synced);
        // Unregistered so the listener does not stay attached to the SDK's profile manager after
        // this sign-up.
        ZalteriaSDK.getProfileManager().unregisterProfileUpdateListener(sync);
        eventually(() -> ZalteriaSDK.getProfileManager().getActiveProfile() != null);
        return number;
    }

    /** a signed-up user whose active profile is a new virtual number */
    private static Profile virtualNumber(Backend server) {
        // Captured before newUser and handed to profileUpdateRunning below, so the wait holds off
        // while any of those profile updates is still running.
        Set<Thread> earlier = LocalBackend.profileUpdates();
        String number = newUser();
        Result<List<VNCountry>> countries = new Result<>();
        // The countries arrive through the module's callback into a Result; value() then gives the
        // list, and the loop keeps the last entry whose code is AU.
        IAVykeModuleManagerImpl.getInstance().getVirtualNumberCountries(countries::set);
        VNCountry au = null;
        for (VNCountry c : countries.value()) if (c.getCode().equals("AU")) au = c;
        Result<Void> created = new Result<>();
        // The profile is created with the first state and the first duration that AU offers, and
        // the builder reports its outcome into created.
        new Profile.ProfileBuilder("Work").setCountry("AU").setState(au.getStates().get(0).getName())
                .setDurationId(au.getDurations().get(0).getId()).setCallback(created).create();
        // A code of 0 is the result the test treats as a successful creation.
        assertEquals(0, created.code());
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> profiles = (Map<String, Map<String, Object>>) server.account(number).get("profiles");
        // Takes phone_number from the first entry of the account's profiles map at the server, and
        // later looks the profile up locally by that number.
        String vn = (String) profiles.values().iterator().next().get("phone_number");
        // once no profile sync runs, the new profile is stored and active: a sync that asked before
        // the creation drops it, and the creation's own may make the principal active again
        eventually(() -> {
            if (LocalBackend.profileUpdateRunning(earlier)) return false;
            Profile stored = ZalteriaSDK.getProfileManager().getProfileForPhoneNumber(vn);
            Profile active = ZalteriaSDK.getProfileManager().getActiveProfile();
            // There are three branches: if the profile is not stored locally, a sync is requested
            // and the wait polls again; if it is stored and is the active one, the wait ends;
            // otherwise it is made current and checked on the next poll.
            if (stored == null) ZalteriaSDK.getProfileManager().syncAllProfiles();
            else if (active != null && stored.getProfileId().equals(active.getProfileId())) return true;
            else ZalteriaSDK.getProfileManager().setCurrentProfile(stored);
            return false;
        });
        // Looked up again after the wait, because the stored value lives only inside the lambda.
        return ZalteriaSDK.getProfileManager().getProfileForPhoneNumber(vn);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> atServer(Backend server, Profile p) {
        // Finds the account by the registered phone number and then the profile by its id. The
        // result is null once the server has no profile with that id, and the delete test waits
        // for that.
        return ((Map<String, Map<String, Object>>) server.account(ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber())
                .get("profiles")).get(p.getProfileId());
    }

    /**
     * Is a new list for each test, since JUnit builds a fresh instance per test method.
     */
    private final List<ActivityController<?>> opened = new java.util.ArrayList<>();

    private Activity screen(Intent intent) {
        // setup() takes the activity through create, start and resume, and the last controller
        // added is the one whose activity is returned.
        opened.add(Robolectric.buildActivity(SimpleDefaultActivity.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    /** closes the screens: a started profile screen listens to the SDK's static profile updates */
    @After
    public void close() {
        // Each controller is paused, stopped and destroyed in that order, so started profile
        // screens stop receiving profile updates.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    @Test
    public void theSimProfileTappedOnTheHomeScreenBecomesTheActiveProfile() {
        // A virtual number is made active first, so that the tap has a different profile to switch
        // to.
        virtualNumber(LocalBackend.startSdk());
        ActivityController<MainActivityVyke> home = Robolectric.buildActivity(MainActivityVyke.class).setup();
        opened.add(home);
        RecyclerView bar = home.get().findViewById(R.id.recycler_view);
        // Waits until the bar shows more than one row. The assertion below expects its first row
        // to be the SIM profile.
        eventually(() -> bar.getChildCount() > 1);
        bar.getChildAt(0).findViewById(R.id.main_item).performClick();
        eventually(() -> ZalteriaSDK.getProfileManager().getActiveProfile().isSimProfile());
    }

    @Test
    public void aRenamedProfileKeepsItsNewNameAtTheBackend() {
        Backend server = LocalBackend.startSdk();
        Profile profile = virtualNumber(server);
        // Screen id 26 is the same id that the settings screen's rename row starts in
        // theProfileSettingsScreenShowsTheProfileAndDeletesIt.
        Activity rename = screen(new Intent(RuntimeEnvironment.getApplication(), SimpleDefaultActivity.class)
                .putExtra(SimpleDefaultActivity.BUNDLE_SCREEN_ID, 26));
        EditText name = rename.findViewById(R.id.profile_rename);
        name.setText("Market stall");
        // Pressing Enter submits the new name and brings up the dialog whose positive button
        // confirms it.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
        // The name is checked at the backend first and then on the local active profile.
        eventually(() -> "Market stall".equals(atServer(server, profile).get("name")));
        assertEquals("Market stall", ZalteriaSDK.getProfileManager().getActiveProfile().getProfileName());
    }

    @Test
    public void voiceMailTurnedOffIsOffAtTheBackend() {
        Backend server = LocalBackend.startSdk();
        Profile profile = virtualNumber(server);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleDefaultActivity.class)
                .putExtras(ProfileVoiceMailFragment.getVoiceMailMainBundle(true));
        Activity onOff = screen(intent);
        onOff.findViewById(R.id.voice_mail_row_2).performClick();
        // The backend keeps the setting as the enum's ordinal. String.valueOf on both sides lets
        // the check match whether the map holds a number or a string.
        eventually(() -> String.valueOf(Profile.VoiceMailSetting.Off.ordinal()).equals(
                String.valueOf(atServer(server, profile).get("voice_mail"))));
        assertEquals(Profile.VoiceMailSetting.Off, ZalteriaSDK.getProfileManager().getActiveProfile().getVoiceMailSetting());
    }

    @Test
    public void theProfileSettingsScreenShowsTheProfileAndDeletesIt() {
        Backend server = LocalBackend.startSdk();
        Profile profile = virtualNumber(server);
        // An unstarted plain Activity serves only as the context for getIntent, and screen 25 is
        // the profile settings screen under test.
        Activity settings = screen(SimpleDefaultActivity.getIntent(Robolectric.buildActivity(Activity.class).get(), 25));
        assertEquals("Work", ((TextView) settings.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("+" + profile.getProfileNumber(), ((TextView) settings.findViewById(R.id.profile_number)).getText().toString());
        // The first ten characters of the expiry, yyyy-MM-dd, split into [yyyy, MM, dd], and the
        // shown date must end with dd-MM-yyyy.
        String[] day = profile.getExpire().substring(0, 10).split("-");
        assertTrue(((TextView) settings.findViewById(R.id.tvExpireDate)).getText().toString().endsWith(day[2] + "-" + day[1] + "-" + day[0]));
        settings.findViewById(R.id.rename_layout).performClick();
        // getNextStartedActivity consumes the started intents one at a time, so each check must
        // directly follow its own click.
        assertEquals(26, shadowOf(settings).getNextStartedActivity().getIntExtra(SimpleDefaultActivity.BUNDLE_SCREEN_ID, 0));
        settings.findViewById(R.id.availability_layout).performClick();
        assertEquals(36, shadowOf(settings).getNextStartedActivity().getIntExtra(SimpleDefaultActivity.BUNDLE_SCREEN_ID, 0));
        settings.findViewById(R.id.information_layout).performClick();
        assertEquals(45, shadowOf(settings).getNextStartedActivity().getIntExtra(SimpleDefaultActivity.BUNDLE_SCREEN_ID, 0));
        settings.findViewById(R.id.delete_profile_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
        // Deletion counts as done only when the server no longer holds the profile and the screen
        // is finishing.
        eventually(() -> atServer(server, profile) == null && settings.isFinishing());
    }

    @Test
    public void aRecordedGreetingIsUploadedAndVoiceMailIsCustomAtTheBackend() {
        Backend server = LocalBackend.startSdk();
        Profile profile = virtualNumber(server);
        // Granted beforehand so that recording proceeds without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        Activity greeting = screen(new Intent(RuntimeEnvironment.getApplication(), SimpleDefaultActivity.class)
                .putExtras(ProfileSetVoiceMailFragment.getBundle()));
        greeting.findViewById(R.id.voice_mail_row_2_top).performClick();
        greeting.findViewById(R.id.record).performClick();
        // The same layout toggles recording, so the first click starts it and the second stops it
        // before the greeting is posted.
        greeting.findViewById(R.id.audio_record_layout).performClick(); // start
        greeting.findViewById(R.id.audio_record_layout).performClick(); // stop
        greeting.findViewById(R.id.audio_post).performClick();
        eventually(() -> String.valueOf(Profile.VoiceMailSetting.Custom.ordinal()).equals(
                String.valueOf(atServer(server, profile).get("voice_mail"))));
        // Finds the encrypted greeting by its profile-id prefix. Exactly one file is expected, and
        // its name is then looked up as the key in the backend's object store.
        File[] kept = new File(ProfileImageHandler.getInstance().getEncProfileVoiceMailFolder())
                .listFiles((dir, name) -> name.startsWith(profile.getProfileId() + "_vm_"));
        assertEquals(1, kept.length);
        eventually(() -> LocalBackend.s3().object(kept[0].getName()) != null);
    }

    @Test
    public void aPhotoPickedAndCroppedForTheSimProfileIsUploadedAndKeptAsTheUsersAvatar() throws Exception {
        Backend server = LocalBackend.startSdk();
        // Only newUser runs here, with no virtual number, so the active profile is the SIM one, as
        // the next line asserts.
        String number = newUser();
        assertTrue(ZalteriaSDK.getProfileManager().getActiveProfile().isSimProfile());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity settings = screen(SimpleDefaultActivity.getIntent(Robolectric.buildActivity(Activity.class).get(), 25));
        settings.findViewById(R.id.change_photo_layout).performClick();
        // The photo row starts an activity for result, and that intent is used to build the crop
        // screen, which is registered in opened for teardown.
        opened.add(Robolectric.buildActivity(CropImageActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup());
        CropImageActivity crop = (CropImageActivity) opened.get(opened.size() - 1).get();
        // its picker lists the gallery first; the gallery hands back a picture of the device
        File picked = new File(crop.getCacheDir(), "picked.jpg");
        // An 800 by 600 solid blue bitmap is written as a JPEG at quality 90, to stand in for the
        // gallery pick.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ListView choices = crop.getSupportFragmentManager().findFragmentByTag("get_image").getView().findViewById(R.id.listView);
        choices.getChildAt(0).performClick();
        // Hands the picker's request back as RESULT_OK with the file's Uri, the way a gallery
        // returns a chosen image.
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // the screen is laid out and drawn, which places the crop square, then saved
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View shown = crop.getWindow().getDecorView();
        // Draws the decor view into a bitmap of its own size. Bitmap.createBitmap throws if either
        // size is 0, so the layout must have run first.
        shown.draw(new Canvas(Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888)));
        crop.findViewById(R.id.save).performClick();
        // the user's avatar, which the backend's lookup of registered users hands to contacts
        eventually(() -> !"".equals(server.account(number).get("avatar")));
        String avatar = (String) server.account(number).get("avatar");
        assertNotNull(LocalBackend.s3().object(avatar));
        // The thumbnail key comes from the avatar key by replacing Original with Thumbnail, so
        // a/Original/x.jpg becomes a/Thumbnail/x.jpg, and both objects must exist.
        assertNotNull(LocalBackend.s3().object(avatar.replace("Original", "Thumbnail")));
    }
}
