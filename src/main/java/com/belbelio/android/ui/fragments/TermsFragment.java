/*
 * Shows the terms-of-service screen. Accepting stores accepted_terms as true, starts the next
 * screen and finishes the host activity, so Back does not return here. The next screen is
 * InitPermissionActivity when the SUPPORT_CONNECT_AND_SHARE_SCREEN boolean resource is true;
 * otherwise it is the class the app's screen resolver returns for 1. The text joins three string
 * resources with line breaks, colours and underlines the middle part, and a tap anywhere on it
 * opens the terms URL in GeneralWebview.
 */
package com.belbelio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.ui.activity.InitPermissionActivity;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;

public class TermsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_terms_service, null);
		Button button = (ZalteriaButton) view.findViewById(R.id.accept);
		VykeUtils.setBackgroundCompat(button, new ButtonDrawable(mActivity,
				mActivity.getResources().getColor(R.color.green_button_color))
				.getFlatStateDrawable());
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View button) {
				(AppPreferences.getInstance()).putBoolean("accepted_terms", true);
				Intent intent = null;
				if(VykeUtils.getResources().getBoolean(R.bool.SUPPORT_CONNECT_AND_SHARE_SCREEN)){
					intent = new Intent(mActivity, InitPermissionActivity.class);
				}else {
					Class<?> clazz = (AppState.getInstance()).createScreenResolver().getScreen(1);
					intent = new Intent(mActivity, clazz);
				}
				startActivity(intent);
				// Finishing removes this screen from the back stack, so the user cannot return to
				// the terms after accepting.
				mActivity.finish();
			}
		});
		
		ZalteriaTextView terms = (ZalteriaTextView) view.findViewById(R.id.terms);

		String topLine = VykeUtils.getString(R.string.TERMS_Accept_topline);
		String termsConditions = VykeUtils.getString(R.string.SUPPORT_terms_and_conditions);
        String bottomLine = VykeUtils.getString(R.string.TERMS_Accept_bottomline);
        // Each join adds two characters, a space and a newline, and the span offsets below count
        // them.
        String fullText = topLine + " \n" + termsConditions + " \n" + bottomLine;
        Spannable spann = new SpannableString(fullText);
        // The span runs from topLine.length()+1 to topLine.length()+termsConditions.length()+2,
        // end exclusive. With a 5-character top line and 5-character link text that is indices 6
        // to 11: the newline at 6 and the link words at 7 to 11.
        spann.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.LINK_text_color)),
                topLine.length() + 1, topLine.length() + termsConditions.length() + 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spann.setSpan(new UnderlineSpan(), topLine.length() + 1,
                topLine.length() + termsConditions.length() + 2, 0);
        terms.setText(spann);
        
        // The whole text view is clickable, not only the styled span, and every tap opens the same
        // terms URL.
        terms.setOnClickListener(new View.OnClickListener() {
          @Override
  		public void onClick(View v) {
        	  String url = VykeUtils.getString(R.string.TERMS_AND_CONDITION_url);
        	  Intent generalWebview = GeneralWebview.getIntent(url,
        			  VykeUtils.getString(R.string.APP_name), false, TermsFragment.this.getActivity());
        		mActivity.startActivity(generalWebview);
  		}
  	});

		return view;
	}
}
