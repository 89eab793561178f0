package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;

/**
 * This fragment is used to display the list of all non-sim profiles in a list.
 * Selecting a profile adds the contact to it, or removes the contact if it is already in it.
 * <p/>
 * This function is invoked from an already added contact
 */
public class AssignToProfileDialogFragment extends BaseDialogFragment
{
    //bundle key
    private static final String BUNDLE_CONTACT_ID = "contact_id";

    //listener interface
    public interface OnAssignToProfileListener
    {
        /**
         * Called when the dialog is detached, after the profiles of the contact may have changed
         */
        void onProfileListUpdated();
    }

    /**
     * A Listener to inform the host activity of profile updates
     */
    private OnAssignToProfileListener mAssignToProfileListener;
    private long mContactId;

    /**
     * @param contactId - The id of the contact
     * @return an instance of this fragment
     */
    public static AssignToProfileDialogFragment getFragment(long contactId)
    {
        Bundle args = new Bundle();
        args.putLong(BUNDLE_CONTACT_ID, contactId);
        AssignToProfileDialogFragment assignToProfileDialogFragment = new AssignToProfileDialogFragment();
        assignToProfileDialogFragment.setArguments(args);
        return assignToProfileDialogFragment;
    }

    /**
     * Used to inform user of the profile updates
     */
    private void showUpdate()
    {
        if (mAssignToProfileListener != null)
            mAssignToProfileListener.onProfileListUpdated();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Bundle bundle = getArguments();

        if (bundle != null)
        {
            // Without arguments mContactId keeps its default of 0, so getFragment is the way to
            // open this dialog for a real contact.
            mContactId = bundle.getLong(BUNDLE_CONTACT_ID);
        }

        // The host activity must implement OnAssignToProfileListener; any other host makes this
        // cast throw ClassCastException on attach.
        mAssignToProfileListener = (OnAssignToProfileListener) activity;

    }

    @SuppressLint("InflateParams")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.mLayoutInflator = inflater;
        // Inflated with no parent, so the root's layout_* attributes are not applied; the lint
        // warning for this is suppressed above.
        View view = inflater.inflate(R.layout.dialog_fragment_add_contact_to_profile, null);
        ListView listView = (ListView) view.findViewById(R.id.list_view);

        AssignListAdapter adapter = new AssignListAdapter();
        listView.setAdapter(adapter);
        adapter.setProfiles(ZalteriaSDK.getProfileManager().getAllNonSimProfile());
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // The listener is told on every detach, whether or not a profile was changed, so its
        // handler must cope with an update that changed nothing.
        showUpdate();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        if (getTargetFragment() != null)
        {
            // The target fragment's onResume is called directly so it can refresh after the dialog
            // closes; this does not move its lifecycle state.
            getTargetFragment().onResume();
        }
    }

    /**
     * Adapter for showing profile list in the list view
     */
    private class AssignListAdapter extends BaseAdapter
    {
        private LayoutInflater mLayoutInflater = null;
        private ArrayList<Profile> mProfiles = new ArrayList<Profile>();

        public AssignListAdapter()
        {
            mLayoutInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount()
        {
            return mProfiles.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mProfiles.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are row positions, not profile ids, so they shift if the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Profile profile = mProfiles.get(position);

            if (convertView == null)
                convertView = mLayoutInflater.inflate(R.layout.row_assign_contact_to_profile_list, null);

            TextView txtProfileName = (TextView) convertView.findViewById(R.id.profile_name);
            ImageView imgSelected = (ImageView) convertView.findViewById(R.id.selected_item);

            //set the profile name
            txtProfileName.setText(profile.getProfileName());

            //check if the zkContact is present in the profile
            boolean isExists = ZalteriaSDK.getProfileManager().isContactInProfile(profile, mContactId);

            // Membership is asked of the profile manager on every bind, so after
            // notifyDataSetChanged the check mark and colour follow the stored state.
            if (isExists)
            {
                imgSelected.setVisibility(View.VISIBLE);
                txtProfileName.setTextColor(getActivity().getResources().getColor(R.color.list_item_header_color));
            } else
            {
                imgSelected.setVisibility(View.GONE);
                txtProfileName.setTextColor(getActivity().getResources().getColor(R.color.contact_group_popup_text));
            }

            //On clicking an item, either the zkContact will be added or the zkContact will be removed depending upon it is present already.
            convertView.setOnClickListener(new OnItemClickListener(profile, isExists));
            return convertView;
        }

        /**
         * Add or remove contact when on clicking the row
         */
        private class OnItemClickListener implements View.OnClickListener
        {
            private Profile mZkProfile;
            private boolean mIsExists;

            /**
             * @param zkProfile - The profile of the clicked row
             * @param isExists  - Whether the zkContact in the profile.
             */
            public OnItemClickListener(Profile zkProfile, boolean isExists)
            {
                this.mZkProfile = zkProfile;
                this.mIsExists = isExists;
            }

            @Override
            public void onClick(View v)
            {
                // mIsExists was captured when the row was bound, so the click toggles membership
                // based on that state rather than a fresh lookup.
                if (mIsExists)
                {
                    ZalteriaSDK.getProfileManager().removeContactFromProfile(mZkProfile, mContactId);
                } else
                {
                    ZalteriaSDK.getProfileManager().addContactToProfile(mZkProfile, mContactId);
                }

                // The dialog closes after a single change; the host hears of it through
                // onProfileListUpdated once the fragment detaches.
                AssignToProfileDialogFragment.this.dismiss();
                AssignListAdapter.this.notifyDataSetChanged();

            }
        }

        /**
         * To update the profiles in the list view
         *
         * @param profiles - The profiles to be updated in the list
         */
        public void setProfiles(ArrayList<Profile> profiles)
        {
            mProfiles.clear();

            // A null or empty list leaves the adapter empty; otherwise the profiles are copied
            // into the adapter's own list, so later changes to the caller's list do not show.
            if (profiles != null && profiles.size() > 0)
            {
                mProfiles.addAll(profiles);
            }

            notifyDataSetChanged();
        }
    }
}
