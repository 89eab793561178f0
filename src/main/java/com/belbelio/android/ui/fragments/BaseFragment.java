package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.NetworkUtils;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor;

/**
 * Base fragment for Error Presentation helpers
 */
public abstract class BaseFragment extends Fragment
{	/**
	 * Placeholder for a view to show no nwk notification
	 */
	protected LinearLayout mNetWorkLinerLayout;

	/**
	 * A Reference to the activity
	 */
	public Activity mActivity;
	
	protected NetworkListener mNetworkListener;

	/**
	 * A Reference to the layout inflator
	 */
	protected LayoutInflater mLayoutInflater;
	public interface OnPermissionRequestCallbackListener
	{
		void onRequestedPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
	}

	private OnPermissionRequestCallbackListener mPermissionListener;

	/**
	 * Hides the no connectivity message view.
	 */
	public void hideNoNetworkNotification() {
		/**
		 * The layout may not be set up yet, in which case nothing is shown
		 */
		if(mNetWorkLinerLayout != null) {
			mNetWorkLinerLayout.setVisibility(View.GONE);
		}
	} // end method hideNoNetworkNotification()

	/**
	 * Keeps a reference to the hosting activity.
	 *
	 * @param context an object of Context.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so the activity is not held after detach; code that runs later, such as late
		// callbacks, sees null.
		mActivity = null;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if (this instanceof NewHomeScreenFragment)
		{
			InviteHelper.cancelBannerTimer();
		}
	}
	
	// Passes the permission results on to the registered listener, if any
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// super is not called; with no listener set, the results are dropped.
		if (mPermissionListener != null)
		{
			mPermissionListener.onRequestedPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		/**
		 * NOTE: This code is needed when following scenario happens
		 *
		 * 1). The app is opened while the device has no network
		 * 2). Hence above temp notification is shown
		 * 3). Then Network is established
		 * 4). When the app comes again in foreground - this code should hide the layout.
		 */
		if (!NetworkUtils.isAnyNetworkConnected()) {
			// Connectivity is checked again on resume because the listener is unregistered in
			// onStop, so changes while stopped reach no one.
			showNoNetworkNotification();
		}
		else {
			hideNoNetworkNotification();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		/**
		 *  Adds the layout that is shown when the network is disconnected.
		 */
		if(this.mNetWorkLinerLayout != null) {
			// Inflated on every start and removed again in onStop, so the placeholder holds one
			// alert view per visible period. This needs mActivity, so the fragment must be
			// attached.
			View nwkLayout =  mActivity.getLayoutInflater().inflate(R.layout.network_alert_custom_crouton_layout, null);
			mNetWorkLinerLayout.addView(nwkLayout);
		}
		if (this instanceof NewHomeScreenFragment || this instanceof SmsListFragment || this instanceof MessagesExFragment ||
				this instanceof VoiceMailFragment)
		{
			// Only these four screens listen for connectivity changes; the null check prevents a
			// second registration before onStop.
			if (mNetworkListener == null)
			{
				mNetworkListener = new NetworkListener();
				InnerAPI.getAccountManager().registerNetworkListener(mNetworkListener);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		//release the network layout views
		if(this.mNetWorkLinerLayout != null) {
			mNetWorkLinerLayout.removeAllViews();
		}
		if (this instanceof NewHomeScreenFragment || this instanceof SmsListFragment || this instanceof MessagesExFragment ||
				this instanceof VoiceMailFragment)
		{
			/**
			 * Unregister the network listener so that it does not leak
			 */
			if (mNetworkListener!= null)
			{
				// Cleared after unregistering so the next onStart registers a fresh listener.
				InnerAPI.getAccountManager().unregisterNetworkListener(mNetworkListener);
				mNetworkListener = null;
			}
		}
	}

	public void setPermissionListener(OnPermissionRequestCallbackListener listener) {
		mPermissionListener = listener;
	}

	/**
	 * Shows the no connectivity notification layout.
	 */
	public void showNoNetworkNotification() {
		/**
		 * The layout may not be set up yet, in which case nothing is shown.
		 */
		if(mNetWorkLinerLayout != null) {
			mNetWorkLinerLayout.setVisibility(View.VISIBLE);
		}
	} // end method showNoNetworkNotification()

	/**
	 * Both helpers cast mActivity to BaseActivity, so they need such a host and an attached
	 * fragment.
	 */
	@Deprecated
	protected void updateHomeUpWithIcon(Drawable drawable) {
		((BaseActivity)mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((BaseActivity)mActivity).getSupportActionBar().setIcon(drawable);
	}
	
	@Deprecated
	protected void updateHomeUpWithIconAndTitle(Drawable drawable, String title) {
		updateHomeUpWithIcon(drawable);
		((BaseActivity)mActivity).setCustomTitle(title);
	}

	class NetworkListener implements ServiceNetworkMonitor.NetworkConnectivityListener
	{

		@Override
		public void onNetworkConnected(NetworkInfo netInfo)
		{
			hideNoNetworkNotification();
		}

		@Override
		public void onNetworkDisconnected()
		{
			showNoNetworkNotification();
		}
	}
}
