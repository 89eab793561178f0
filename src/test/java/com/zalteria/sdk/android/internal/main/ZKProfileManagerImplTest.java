/*
 * Runs a virtual-number profile through its life cycle in the SDK against a local backend: a
 * refused purchase, then creation, renaming, renewal and deletion, each checked against the
 * account balance. It reads the offered countries through the inner Vyke API and picks AU's first
 * two durations and its first state and city. It then drives Profile.ProfileBuilder and
 * ProfileManager and checks each step twice, once in the SDK's own view and once in the server's
 * account snapshot. The steps must run in this order, because each one relies on the profile and
 * balance that the step before it left.
 */
package com.zalteria.sdk.android.internal.main;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;

import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.LocalBackend.Result;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ProfileManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.vyke.IAVykeModuleManagerImpl;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ZKProfileManagerImplTest {

    /**
     * The snapshot's "profiles" map is keyed by profile id, and each value holds that profile's
     * fields as the server stores them. The cast is unchecked because account returns a plain
     * Map<String, Object>.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> serverProfiles(Backend server, String number) {
        return (Map<String, Map<String, Object>>) server.account(number).get("profiles");
    }

    private static void assertBalance(BigDecimal expected, Backend server, String number) {
        BigDecimal balance = (BigDecimal) server.account(number).get("balance");
        // compareTo is used instead of equals so that amounts differing only in scale, such as
        // 10.0 and 10.00, still match. The message shows both amounts.
        assertEquals(expected + " vs " + balance, 0, expected.compareTo(balance));
    }

    @Test
    public void createsRenamesRenewsAndDeletesAVirtualNumberProfileAgainstTheBalance() {
        // The threads are taken before any profile call, and the set is later passed to
        // profileUpdateRunning before the delete.
        Set<Thread> earlier = LocalBackend.profileUpdates();
        Backend server = LocalBackend.startSdk();
        String number = LocalBackend.signUp();
        BigDecimal start = (BigDecimal) server.account(number).get("balance");
        Result<List<VNCountry>> countries = new Result<>();
        IAVykeModuleManagerImpl.getInstance().getVirtualNumberCountries(countries::set);
        VNCountry au = null;
        // There is no break, so the last AU entry wins. If the server lists no AU, au stays null
        // and the next line throws.
        for (VNCountry c : countries.value()) if (c.getCode().equals("AU")) au = c;
        // Duration 0 is treated as the one-month offer, as the expiry check below asserts, and
        // duration 1 as the dearer one.
        VNDuration month = au.getDurations().get(0), year = au.getDurations().get(1);
        VNStateCity state = au.getStates().get(0), city = state.getSubItem().get(0);
        BigDecimal monthly = new BigDecimal(month.getPrice());

        Result<Void> tooDear = new Result<>();
        // The yearly duration costs more than the starting balance, so the server answers 920
        // (insufficient credit). Its charge step refuses before subtracting anything, so the
        // balance must be unchanged.
        new Profile.ProfileBuilder("Work").setCountry("AU").setDurationId(year.getId()).setCallback(tooDear).create();
        assertEquals(920, tooDear.code());
        assertBalance(start, server, number);

        Result<Void> created = new Result<>();
        new Profile.ProfileBuilder("Work").setCountry(au.getCode()).setState(state.getName()).setCity(city.getName())
                .setCityId(city.getId()).setDurationId(month.getId()).setCallback(created).create();
        assertEquals(0, created.code());
        // This is the account's only profile at this point, so the first value's phone_number is
        // the new virtual number.
        String vn = (String) serverProfiles(server, number).values().iterator().next().get("phone_number");
        ProfileManager profiles = ZalteriaSDK.getProfileManager();
        Profile profile = profiles.getProfileForPhoneNumber(vn);
        assertEquals("Work", profile.getProfileName());
        assertEquals("AU", profile.getCountry());
        // The expiry is the date one month from today at midnight, in ISO local date-time form.
        assertEquals(LocalDate.now().plusMonths(1) + "T00:00:00", profile.getExpire());
        assertBalance(start.subtract(monthly), server, number);

        profile.updateProfileName("Office");
        // The rename reaches the server asynchronously, so the test polls until the stored name
        // changes.
        eventually(() -> "Office".equals(serverProfiles(server, number).get(profile.getProfileId()).get("name")));

        Result<List<VNDuration>> durations = new Result<>();
        IAVykeModuleManagerImpl.getInstance().getVirtualNumberRenewDurations(vn, durations::set);
        // Renewal offers the same durations as the country's initial purchase.
        assertEquals(au.getDurations().size(), durations.value().size());
        Result<Void> renewed = new Result<>();
        profiles.renewProfile(month.getId(), vn, renewed);
        assertEquals(0, renewed.code());
        // Renewal extends from the current expiry, not from today. So one month is added to the
        // existing one-month expiry, giving two months from today.
        assertEquals(LocalDate.now().plusMonths(2) + "T00:00:00", profiles.getProfileForPhoneNumber(vn).getExpire());
        // Two monthly charges have now been taken: the creation and the renewal.
        assertBalance(start.subtract(monthly).subtract(monthly), server, number);

        // the renewal's expiry update answers on its own thread, and would store the profile again
        eventually(() -> !LocalBackend.profileUpdateRunning(earlier));
        Result<Void> deleted = new Result<>();
        profile.deleteProfile(deleted);
        assertEquals(0, deleted.code());
        // Deleting the profile removes it from the server's account before the callback reports 0.
        assertTrue(serverProfiles(server, number).isEmpty());
        // The SDK's local copy disappears later, so the test polls for it.
        eventually(() -> profiles.getProfileForPhoneNumber(vn) == null);
    }
}
