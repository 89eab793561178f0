/*
 * Exercises the contacts screens in Robolectric: the tabs of the contacts menu item, adding and
 * editing a contact, the letter grid, the detail screen's actions, sharing, inviting and the
 * reward for an invite. Tests set up the address book with DeviceContacts and the account with
 * LocalBackend, then open the screen with openContacts. They reach a tab's SubContactFragment with
 * page() and its ListView with list(). names() reads rows back by building each one through the
 * adapter. The effects are checked against the SDK's contacts query, the backend's account map,
 * and the intents and notifications the shadows record.
 */
package com.belbelio.android.ui.fragments;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.ContactDetailActivity;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.EditContactActivity;
import com.belbelio.android.ui.activity.InviteFriendActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.RewardsDialogActivity;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.NewContactActivity;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.StartApp;
import com.zalteria.sdk.android.Contact;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.DeviceContacts;
import com.zalteria.sdk.android.ImPeer;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.LocalBackend.Result;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.IAVykeModuleManagerImpl;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.ZKContactGroup;
import com.zalteria.sdk.android.internal.main.contacts.ContactsZalteriaInfoCacher;

import backend.Backend;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {

    @BeforeClass
    public static void startStandIns() {
        // Brings up the backend server once before the first test; later calls to
        // LocalBackend.server() in the tests return the Backend they check.
        LocalBackend.server();
    }

    /** a progress dialog left open by another test's screen belongs to a window gone with that test */
    @Before
    public void forgetOtherTestsProgressDialog() throws Exception {
        // Reflection reaches the private static field, so passing null as the target in set is
        // valid, and the next screen finds no dialog left from an earlier test.
        java.lang.reflect.Field open = com.belbelio.android.util.ProgressDialogHelper.class.getDeclaredField("progressDialog");
        open.setAccessible(true);
        open.set(null, null);
    }

    /** the names a contacts list shows, row by row */
    static List<String> names(ListView list) {
        return names(list, R.id.tvContactName);
    }

    /** the names a list shows in the rows' views of the given id, row by row */
    static List<String> names(ListView list, int nameId) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // The adapter != null check gives an empty list while the list has no adapter yet, which
        // lets eventually() poll it without failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView name = row.findViewById(nameId);
            // Rows lacking a view of that id, such as the letter-section headers, are left out of
            // the result.
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    /** the contacts screen's page of the given kind */
    static SubContactFragment page(FragmentActivity activity, SubContactFragment.CONTACT_SCREEN screen) {
        // The contacts fragment is found by its tag, and its tabs are its child fragments.
        Fragment contacts = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        for (Fragment f : contacts.getChildFragmentManager().getFragments()) {
            // Pages are matched by the INTENT_SCREEN argument; an enum constant can be compared
            // with ==.
            if (f.getArguments().getSerializable(SubContactFragment.INTENT_SCREEN) == screen) return (SubContactFragment) f;
        }
        throw new AssertionError("no page " + screen);
    }

    static ListView list(Fragment page) {
        // The page's view must already exist, so this is only called on a screen that has been set
        // up.
        return page.getView().findViewById(R.id.contact_screen_list);
    }

    /** a signed-up user whose address book holds a registered friend and a stranger; returns the friend's number */
    static String userWithFriends() {
        // The SDK is started and the contacts provider installed before any account or contact is
        // made.
        LocalBackend.startSdk();
        DeviceContacts.install();
        // The first signUp's number becomes Ann's; the second signUp's number is not kept.
        String friend = LocalBackend.signUp();
        LocalBackend.signUp();
        DeviceContacts.add("Ann", "Friend", friend);
        // Bob gets a fresh number with no account, so after the sync only Ann counts as a user.
        DeviceContacts.add("Bob", "Stranger", LocalBackend.newNumber());
        ZalteriaSDK.getContactsManager().forceSyncContact();
        eventually(() -> ContactsZalteriaInfoCacher.isPhoneNumberZalteriaUser(friend));
        return friend;
    }

    static MainMenuItemsActivity openContacts() {
        // A plain Activity supplies the context for the menu intent, and the screen is built from
        // that intent.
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
        // Both tabs load asynchronously; All lists both contacts and Free lists only the user.
        eventually(() -> names(all).size() == 2 && names(free).size() == 1);
        assertEquals(List.of("Ann Friend", "Bob Stranger"), names(all));
        assertEquals(List.of("Ann Friend"), names(free));

        TextView search = page(activity, SubContactFragment.CONTACT_SCREEN.ALL).getView().findViewById(R.id.search_edittext);
        // A lowercase query matches Bob Stranger, so the filter ignores case.
        search.setText("bob");
        eventually(() -> names(all).equals(List.of("Bob Stranger")));
        ShadowLooper.idleMainLooper();
    }

    /** a tab's search is cleared when its tab is switched to, not when the tab is left */
    @Test
    public void switchingTabsClearsTheSearchOfTheTabSwitchedTo() {
        userWithFriends();
        MainMenuItemsActivity activity = openContacts();
        TextView search = page(activity, SubContactFragment.CONTACT_SCREEN.ALL).getView().findViewById(R.id.search_edittext);
        search.setText("bob");
        ViewGroup tabs = activity.findViewById(R.id.indicator);
        // Child 2 of the indicator is the third tab, and leaving All for it keeps All's text.
        tabs.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("bob", search.getText().toString());
        // Switching back to the first tab clears All's search field.
        tabs.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", search.getText().toString());
    }

    /** the contacts the All tab's query lists, by name */
    static List<String> listed() {
        List<String> names = new ArrayList<>();
        // This is the same query the All tab uses; each row is read into a Contact and the cursor
        // is closed.
        android.database.Cursor c = ZalteriaSDK.getContactsManager().queryContacts();
        while (c.moveToNext()) names.add(ZalteriaSDK.getContactsManager().readContactFromCursor(c).getDisplayName());
        c.close();
        return names;
    }

    @Test
    public void aNewContactWithAPhotoIsSavedAndListedAndEditingChangesIt() throws Exception {
        LocalBackend.startSdk();
        DeviceContacts.install();
        LocalBackend.signUp();
        // Granted so the photo path and camera can run without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        NewContactActivity created = Robolectric.buildActivity(NewContactActivity.class).setup().get();
        StartApp.draw(created);
        ((TextView) created.findViewById(R.id.new_contact_first_name)).setText("Cara");
        ((TextView) created.findViewById(R.id.new_contact_last_name)).setText("Photo");
        ((TextView) created.findViewById(R.id.new_contact_mobile_number)).setText(LocalBackend.newNumber());
        // Tapping the photo starts an activity for a result. The test answers with RESULT_OK and
        // the path of an 8x8 red bitmap saved to a private file, under the file extra.
        created.findViewById(R.id.edit_image_header_contactImage).performClick();
        Intent crop = shadowOf(created).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        String file = VykeUtils.saveBitmapToPrivateFile(created, photo, "cropped.png");
        shadowOf(created).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("file", file));
        created.findViewById(R.id.new_contact_layout_savebtn).performClick();
        assertTrue(created.isFinishing());
        assertEquals(List.of("Cara Photo"), listed());

        // Cara is the only contact, so the first cursor row is hers and gives her contact id.
        android.database.Cursor c = ZalteriaSDK.getContactsManager().queryContacts();
        c.moveToFirst();
        Contact contact = ZalteriaSDK.getContactsManager().readContactFromCursor(c);
        c.close();
        assertNotNull(VykeUtils.getContactPhotoStream(contact.getContactId(), true));

        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditContactActivity.class)
                .putExtras(EditContactFragment.getBundle(contact.getContactId()));
        EditContactActivity editing = Robolectric.buildActivity(EditContactActivity.class, edit).setup().get();
        android.view.ViewGroup rows = editing.findViewById(R.id.edit_contact_layout_dynamic_layout);
        ((TextView) rows.getChildAt(0).findViewById(R.id.edit_contact_row_edit_text)).setText("Carla");
        editing.findViewById(R.id.edit_contact_layout_savebtn).performClick();
        assertTrue(editing.isFinishing());
        assertEquals(List.of("Carla Photo"), listed());
    }

    /** over thirty contacts list in sections, with the letter grid over them and the index column at their right edge */
    @Test
    public void manyContactsOpenOnTheLetterGridWhoseLettersBringTheirSectionToTheTop() {
        LocalBackend.startSdk();
        DeviceContacts.install();
        LocalBackend.signUp();
        // First names cycle through the letters: i=0 gives Ana, i=25 gives Zna, and i=26 to 33
        // give Ana to Hna again. So A to H get two contacts each, 34 in all.
        for (int i = 0; i < 34; i++) DeviceContacts.add((char) ('A' + i % 26) + "na", "Row" + i, LocalBackend.newNumber());
        MainMenuItemsActivity contacts = openContacts();
        View page = page(contacts, SubContactFragment.CONTACT_SCREEN.ALL).getView();
        // The grid shows only after the list has loaded, which happens asynchronously.
        eventually(() -> page.findViewById(R.id.alpha_layout).getVisibility() == View.VISIBLE);
        StartApp.draw(contacts);
        ViewGroup grid = page.findViewById(R.id.alpha_grid);
        // The grid has five letters per row: A at index 0 is row 0, Z at index 25 is row 5 column
        // 0, and M at index 12 is row 2 column 2.
        assertEquals("A", ((ViewGroup) grid.getChildAt(0)).getChildAt(0).getTag());
        assertEquals("Z", ((ViewGroup) grid.getChildAt(5)).getChildAt(0).getTag());

        View m = ((ViewGroup) grid.getChildAt(2)).getChildAt(2);
        assertEquals("M", m.getTag());
        // Picking a letter hides the grid and scrolls the list so that letter's section is at the
        // top.
        m.performClick();
        StartApp.draw(contacts);
        ListView all = list(page(contacts, SubContactFragment.CONTACT_SCREEN.ALL));
        assertEquals(View.GONE, page.findViewById(R.id.alpha_layout).getVisibility());
        View top = all.getChildAt(0).findViewById(R.id.tvContactName) != null ? all.getChildAt(0) : all.getChildAt(1); // under M's header
        TextView first = top.findViewById(R.id.tvContactName);
        // The name is also passed as the failure message.
        assertTrue(first.getText().toString(), first.getText().toString().startsWith("M"));
    }

    /** taps the contact's row in the All tab and opens the detail screen it starts */
    static ContactDetailActivity openDetail(MainMenuItemsActivity contacts, String name) {
        ListView all = list(page(contacts, SubContactFragment.CONTACT_SCREEN.ALL));
        eventually(() -> names(all).contains(name));
        // The name's index in names() is used as the adapter position, and the tap goes to the
        // row's detail area.
        all.getAdapter().getView(names(all).indexOf(name), null, all).findViewById(R.id.contactdetaillayout).performClick();
        Intent detail = shadowOf(contacts).getNextStartedActivity();
        // The detail screen is built from the intent the contacts screen started.
        return Robolectric.buildActivity(ContactDetailActivity.class, detail).setup().get();
    }

    static String description(Activity detail) {
        TextView text = detail.findViewById(R.id.contact_detail_contact_descriptiontv);
        // A hidden description reads as empty, so a contact in no list compares as "".
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    static Dialog dialog(ContactDetailActivity detail, DialogFragment fragment) {
        // The dialog fragment is shown through the activity's manager, and idling runs the
        // transaction so getDialog is ready.
        fragment.show(detail.getSupportFragmentManager(), "dialog");
        ShadowLooper.idleMainLooper();
        return fragment.getDialog();
    }

    @Test
    public void aContactAddedToAListShowsUnderThatList() {
        LocalBackend.startSdk();
        DeviceContacts.install();
        LocalBackend.signUp();
        long cara = DeviceContacts.add("Cara", "Lister", LocalBackend.newNumber());
        ContactDetailActivity detail = openDetail(openContacts(), "Cara Lister");

        Dialog lists = dialog(detail, AddToListDialogFragment.getFragment(cara));
        ViewGroup rows = lists.findViewById(R.id.contact_popup_dialog_dynamic_layout);
        // The last row of the dialog shows a field for a new list name, and Enter on the dialog
        // submits it.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        ((TextView) lists.findViewById(R.id.contact_list_popup_edittext_row_et)).setText("Family");
        lists.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
        assertEquals("Family", description(detail));
        // Family is the only list, so it is at index 0, and its first member must be Cara.
        ZKContactGroup family = InnerAPI.getContactsManager().getAllContactLists().get(0);
        android.database.Cursor members = InnerAPI.getContactsManager().getAllContactsInList(family.getGroupId());
        assertTrue(members.moveToFirst());
        assertEquals(cara, InnerAPI.getContactsManager().readGroupSubItemFromCursor(members).getContactId());
        members.close();

        lists = dialog(detail, AddToListDialogFragment.getFragment(cara));
        ((ViewGroup) lists.findViewById(R.id.contact_popup_dialog_dynamic_layout)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", description(detail));
        assertEquals(0, InnerAPI.getContactsManager().getNoOfContactsInList(family.getGroupId()));
    }

    @Test
    public void theDetailScreenCallsMessagesInvitesAndAssignsToAProfileAndTheListDeletes() {
        String friend = userWithFriends();
        Backend server = LocalBackend.server();
        String me = ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Result<List<VNCountry>> countries = new Result<>();
        // The country list is fetched into a Result, and the first state and duration for AU are
        // used to create the Work profile.
        IAVykeModuleManagerImpl.getInstance().getVirtualNumberCountries(countries::set);
        VNCountry au = countries.value().stream().filter(c -> c.getCode().equals("AU")).findFirst().get();
        Result<Void> created = new Result<>();
        new Profile.ProfileBuilder("Work").setCountry("AU").setState(au.getStates().get(0).getName())
                .setDurationId(au.getDurations().get(0).getId()).setCallback(created).create();
        assertEquals(0, created.code());

        MainMenuItemsActivity contacts = openContacts();
        ContactDetailActivity ann = openDetail(contacts, "Ann Friend");
        // For a user, the free-call row starts the call screen with the friend's number in the
        // mPhoneNumber extra.
        ann.findViewById(R.id.contact_detail_freecall_layout).performClick();
        Intent call = shadowOf(ann).getNextStartedActivity();
        assertEquals(CallInScreenActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(friend, call.getStringExtra("mPhoneNumber"));
        ann.findViewById(R.id.contact_detail_message_layout).performClick();
        assertEquals(ConversationActivity.class.getName(), shadowOf(ann).getNextStartedActivity().getComponent().getClassName());

        // On this screen the button opens the profile picker, found by its class name as the tag;
        // row 0 is taken to be Work.
        ann.findViewById(R.id.contact_detail_addtolist_btn).performClick();
        ShadowLooper.idleMainLooper();
        Dialog profiles = ((DialogFragment) ann.getSupportFragmentManager().findFragmentByTag(AssignToProfileDialogFragment.class.getName())).getDialog();
        ListView rows = profiles.findViewById(R.id.list_view);
        rows.getAdapter().getView(0, null, rows).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Work", description(ann));

        ContactDetailActivity bob = openDetail(contacts, "Bob Stranger");
        bob.findViewById(R.id.contact_detail_invite).performClick();
        // The invite reaches the server asynchronously, and the account's invited list then gains
        // Bob's number.
        eventually(() -> !((List<?>) server.account(me).get("invited")).isEmpty());
        String bobNumber = (String) ((List<?>) server.account(me).get("invited")).get(0);
        // Invited numbers are stored without the leading +, so it is added back to match Bob's
        // address-book entry.
        assertEquals("Bob Stranger", ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber("+" + bobNumber).get(0).getDisplayName());

        ListView all = list(page(contacts, SubContactFragment.CONTACT_SCREEN.ALL));
        // With Ann and Bob listed in that order, row 1 is Bob, and his delete button leaves only
        // Ann.
        all.getAdapter().getView(1, null, all).findViewById(R.id.delete_btn_container).performClick();
        eventually(() -> names(all).equals(List.of("Ann Friend")));
    }

    /** find 29: a stranger with a mobile number and an email is shared by SMS to that number */
    @Test
    public void theShareDialogTextsTheContactsOwnNumber() throws Exception {
        userWithFriends();
        String dan = LocalBackend.newNumber();
        android.content.ContentValues email = new android.content.ContentValues();
        // The email goes on Dan's own raw contact, so Dan has both a mobile number and an email.
        email.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, DeviceContacts.add("Dan", "Mailer", dan));
        email.put(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        email.put(android.provider.ContactsContract.CommonDataKinds.Email.DATA, "dan@example.com");
        RuntimeEnvironment.getApplication().getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, email);
        Context app = RuntimeEnvironment.getApplication();
        // An account is registered with the shadowed account manager for the share dialog to find.
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account("me@example.com", "com.google"));
        // A compose activity is registered for ACTION_SENDTO with the default category and the
        // smsto scheme, so an SMS intent resolves on the shadowed package manager.
        android.content.ComponentName sms = new android.content.ComponentName("com.example.sms", "com.example.sms.Compose");
        android.content.IntentFilter sendTo = new android.content.IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("smsto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sms);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sms, sendTo);

        ContactDetailActivity detail = openDetail(openContacts(), "Dan Mailer");
        Fragment fragment = detail.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContactDetailFragment).findFirst().get();
        java.lang.reflect.Field prices = ContactDetailFragment.class.getDeclaredField("mCachedPrices");
        java.lang.reflect.Field mail = ContactDetailFragment.class.getDeclaredField("mEmailString");
        prices.setAccessible(true);
        mail.setAccessible(true);
        // The test waits until the fragment holds cached prices and an email string, two private
        // fields read by reflection, before tapping.
        eventually(() -> {
            try {
                return !((java.util.Map<?, ?>) prices.get(fragment)).isEmpty() && mail.get(fragment) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // Dan is not a user, so the same row opens the share dialog, found by its class name as
        // the tag.
        detail.findViewById(R.id.contact_detail_freecall_layout).performClick();
        ShadowLooper.idleMainLooper();
        Dialog share = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag(ShareContactDialogFragment.class.getName())).getDialog();
        ((ViewGroup) share.findViewById(R.id.sharecontact_dialog_dynamic_layout)).getChildAt(0).performClick();
        Intent text = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        // The data is decoded before comparing because a + in the number is percent-encoded in the
        // URI.
        assertEquals("smsto:" + dan, Uri.decode(text.getData().toString()));
    }

    @Test
    public void anInviteFromTheContactsBannerReachesTheBackendForTheChosenNumbers() {
        userWithFriends();
        String carl = LocalBackend.newNumber();
        DeviceContacts.add("Carl", "Stranger", carl);
        String me = ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();
        MainMenuItemsActivity contacts = openContacts();
        ViewGroup banner = page(contacts, SubContactFragment.CONTACT_SCREEN.ALL).getView().findViewById(R.id.home_invite_banner);
        // The banner's first child opens the invite screen, which is built from the intent the
        // contacts screen started.
        banner.getChildAt(0).performClick();
        InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class,
                shadowOf(contacts).getNextStartedActivity()).setup().get();

        ListView list = invite.findViewById(R.id.contact_screen_list);
        List<String> rows = new ArrayList<>();
        // Rows are rebuilt on each poll until two appear: Bob and Carl, the contacts without an
        // account. Ann, who has one, is not listed.
        eventually(() -> {
            rows.clear();
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contact_name)).getText().toString());
            }
            return rows.size() == 2;
        });
        assertEquals(List.of("Bob Stranger", "Carl Stranger"), rows);
        // Only Carl at row 1 is selected; the audio_post button sends the invite and the dialog's
        // positive button confirms it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.select_contact).performClick();
        invite.findViewById(R.id.audio_post).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
        eventually(() -> !((List<?>) LocalBackend.server().account(me).get("invited")).isEmpty());
        // The server stores the invited number without its first character, for example
        // 61412345678 for +61412345678.
        assertEquals(List.of(carl.substring(1)), LocalBackend.server().account(me).get("invited"));
        assertTrue(invite.isFinishing());
    }

    /** find 10: turned, the invite screen gets the loader's kept cursor again and still lists the contacts */
    @Test
    public void theInviteListStillShowsTheContactsAfterTheScreenIsRecreated() {
        userWithFriends();
        MainMenuItemsActivity contacts = openContacts();
        ((ViewGroup) page(contacts, SubContactFragment.CONTACT_SCREEN.ALL).getView().findViewById(R.id.home_invite_banner)).getChildAt(0).performClick();
        org.robolectric.android.controller.ActivityController<InviteFriendActivity> invite =
                Robolectric.buildActivity(InviteFriendActivity.class, shadowOf(contacts).getNextStartedActivity()).setup();
        eventually(() -> names(invite.get().findViewById(R.id.contact_screen_list), R.id.contact_name).equals(List.of("Bob Stranger")));
        // recreate() destroys the activity and builds it again, as after a rotation; the list must
        // show Bob again without any wait.
        invite.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Bob Stranger"), names(invite.get().findViewById(R.id.contact_screen_list), R.id.contact_name));
    }

    @Test
    public void anInvitedNumberSigningUpRewardsTheInviterThroughTheNotificationAndTheRewardsDialog() {
        ImPeer.users(0);
        String me = ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber(), carl = LocalBackend.newNumber();
        InnerAPI.getAccountManager().invite(List.of(carl));
        // The invite is stored asynchronously as Carl's number without its first character.
        eventually(() -> LocalBackend.server().account(me).get("invited").equals(List.of(carl.substring(1))));
        // The balance is read before Carl signs up, so the reward can be shown as an increase.
        BigDecimal before = (BigDecimal) LocalBackend.server().account(me).get("balance");
        LocalBackend.signUpElsewhere(carl);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification belongs to Carl when its text contains his number.
        java.util.function.Predicate<Notification> forCarl = n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(carl);
        eventually(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(forCarl));
        Notification reward = shadowOf(manager).getAllNotifications().stream().filter(forCarl).findFirst().get();
        assertTrue(((BigDecimal) LocalBackend.server().account(me).get("balance")).compareTo(before) > 0);
        // The notification's PendingIntent wraps a saved intent that opens the home screen, which
        // then starts the rewards screen.
        MainActivityVyke home = Robolectric.buildActivity(MainActivityVyke.class, shadowOf(reward.contentIntent).getSavedIntent()).setup().get();
        RewardsDialogActivity rewards = Robolectric.buildActivity(RewardsDialogActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The rewards dialog is found by the tag rewards, and its text must equal the
        // notification's.
        Dialog dialog = ((DialogFragment) rewards.getSupportFragmentManager().findFragmentByTag("rewards")).getDialog();
        assertEquals(reward.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        // The invite button starts the invite screen, and after idling the rewards screen has
        // finished.
        dialog.findViewById(R.id.btn_invite_friends).performClick();
        assertEquals(InviteFriendActivity.class.getName(), shadowOf(rewards).getNextStartedActivity().getComponent().getClassName());
        ShadowLooper.idleMainLooper();
        assertTrue(rewards.isFinishing());
    }
}
