package com.belbelio.android.ui;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import backend.Backend;

import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.fragments.ProfileVoiceMailFragment;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.LocalBackend.Result;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.vyke.IAVykeModuleManagerImpl;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    @BeforeClass
    public static void backend() {
        LocalBackend.server();
    }

    /** a signed-up user whose active profile is a new virtual number */
    private static Profile virtualNumber(Backend server) {
        // users signed up by earlier tests in this JVM log out, as a device holds one active user
        for (int i = 0; i < 20 && ZalteriaSDK.getProfileManager().getActiveProfile() != null; i++) {
            Result<Void> out = new Result<>();
            ZalteriaSDK.getAccountManager().logout(out);
            out.code();
        }
        String number = LocalBackend.signUp();
        eventually(() -> ZalteriaSDK.getProfileManager().getActiveProfile() != null);
        Result<List<VNCountry>> countries = new Result<>();
        IAVykeModuleManagerImpl.getInstance().getVirtualNumberCountries(countries::set);
        VNCountry au = null;
        for (VNCountry c : countries.value()) if (c.getCode().equals("AU")) au = c;
        Result<Void> created = new Result<>();
        new Profile.ProfileBuilder("Work").setCountry("AU").setState(au.getStates().get(0).getName())
                .setDurationId(au.getDurations().get(0).getId()).setCallback(created).create();
        assertEquals(0, created.code());
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> profiles = (Map<String, Map<String, Object>>) server.account(number).get("profiles");
        Profile profile = ZalteriaSDK.getProfileManager().getProfileForPhoneNumber(
                (String) profiles.values().iterator().next().get("phone_number"));
        ZalteriaSDK.getProfileManager().setCurrentProfile(profile);
        eventually(() -> profile.getProfileId().equals(ZalteriaSDK.getProfileManager().getActiveProfile().getProfileId()));
        return profile;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> atServer(Backend server, Profile p) {
        return ((Map<String, Map<String, Object>>) server.account(ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber())
                .get("profiles")).get(p.getProfileId());
    }

    private static Activity screen(Intent intent) {
        return Robolectric.buildActivity(SimpleDefaultActivity.class, intent).setup().get();
    }

    @Test
    public void aRenamedProfileKeepsItsNewNameAtTheBackend() {
        Backend server = LocalBackend.startSdk();
        Profile profile = virtualNumber(server);
        Activity rename = screen(new Intent(RuntimeEnvironment.getApplication(), SimpleDefaultActivity.class)
                .putExtra(SimpleDefaultActivity.BUNDLE_SCREEN_ID, 26));
        EditText name = rename.findViewById(R.id.profile_rename);
        name.setText("Market stall");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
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
        eventually(() -> String.valueOf(Profile.VoiceMailSetting.Off.ordinal()).equals(
                String.valueOf(atServer(server, profile).get("voice_mail"))));
        assertEquals(Profile.VoiceMailSetting.Off, ZalteriaSDK.getProfileManager().getActiveProfile().getVoiceMailSetting());
    }
}
