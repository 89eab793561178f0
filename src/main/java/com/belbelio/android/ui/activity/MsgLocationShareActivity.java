/*
 * Lets the user send their current position as a chat message. onLocationChanged stores each fix
 * and redraws one marker, and the marker's snippet is filled later with an address looked up for
 * that fix. The map arrives asynchronously through getMapAsync, so marker updates and sending do
 * nothing until onMapReady has set mMap. Pressing share takes a map snapshot, crops and compresses
 * it into a JPEG preview, and sends it with the coordinates, creating the chat first when the
 * screen was opened for a new message. locationUtil is connected in onStart and disconnected in
 * onStop.
 */
package com.belbelio.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belbelio.android.util.ChatMessageBuilder;
import com.belbelio.android.util.ChatParticipants;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.location.AddressCallback;
import com.belbelio.android.util.location.LocationHelper;
import com.belbelio.android.widget.CustomDialog;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.Participant;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class MsgLocationShareActivity extends BaseActivity implements
		LocationListener, OnMapReadyCallback {

	private static final String INTENT_CHAT_ID = "intent_chat_id";
	private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
	private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
	LocationHelper locationUtil;
	private long mChatId;
	private boolean mForNewMsg = false;
	private ArrayList<Participant> participants;
	private Marker mMarker;
	private GoogleMap mMap;
	/**
	 * Both stay 0 until a fix arrives, and sendLocation treats exactly 0,0 as having no location
	 * yet.
	 */
	private Double mLatitude = 0d, mLongitude = 0d;
	/**
	 * Set in every onResume so that the first fix after it centres the camera at zoom 15; later
	 * fixes move only the marker.
	 */
	private boolean needToZoom = false;
	/**
	 * Stops repeated taps from starting a second snapshot; it is reset only when chat creation
	 * fails, because a successful send finishes the activity.
	 */
	private boolean mSending = false;
	private static final int REQUEST_LOCATION_PERMISSION = 20;

	/**
	 * Builds the extras that onCreate reads; participants are used only when forNewMsg is true, to
	 * create the chat before sending.
	 */
	public static Bundle getBundle(long chatId, boolean forNewMsg,
			ArrayList<Participant> participants) {	
		Bundle b = new Bundle();
		b.putLong(INTENT_CHAT_ID, chatId);
        b.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        b.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
		return b;
	}

	@SuppressLint("UseValueOf")
	private byte[] getThumbnail(Bitmap thumbnail) {
		byte[] thumbBytes = null;
		try {
			int thumbSize = 600;
			if(thumbnail.getHeight()> thumbSize || thumbnail.getWidth() > thumbSize) {
				int xSrc = 0;
				int ySrc = 0;
				boolean heightBig = false;
				boolean widthBig = false;
				if(thumbnail.getHeight() > thumbSize) {
					heightBig = true;
					ySrc = thumbnail.getHeight()/2 - thumbSize/2;
				}
				if(thumbnail.getWidth() > thumbSize) {
					widthBig = true;
					xSrc = thumbnail.getWidth()/2 - thumbSize/2;
				}
				thumbnail = Bitmap.createBitmap(thumbnail, xSrc < 0 ? 0: xSrc, ySrc >=0  ? ySrc : 0, 
						widthBig ? thumbSize : thumbnail.getWidth(), 
								heightBig? thumbSize : thumbnail.getHeight());				
			}

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 25, byteStream);
			thumbBytes = byteStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thumbBytes;
	}

	private void sendLocation() {
		// With no fix yet, a dialog is shown instead, and its OK button closes the screen.
		if (mLatitude == 0d && mLongitude == 0d){			
			DialogUtils.createStringDialogFull(this,
					VykeUtils.getString(R.string.WARNING_no_internet_connection),
					VykeUtils.getString(R.string.WARNING_no_internet_connection_body),
					VykeUtils.getString(R.string.COMMON_ok),
							new CustomDialog.PositiveClickListener() {
								@Override
								public void onClick() {
									finish();
								}
							},
					null,
					null);
			return;
		}
		// mMap is null until onMapReady, and without it no snapshot can be taken.
		if(mSending || mMap == null) {
			return;
		}
		mSending = true;
		if(mForNewMsg) {			
			mChatId = ChatParticipants.createChat(participants, this, false); 
			// A negative id means no chat was created; clearing mSending lets the user tap share
			// again.
			if(mChatId < 0) {
				// No chat could be created
				mSending = false;
				return;
			}
		}		

		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {

			@Override
			public void onSnapshotReady(Bitmap snapshot) {	
				ChatMessageBuilder builder = new ChatMessageBuilder(mChatId);
				builder.setLocation(mLatitude, mLongitude);
				builder.setAttachmentPreview(getThumbnail(snapshot));
				builder.setAttachmentType(ZKMessage.AttachmentType.LOCATION);
				builder.send();
				// For a new message the caller gets RESULT_OK and the newly created chat is opened
				// before this screen closes.
				if(mForNewMsg) {
					setResult(Activity.RESULT_OK);
					ChatParticipants.openChat(MsgLocationShareActivity.this, mChatId);
				}
				finish();
			}
		};
		mMap.snapshot(callback);
	}

	/**
	 * Turns on the map's my-location layer only when permission is held; it is called both from
	 * onMapReady and after the permission result.
	 */
	private void setUpMap() {
		if(!PermissionUtils.hasLocationPermission(this)) {
			return;
		}
		mMap.setMyLocationEnabled(true);
	}

	private void setUpMapIfNeeded() {
		SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		fragment.getMapAsync(this);
	}

	private void updateMarker(double lat, double lng) {
		if(mMap == null) {
			return;
		}
		// Clearing removes the previous fix's marker, so only one marker is ever on the map.
		mMap.clear();
		mMarker = mMap.addMarker(
				new MarkerOptions()	.position(new LatLng(lat, lng))
						.title("Current Location")
						.icon(BitmapDescriptorFactory.defaultMarker(210.0f))
		);
		final Marker marker = mMarker;
		// The callback writes only to the marker of this fix, and only while it is still the current one.
		locationUtil.getAddressFromLatLng(lat, lng, new AddressCallback() {

			@Override
			public void getAddress(String address) {
				if(marker != null && marker == mMarker) {
					marker.setSnippet(address);
				}
			}

			// Lookup errors are ignored, and the marker simply keeps no snippet.
			@Override
			public void errorMessage(String error) {}
		});

		if(needToZoom) {
			needToZoom = false;
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
		setContentView(R.layout.msg_location_share);

		// Phones are locked to portrait, while tablets keep any orientation.
		if(!InviteHelper.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ZalteriaTextView chatName = (ZalteriaTextView) findViewById(R.id.title);
		chatName.setVisibility(View.VISIBLE);
		chatName.setText(VykeUtils.getString(R.string.SHARELOCATION_title));
		getSupportActionBar().setTitle("");
		updateBackArrowColor();

		Bundle intenetData = getIntent().getExtras();
		if(null != intenetData) {
			// The chat id defaults to -1 when absent, and for a new message it is replaced by the
			// id from createChat.
			mChatId = intenetData.getLong(INTENT_CHAT_ID, -1);
			mForNewMsg = intenetData.getBoolean(INTENT_FOR_NEW_MSG, false);

			mForNewMsg = intenetData.getBoolean(INTENT_FOR_NEW_MSG, false);	
			participants = (ArrayList<Participant>) intenetData.getSerializable(INTENT_FOR_PARTICIPANTS);
		}

		locationUtil = new LocationHelper(this, this);
		setUpMapIfNeeded();

		ZalteriaButton shareBtn = (ZalteriaButton) findViewById(R.id.share_button);
		ButtonDrawable buttonDrawable = new ButtonDrawable(this);
		buttonDrawable.setCornerBottom();
		VykeUtils.setBackgroundCompat(shareBtn, buttonDrawable.getStateDrawable());
		shareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendLocation();
			}
		});
		// The answer arrives in onRequestPermissionsResult, which enables the my-location layer
		// once permission is granted.
		PermissionUtils.requestLocationPermission(this, REQUEST_LOCATION_PERMISSION);
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();

			mLatitude = lat;
			mLongitude = lng;

			updateMarker(lat, lng);
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		if(map != null) {
			setUpMap();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			// Every other item is also reported as handled without any action.
			default:
				return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_LOCATION_PERMISSION) {
			if (PermissionUtils.hasLocationPermission(this)) {
				setUpMap();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		needToZoom = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		locationUtil.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		locationUtil.disconnect();
	}
}
