/*
 * Shows the network item help layout as a one-step showcase that is dismissed by touch, then
 * finishes and opens NetworkSwitchActivity with the same extras. In dual-pane mode, right padding
 * equal to the frame width keeps the overlay clear of that pane.
 */
package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.ShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseView;

public class NetworkHelpActivity extends Activity {
	
	private boolean mIsDualPane = false;
	private Bundle mExtra;
	private float mFrameWidth = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		if(getIntent().getExtras() != null) {
			mExtra = getIntent().getExtras();
			mIsDualPane = mExtra.getBoolean("is_dual_pane");
			// The width is read as an int; if it is missing it is 0, and the padding is skipped.
			mFrameWidth = mExtra.getInt("frame_width");
		}		
		ShowcaseConfig config = new ShowcaseConfig();
        config.setFadeDuration(400); 

        // The sequence id is the current time, so each launch gets a different id.
        ShowcaseSequence sequence = new ShowcaseSequence(this, System.currentTimeMillis() +"");
        sequence.setConfig(config);
        ShowcaseView sv =  new ShowcaseView.ShowcaseViewBuilder(this, R.layout.view_network_item_help)
        										.setDismissOnTouch(true)
        										.setMaskColour(VykeUtils.getColorById(R.color.walk_through_mask_color))
        										.build();
        if(mIsDualPane && mFrameWidth > 0) {
        	sv.setPadding(0, 0, (int) mFrameWidth, 0);
        }
        sequence.addSequenceItem(sv);
        
        sequence.setDismissListener(new ShowcaseSequence.SequenceDismissListener() {			
			@Override
			public void onDismiss(ShowcaseView itemView, int position) {
				finish();
				Intent intent = new Intent(NetworkHelpActivity.this, NetworkSwitchActivity.class);
				// Passing the same extras on keeps the dual-pane values available to the next
				// screen.
				if(mExtra != null) {
					intent.putExtras(mExtra);
				}
				startActivity(intent);
			}
		});		
        sequence.start();
	}	
}
