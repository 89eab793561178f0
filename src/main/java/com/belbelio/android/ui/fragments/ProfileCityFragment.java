/*
 * Shows a list of states or cities for picking a profile location and hands the choice back to the
 * hosting activity as a result. getCategoryBundle builds the arguments, onAttach unpacks them, and
 * the category decides how a tap is handled. In State mode, a state with sub-items opens a further
 * City-mode picker through ProfileCityActivity. Any other tap ends the activity with RESULT_OK,
 * passing the state and city in the extras "city_state" and "city_key". The row whose code matches
 * mCompareString gets a tick and the hint color.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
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
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity.Category;

import java.util.ArrayList;

public class ProfileCityFragment extends BaseFragment
{
    private VNStateCity mSelectedCity;
    private VNStateCity mSelectedState;
    /**
     * Rows of the list. onAttach replaces this with the argument list, and the adapter reads it on
     * every call.
     */
    private ArrayList<VNStateCity> mCategory = new ArrayList<VNStateCity>();
    /**
     * Code of the currently selected item for this category. Each row's code is compared to it,
     * ignoring case, to decide the tick.
     */
    private String mCompareString;
    private Category mVNCategory;

    /**
     * Copies the selected city's code in City mode, or the selected state's code in State mode. If
     * that selection is null, the previous value stays. A value that is still null becomes "". For
     * example, in State mode with a selected state whose code is "AB", any row whose code is "ab"
     * in any case gets the tick.
     */
    private void updateCompareString() {
        if (mVNCategory == Category.City) {
            if (mSelectedCity != null) {
                mCompareString = mSelectedCity.getCode();
            }
        }
        else if (mVNCategory == VNStateCity.Category.State) {
            if (mSelectedState != null) {
                mCompareString = mSelectedState.getCode();
            }
        }



        if (mCompareString == null) {
            mCompareString = "";
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle bundle = getArguments();

        if (bundle != null) {
            mSelectedCity = (VNStateCity)bundle.getSerializable("city_key");
            mSelectedState = (VNStateCity)bundle.getSerializable("city_state");
            mCategory  = (ArrayList<VNStateCity>)bundle.getSerializable("category_list");
            // The int is an enum ordinal, as getCategoryBundle writes it with
            // Category.X.ordinal(). A missing key gives ordinal 0, the first declared category.
            mVNCategory = VNStateCity.Category.values()[bundle.getInt("category",0)];
            updateCompareString();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep this instance on config change in activity
        setRetainInstance(true);
    }

    /**
     * Builds the argument bundle that onAttach reads. categoryType must be an ordinal of Category
     * so the values() lookup there lands on an existing constant.
     */
    public static Bundle getCategoryBundle(ArrayList<VNStateCity> category, VNStateCity state, VNStateCity city, int categoryType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("category_list",category);
        bundle.putSerializable("city_state",state);
        bundle.putSerializable("city_key",city);
        bundle.putInt("category",categoryType);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_city_country, null);
        ListView listView = (ListView)view.findViewById(R.id.list_view);
        listView.setAdapter(new CityAdapter());
        return view;
    }

    private class CityAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        public CityAdapter() {
            mLayoutInflater = LayoutInflater.from(getActivity());
        }

        /**
         * Ends the hosting activity with RESULT_OK, returning the picked state and city under the
         * same keys onAttach reads.
         */
        private void setSelectedDetail(VNStateCity state, VNStateCity city)
        {
            Intent intent = new Intent();
            intent.putExtra("city_key", city);
            intent.putExtra("city_state", state);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }

        @Override
        public int getCount() {
            return mCategory.size();
        }

        @Override
        public Object getItem(int position) {
            return mCategory.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //Here we inflate the layout for each view in the List View
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VNStateCity category = mCategory.get(position);
            if(convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.row_profile_city_country, null);
            }

            TextView txtView = (TextView) convertView.findViewById(R.id.name);
            ImageView checkView = (ImageView)convertView.findViewById(R.id.check);
            txtView.setText(category.getName());

            // This placeholder is kept only when the category is neither City nor State; both of
            // those categories compare by code.
            String compareString = "------";
            if (mVNCategory == VNStateCity.Category.City) {
                compareString = category.getCode();
            }
            else if (mVNCategory == VNStateCity.Category.State) {
                compareString = category.getCode();
            }

            // equalsIgnoreCase means codes that differ only in case still count as a match.
            if (mCompareString != null && mCompareString.equalsIgnoreCase(compareString)) {
                checkView.setVisibility(View.VISIBLE);
                txtView.setTextColor(VykeUtils.getResources().getColor(R.color.hint_color));
            }
            else {
                checkView.setVisibility(View.INVISIBLE);
                txtView.setTextColor(VykeUtils.getResources().getColor(R.color.text_color));
            }
            // A new listener is bound on every call because a recycled row view would otherwise
            // keep the listener for its previous item.
            convertView.setOnClickListener(new OnCityClickListener(category));
            return convertView;
        }

        private class OnCityClickListener implements View.OnClickListener {

            private VNStateCity mItem;

            public OnCityClickListener(VNStateCity item) {
                mItem = item;
            }

            @Override
            public void onClick(View v) {
                // In State mode, the tapped item is a state.
                if (mVNCategory == Category.State){
                    // A state with cities opens a City-mode picker over its sub-items, passing the
                    // state itself as both the state and the pre-selected city. The result arrives
                    // in the activity under REQUEST_CODE_CITY, not in this fragment.
                    if (mItem != null && mItem.getSubItem() != null && mItem.getSubItem().size() > 0) {
                        mSelectedCity = mItem;
                        updateCompareString();
                        Intent intent = new Intent(getActivity(),ProfileCityActivity.class);
                        intent.putExtras(getCategoryBundle(mItem.getSubItem(),mItem,mSelectedCity,Category.City.ordinal()));
                        getActivity().startActivityForResult(intent,PurchaseProfileActivity.REQUEST_CODE_CITY);
                    }
                    else {
                        // A state without cities is returned as both the state and the city.
                        setSelectedDetail(mItem, mItem);
                    }
                }
                else {
                    // In City mode, the state came in through the arguments, so it is paired with
                    // the tapped city.
                    setSelectedDetail(mSelectedState, mItem);
                }
            }
        }
    }
}
