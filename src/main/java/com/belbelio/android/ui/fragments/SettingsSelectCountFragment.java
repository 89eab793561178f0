/*
 * Shows a fixed column of rows numbered from 1 to AppConstants.MAX_SELECTION_COUNT, for choosing
 * how many messages, contacts or recent calls to show, and returns the chosen number. onCreateView
 * reads the current count and the type from the arguments before calling initLayout, because
 * populateContactRows uses the type to pick the singular and plural strings and the title, and
 * uses the count to mark the matching row. The marked row gets a check mark and no click handler.
 * Any other row returns its number as EXTRA_CURRENT_SELECTED_COUNT with RESULT_OK and finishes the
 * activity.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.AppConstants;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;

public class SettingsSelectCountFragment extends BaseFragment 
{
	
	private LinearLayout mDynamicLayout;
	/**
	 * Defaults to 0, which matches no row, so nothing is checked when no count is passed.
	 */
	private int selectedCallCount = 0;
	
	/**
	 * String resource ids chosen by type. The first row uses the singular one and every later row
	 * the plural one.
	 */
	private int pluralTypeString;
	private int singularTypeString;
	
	//this value is coming from caller side, to tell which selected type call count selction
	private String selectedType = "";
	
	
	/**
	 * Builds one row; a bgDrawableId of 0 keeps the layout's own background. mLayoutInflater and
	 * mDynamicLayout must already be set.
	 */
	private View getRowLayout(String labelText, int bgDrawableId , boolean isDividerVisible, boolean isSelected) 
	{
		View counterLayout = mLayoutInflater.inflate(R.layout.setting_select_count_row, null);
		
		if(bgDrawableId != 0)
			counterLayout.setBackgroundResource(bgDrawableId);
		if(!isDividerVisible)
		{
			View divider = counterLayout.findViewById(R.id.select_recent_callcount_row_divider);
			divider.setVisibility(View.GONE);
		}
		
		ZalteriaTextView callCountTextView = (ZalteriaTextView) counterLayout.findViewById(R.id.setting_select_count_row_label);
		
		callCountTextView.setText(labelText);
		
		if(isSelected)
		{
			callCountTextView.setTextColor( VykeUtils.getResources().getColor(R.color.secondary_dark_text_color) );
			
			ImageView rightImageView = (ImageView) counterLayout.findViewById(R.id.setting_select_count_row_imagev);
			rightImageView.setImageDrawable(ThemeManager.getThemedDrawable(R.drawable.check_mark_wt));
			rightImageView.setVisibility(View.VISIBLE);
		}
		else
		{
			// The tag is the row's number. With rows added in order to an otherwise empty layout,
			// the third row is built when two children exist, so its tag is 3.
			counterLayout.setTag(mDynamicLayout.getChildCount()+1);
			counterLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Intent i = new Intent();
					// The Integer tag is the count returned to the caller.
					i.putExtra(AppConstants.EXTRA_CURRENT_SELECTED_COUNT, (Integer) v.getTag() );
					mActivity.setResult(Activity.RESULT_OK, i);
					mActivity.finish();
				}
			});
		}
		
		return counterLayout;
	}
	
	
	// Initializes the whole layout containing all the Views
	private void initLayout(View containingView)
	{
		mDynamicLayout = (LinearLayout) containingView.findViewById(R.id.setting_select_count_dynamicLayout);
		
		populateContactRows();
		
	}
	
	//Populates dynamic layout with count selection rows
	private void populateContactRows()
	{
		
		// The type is matched ignoring case. Any other type still gets the recent-calls title.
		if (AppConstants.TYPE_MESSAGE.equalsIgnoreCase(selectedType))
		{
			pluralTypeString = R.string.START_SETTINGS_messages_num_plural;
			singularTypeString =  R.string.START_SETTINGS_messages_num_singular;
			
			((BaseActivity) getActivity()).setCustomTitle(VykeUtils.getString(R.string.START_SETTINGS_messages_selection));
		}
		else if (AppConstants.TYPE_CONTACT.equalsIgnoreCase(selectedType))
		{
			singularTypeString = R.string.START_SETTINGS_contacts_num_singular;
			pluralTypeString = R.string.START_SETTINGS_contacts_num_plural;

			((BaseActivity) getActivity()).setCustomTitle(VykeUtils.getString(R.string.START_SETTINGS_contacts_selection));
		}
		else if (AppConstants.TYPE_RECENT_CALL.equalsIgnoreCase(selectedType))
		{
			pluralTypeString = R.string.START_SETTINGS_recent_calls_num_calls_plural;
			singularTypeString = R.string.START_SETTINGS_recent_calls_num_calls_singular;

			((BaseActivity) getActivity()).setCustomTitle(VykeUtils.getString(R.string.START_SETTINGS_recent_calls_selection));
		}
		else
		{
			((BaseActivity) getActivity()).setCustomTitle(VykeUtils.getString(R.string.START_SETTINGS_recent_calls_selection));
		}
		
		// count stays one ahead of i, so rows are numbered from 1.
		int count=1;
		for (int i = 0; i < AppConstants.MAX_SELECTION_COUNT; i++) //Currently, range is fixed to 7 so using fixed range currently
		{
			View counterLayout;
			// Only the row whose number equals selectedCallCount is checked, so a count outside 1
			// to MAX_SELECTION_COUNT checks no row.
			boolean isSelected = count == selectedCallCount ? true : false;
			
			// The i == 0 test comes first, so if MAX_SELECTION_COUNT were 1 the single row would
			// get the top background and a divider.
			if(i == 0) //if first layout then set round top row backgroud
				counterLayout = getRowLayout(  StringUtils.formatIntResource(singularTypeString, count) , R.drawable.top_round_white_bg, true, isSelected);
			else if(count == AppConstants.MAX_SELECTION_COUNT) //if last layout then set bottom round background
				counterLayout = getRowLayout( StringUtils.formatIntResource(pluralTypeString, count),  R.drawable.bottom_round_white_bg , false, isSelected);
			else
				counterLayout = getRowLayout(   StringUtils.formatIntResource(pluralTypeString, count), 0, true, isSelected);
			
			
			
			// Rows are added in loop order, which the tag numbering in getRowLayout depends on.
			mDynamicLayout.addView(counterLayout);
			count++;
		}
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Stored before initLayout, because getRowLayout inflates with it.
		mLayoutInflater = inflater;
		
		if (getArguments() != null)
		{
			// getInt returns 0 for an absent key, which checks no row. Without arguments the type
			// stays empty.
			selectedCallCount = getArguments().getInt(AppConstants.EXTRA_CURRENT_SELECTED_COUNT);
			selectedType = getArguments().getString(AppConstants.EXTRA_SELECTED_TYPE);
		}
	
		
		View view = inflater.inflate(R.layout.setting_select_count_fragment_layout, null);
		initLayout(view);
		
		return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				getActivity().finish();
				break;
			default:
				// Other items go to the superclass's handling.
				return super.onOptionsItemSelected(item);
			
		}

		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
	
		((BaseActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((BaseActivity) mActivity).getSupportActionBar().setIcon(VykeUtils.getResources().getDrawable(R.drawable.statusbar_icon));
	}

}
