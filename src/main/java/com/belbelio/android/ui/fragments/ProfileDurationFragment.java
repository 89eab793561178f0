/*
 * Lists purchasable profile durations with their prices and returns the one the user taps to the
 * hosting activity. getProfileBundle packs the current duration and the list, and onAttach unpacks
 * them, closing the activity at once when the list is missing. Each row shows the length with a
 * unit word and the price. The row whose id equals the current duration's id is ticked and drawn
 * in the hint color. A tap finishes the activity with RESULT_OK, returning the tapped duration
 * under "duration_key", the same key used for the current duration in the arguments.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;

import java.util.ArrayList;

public class ProfileDurationFragment extends BaseFragment
{
    private VNDuration mSelectedDuration;
    /**
     * Starts empty, so a fragment created without arguments shows an empty list.
     */
    private ArrayList<VNDuration> mDuration = new ArrayList<VNDuration>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle bundle = getArguments();

        if (bundle != null) {
            mSelectedDuration = (VNDuration)bundle.getSerializable("duration_key");
            mDuration  = (ArrayList<VNDuration>)bundle.getSerializable("duration_list_key");
            // Without a list there is nothing to pick, so the host activity is closed during
            // attach.
            if (mDuration == null) {
                activity.finish();
            }
        }
    }

    /**
     * Packs the current duration and the list for onAttach. If duration is null, no row is ticked.
     */
    public static Bundle getProfileBundle(VNDuration duration, ArrayList<VNDuration> durationList) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("duration_key",duration);
        bundle.putSerializable("duration_list_key",durationList);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep this instance on config change in activity
        setRetainInstance(true);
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

        @Override
        public int getCount() {
            return mDuration.size();
        }

        @Override
        public Object getItem(int position) {
            return mDuration.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        //Here we inflate the layout for each view in the List View
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VNDuration duration = mDuration.get(position);
            if(convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.row_profile_purchase_duration, null);
            }

            TextView monthTxtView = (ZalteriaTextView) convertView.findViewById(R.id.months);
            TextView amountTxtView = (ZalteriaTextView) convertView.findViewById(R.id.amount);
            ImageView checkView = (ImageView)convertView.findViewById(R.id.check);
            String unit = "";

            // The unit counts as months when it equals "M" after trimming, ignoring case; any
            // other or empty unit is treated as days. For example, duration 1 with unit " m "
            // shows "1 " plus the COMMON_Month string, and duration 3 with unit "D" shows "3
            // Days".
            if (!TextUtils.isEmpty(duration.getUnit()) && "M".equalsIgnoreCase(duration.getUnit().trim())) {
                unit = duration.getDuration() == 1 ? VykeUtils.getString(R.string.COMMON_Month) :
                    VykeUtils.getString(R.string.COMMON_Months);
            }
            else {
                // The day words are fixed English strings rather than string resources.
                unit = duration.getDuration() == 1 ? "Day" :
                "Days";
            }

            monthTxtView.setText(duration.getDuration() + " " + unit);
            amountTxtView.setText(duration.getPrice());

            // Compared by id, so the selected duration matches a list entry even when the two are
            // different objects.
            if (mSelectedDuration != null && mSelectedDuration.getId() == duration.getId()) {
                checkView.setVisibility(View.VISIBLE);
                monthTxtView.setTextColor(VykeUtils.getResources().getColor(R.color.hint_color));
                amountTxtView.setTextColor(VykeUtils.getResources().getColor(R.color.hint_color));
            }
            else {
                checkView.setVisibility(View.INVISIBLE);
                monthTxtView.setTextColor(VykeUtils.getResources().getColor(R.color.text_color));
                amountTxtView.setTextColor(VykeUtils.getResources().getColor(R.color.text_color));
            }
            // Rebound on every call so that a recycled row does not keep its previous duration's
            // listener.
            convertView.setOnClickListener(new OnCityClickListener(duration));
            return convertView;
        }

        private class OnCityClickListener implements View.OnClickListener {

            /**
             * Holds only the tapped row's duration, and shadows the fragment's duration list
             * inside this listener.
             */
            private VNDuration mDuration;

            public OnCityClickListener(VNDuration duration) {
                mDuration = duration;
            }

            @Override
            public void onClick(View v) {
                // Returns the tapped duration under the same key the arguments used for the
                // current one.
                Intent intent = new Intent();
                intent.putExtra("duration_key",mDuration);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }
}
