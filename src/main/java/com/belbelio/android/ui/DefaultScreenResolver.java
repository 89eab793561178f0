/*
 * Resolves the app's numeric screen ids to classes by reflection: getScreen turns an id into an
 * activity class, and getFragment turns one into a new fragment instance. Two static SparseArrays,
 * filled once when the class loads, hold the simple class name for each id, and the ACTIVITY or
 * FRAGMENT prefix completes it. Any failure to find or build the class is rethrown as
 * IllegalArgumentException naming the id.
 */
package com.belbelio.android.ui;

import android.util.SparseArray;

import com.belbelio.android.ui.fragments.BaseFragment;

/**
 * The app's screens by id. Classes are looked up by name, as AppState looks up this resolver.
 */
public class DefaultScreenResolver implements IScreenResolver {

    private static final String ACTIVITY = "com.belbelio.android.ui.activity.";
    private static final String FRAGMENT = "com.belbelio.android.ui.fragments.";

    /**
     * Activity ids and fragment ids are kept in separate maps, so an id in one says nothing about
     * the other; 5, for example, exists only as a fragment.
     */
    private static final SparseArray<String> SCREENS = new SparseArray<>();
    private static final SparseArray<String> FRAGMENTS = new SparseArray<>();

    static {
        SCREENS.put(1, "MainActivityVyke");
        SCREENS.put(13, "ContactDetailActivity");
        SCREENS.put(15, "NewContactActivity");
        SCREENS.put(16, "EditContactActivity");

        FRAGMENTS.put(3, "DialPadFragment");
        FRAGMENTS.put(4, "RecentCallListFragment");
        FRAGMENTS.put(5, "MessagesExFragment");
        FRAGMENTS.put(6, "ContactsFragment");
        FRAGMENTS.put(7, "SubContactFragment");
        FRAGMENTS.put(8, "CreditFragment");
        FRAGMENTS.put(9, "GlobalRateFragment");
        FRAGMENTS.put(24, "SupportFragment");
        FRAGMENTS.put(25, "ProfileSettingsFragment");
        FRAGMENTS.put(26, "ProfileRenameFragment");
        FRAGMENTS.put(27, "SmsListFragment");
        FRAGMENTS.put(28, "VoiceMailFragment");
        FRAGMENTS.put(30, "NewCreditsFragment");
        FRAGMENTS.put(31, "CreditTransferContactSelectionFragment");
        FRAGMENTS.put(32, "CreditTransferFragment");
        FRAGMENTS.put(33, "CreditBundleFragments");
        FRAGMENTS.put(34, "CreditBundleCountryFragment");
        FRAGMENTS.put(35, "CreditPurchaseBundleFragment");
        FRAGMENTS.put(36, "ProfileAvailabilityFragment");
        FRAGMENTS.put(37, "FaqFragment");
        FRAGMENTS.put(38, "ProfileVoiceMailFragment");
        FRAGMENTS.put(39, "ProfileSetVoiceMailFragment");
        FRAGMENTS.put(41, "ProfileRenewFragment");
        FRAGMENTS.put(42, "ProfileRenewItemFragment");
        FRAGMENTS.put(43, "CreditPaymentTypeFragment");
        FRAGMENTS.put(44, "ImportExportFragment");
        FRAGMENTS.put(45, "InformationFragment");
    }

    @Override
    public Class<?> getScreen(int id) {
        try {
            // An id with no entry makes get return null, so the name ends in ".null"; null is a
            // Java keyword, so no class can have that name and the lookup fails into the exception
            // below.
            return Class.forName(ACTIVITY + SCREENS.get(id));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No screen " + id, e);
        }
    }

    @Override
    public BaseFragment getFragment(int id) {
        try {
            // Each call builds a fresh instance through the public no-argument constructor; a
            // class that is not a BaseFragment throws ClassCastException, which this catch does
            // not cover.
            return (BaseFragment) Class.forName(FRAGMENT + FRAGMENTS.get(id)).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No fragment " + id, e);
        }
    }
}
