/*
 * Lists countries by their localized display name and lets the user pick one for a profile.
 * getProfileCountryBundle builds the arguments, and onAttach unpacks them into the country list
 * and the current country, state and city. Tapping a country records it as selected. If it has
 * states, the state picker in ProfileCityActivity opens in State mode with the current state and
 * city. Otherwise the activity finishes with RESULT_OK, carrying the country and a null city. The
 * keys "city_key" and "city_state" match those ProfileCityFragment reads and returns.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.ui.activity.ProfileCityActivity;
import com.belbelio.android.ui.activity.PurchaseProfileActivity;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class ProfileCountryFragment extends BaseFragment
{
    private VNCountry mSelectedCountry;
    private VNStateCity mSelectedCity;
    private VNStateCity mSelectedState;
    /**
     * onAttach replaces this with the argument list, which leaves it null if the key is missing;
     * getCount handles that case.
     */
    private ArrayList<VNCountry> mCountry = new ArrayList<VNCountry>();

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        Bundle bundle = getArguments();

        if (bundle != null) {
            mCountry = (ArrayList<VNCountry>)bundle.getSerializable("country");
            mSelectedCountry = (VNCountry)bundle.getSerializable("country_key");
            mSelectedCity = (VNStateCity)bundle.getSerializable("city_key");
            mSelectedState = (VNStateCity)bundle.getSerializable("city_state");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep this instance on config change in activity
        setRetainInstance(true);
    }

    public static Bundle getProfileCountryBundle(ArrayList<VNCountry> countryList,VNCountry country,VNStateCity state,VNStateCity city) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("country",countryList);
        bundle.putSerializable("country_key",country);
        bundle.putSerializable("city_state",state);
        bundle.putSerializable("city_key",city);
        return bundle;
    }

    /**
     * Returns the country from the arguments until a row is tapped, and after that the last tapped
     * country.
     */
    public VNCountry getSelectedCountry() {
        return mSelectedCountry;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_city_country, null);
        ListView listView = (ListView)view.findViewById(R.id.list_view);
        listView.setAdapter(new CountryAdapter());
        return view;
    }

    private class CountryAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        public CountryAdapter() {
            mLayoutInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // A null list is shown as an empty list.
            if (mCountry == null) {
                return 0;
            }
            return mCountry.size();
        }

        @Override
        public Object getItem(int position) {
            return mCountry.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //Here we inflate the layout for each view in the List View
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VNCountry category = mCountry.get(position);
            if(convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.row_profile_city_country, null);
            }

            TextView txtView = (ZalteriaTextView) convertView.findViewById(R.id.name);
            ImageView checkView = (ImageView)convertView.findViewById(R.id.check);
            // Builds a Locale from the country code alone, so getDisplayCountry gives the country
            // name in the device's default language. For example, code "FR" shows as "France" on
            // an English device.
            txtView.setText(new Locale("",category.getCode()).getDisplayCountry());

            // Rows match the selected country by code, ignoring case.
            if (mSelectedCountry != null && mSelectedCountry.getCode().equalsIgnoreCase(category.getCode())) {
                checkView.setVisibility(View.VISIBLE);
                txtView.setTextColor(VykeUtils.getResources().getColor(R.color.hint_color));
            }
            else {
                checkView.setVisibility(View.INVISIBLE);
                txtView.setTextColor(VykeUtils.getResources().getColor(R.color.text_color));
            }
            // Rebound on every call so that a recycled row does not keep its previous country's
            // listener.
            convertView.setOnClickListener(new OnCountryClickListener(category));
            return convertView;
        }

        private class OnCountryClickListener implements View.OnClickListener {

            /**
             * Holds the tapped country. Inside this class, the name shadows the fragment's list of
             * the same name.
             */
            private VNCountry mCountry;

            public OnCountryClickListener(VNCountry country) {
                mCountry = country;
            }

            @Override
            public void onClick(View v) {
                // Recorded before branching, so getSelectedCountry reflects the tap even while the
                // state picker is open.
                mSelectedCountry = mCountry;
                if (mSelectedCountry.getStates() != null && mSelectedCountry.getStates().size() > 0) {
                    Intent intent = new Intent(getActivity(),ProfileCityActivity.class);
                    // The states become the list of a State-mode ProfileCityFragment. The result
                    // comes back to the activity under REQUEST_CODE_CITY.
                    intent.putExtras(ProfileCityFragment.getCategoryBundle(mSelectedCountry.getStates(),mSelectedState,mSelectedCity,VNStateCity.Category.State.ordinal()));
                    getActivity().startActivityForResult(intent,PurchaseProfileActivity.REQUEST_CODE_CITY);
                }
                else {
                    Intent intent = new Intent();
                    // The cast is needed because a bare null would match several putExtra
                    // overloads. With it, a null city is stored explicitly under "city_key".
                    intent.putExtra("city_key",(Serializable)null);
                    intent.putExtra("country_key",mCountry);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        }
    }
}
