package com.belbelio.android.ui.fragments;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.DeviceContacts;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.contacts.ContactsZalteriaInfoCacher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {

    @BeforeClass
    public static void startStandIns() {
        LocalBackend.server();
    }

    /** the names a contacts list shows, row by row */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.tvContactName);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** the contacts screen's page of the given kind */
    static SubContactFragment page(FragmentActivity activity, SubContactFragment.CONTACT_SCREEN screen) {
        Fragment contacts = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        for (Fragment f : contacts.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getSerializable(SubContactFragment.INTENT_SCREEN) == screen) return (SubContactFragment) f;
        }
        throw new AssertionError("no page " + screen);
    }

    static ListView list(Fragment page) {
        return page.getView().findViewById(R.id.contact_screen_list);
    }

    /** a signed-up user whose address book holds a registered friend and a stranger; returns the friend's number */
    static String userWithFriends() {
        LocalBackend.startSdk();
        DeviceContacts.install();
        String friend = LocalBackend.signUp();
        LocalBackend.signUp();
        DeviceContacts.add("Ann", "Friend", friend);
        DeviceContacts.add("Bob", "Stranger", LocalBackend.newNumber());
        ZalteriaSDK.getContactsManager().forceSyncContact();
        eventually(() -> ContactsZalteriaInfoCacher.isPhoneNumberZalteriaUser(friend));
        return friend;
    }

    static MainMenuItemsActivity openContacts() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = MainMenuItemsActivity.getMainMenuItemIntent(home, 6);
        return Robolectric.buildActivity(MainMenuItemsActivity.class, intent).setup().get();
    }

    @Test
    public void freeTabListsTheRegisteredContactsAndSearchFiltersByName() {
        userWithFriends();
        MainMenuItemsActivity activity = openContacts();
        ListView all = list(page(activity, SubContactFragment.CONTACT_SCREEN.ALL));
        ListView free = list(page(activity, SubContactFragment.CONTACT_SCREEN.FREE));
        eventually(() -> names(all).size() == 2 && names(free).size() == 1);
        assertEquals(List.of("Ann Friend", "Bob Stranger"), names(all));
        assertEquals(List.of("Ann Friend"), names(free));

        TextView search = page(activity, SubContactFragment.CONTACT_SCREEN.ALL).getView().findViewById(R.id.search_edittext);
        search.setText("bob");
        eventually(() -> names(all).equals(List.of("Bob Stranger")));
        ShadowLooper.idleMainLooper();
    }
}
