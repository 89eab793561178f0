/*
 * Hosts two share-contact tabs, free contacts first and all contacts second, in a pager with a tab
 * indicator. getBundle packs the chat id, the new-message flag and the participants; onAttach
 * unpacks them into fields, and onCreateView then builds both tab fragments from those fields, so
 * the arguments must be set before the fragment is attached. contactsFragments is the shared list
 * that the adapter pages over and that onTabChange indexes by tab id to reset that tab's search.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaContactPageIndicator;
import com.belbelio.android.widget.ZalteriaViewPager;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Participant;

import java.util.ArrayList;

/**
 *	Container fragment holding the free contacts and all contacts tabs for sharing a contact
 */
public class ShareContactBaseFragment extends BaseFragment implements ZalteriaContactPageIndicator.TabChangeListener {

    /**
     * Objects and variables associated with ViewPager
     */

    private ZalteriaViewPager mViewPager;

    private static final String INTENT_CHAT_ID = "intent_chat_id";
    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";

    /**
     * Without arguments the chat id stays 0, the flag false and participants null. With arguments
     * but missing keys, the chat id is -1 and the flag false.
     */
    private long mChatId;
    private boolean mForNewMsg;
    private ArrayList<Participant> participants;

    /**
     * Index 0 is free contacts and index 1 all contacts. onTabChange uses its tabId as an index
     * into this list.
     */
    private ArrayList<Fragment> contactsFragments = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Read here rather than in onCreateView, so the fields are ready before the tab fragments
        // are built.
        Bundle b = getArguments();

        if (b!=null) {
            mChatId = b.getLong(INTENT_CHAT_ID,-1);
            mForNewMsg = b.getBoolean(INTENT_FOR_NEW_MSG,false);
            mForNewMsg = b.getBoolean(INTENT_FOR_NEW_MSG,false);
            // Unchecked cast: the bundle must hold an ArrayList of Participant, or nothing, under
            // this key.
            participants = (ArrayList<Participant>) b.getSerializable(INTENT_FOR_PARTICIPANTS);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Resets the search of the share contact tab that was switched to
     * @param tabId index of the selected tab
     */
    @Override
    public void onTabChange(int tabId) {

        // Only ShareContactFragment tabs are reset. A tabId outside 0 to 1 throws
        // IndexOutOfBoundsException.
        if (contactsFragments.get(tabId) instanceof ShareContactFragment
                ) {
            ((ShareContactFragment)contactsFragments.get(tabId)).resetSearch();
        }
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View container_view = inflater.inflate(R.layout.msg_contacts_share_base_screen, null);
        mLayoutInflater = inflater;

        String freeTitle = VykeUtils.getString(R.string.CONTACTS_section_free_button);
        String allContacts = VykeUtils.getString(R.string.CONTACTS_section_all_button);


        // Each tab gets its own arguments from ShareContactFragment.getBundle, carrying its title
        // and screen type along with the shared chat values.
        Fragment freeContactsFragment = createShareContactFragment(freeTitle,ShareContactFragment.SHARE_CONTACT_SCREEN.FREE);
        Fragment allContactsFragment = createShareContactFragment(allContacts,ShareContactFragment.SHARE_CONTACT_SCREEN.ALL);
        // The order of these adds sets the tab order.
        contactsFragments.add(freeContactsFragment);
        contactsFragments.add(allContactsFragment);

        mViewPager = (ZalteriaViewPager) container_view.findViewById(R.id.pager);
        // The child fragment manager makes the tab fragments belong to this fragment rather than
        // to the activity.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentAdapter fragmentAdapter = new FragmentAdapter(fragmentManager);
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(fragmentAdapter);

        ZalteriaContactPageIndicator indicator = (ZalteriaContactPageIndicator) container_view.findViewById(R.id.indicator);
        indicator.setUpWithPagerAt(this, mViewPager, 1);

        return container_view;
    }

    private Fragment createShareContactFragment(String tabTitle, ShareContactFragment.SHARE_CONTACT_SCREEN screenType) {
        ShareContactFragment fragment = new ShareContactFragment();
        Bundle b = ShareContactFragment.getBundle(tabTitle,screenType, mChatId, mForNewMsg, participants);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Builds the arguments this fragment expects. The keys are private, so callers have to use
     * this method.
     */
    public static Bundle getBundle(long chatId, boolean forNewMsg, ArrayList<Participant> participants) {
        Bundle b = new Bundle();
        b.putLong(INTENT_CHAT_ID, chatId);
        b.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        b.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return b;
    }

    /*
     * Class : FragmentAdapter used as adapter for the ViewPager tabs
     *
     */
    public class FragmentAdapter extends FragmentPagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);

        }

        /**
         * Return the Fragment for a specific position inside the ViewPager
         */
        @Override
        public Fragment getItem(int position) {

            // Returns the instance built in onCreateView instead of a new one each time.
            return contactsFragments.get(position);

        }

        /**
         * Return the number of items, 1 for each tab
         */
        @Override
        public int getCount() {

            return contactsFragments.size();
        }

        /**
         * Return the title that represent each tab
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Reads the title from the tab's own arguments under the key title. If that key is
            // absent, getString returns null.
            return contactsFragments.get(position).getArguments().getString("title");
        }
    }


}
