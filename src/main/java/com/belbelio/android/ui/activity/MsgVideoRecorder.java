package com.belbelio.android.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belbelio.android.util.ChatMessageBuilder;
import com.belbelio.android.util.ChatParticipants;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity is used for video recording
 */
public class MsgVideoRecorder extends Activity {

	/**
	 * 10 MB is 10,485,760 bytes. 30,000 ms is the default limit when no expiry time is given.
	 */
	private static final int MAX_VIDEO_SIZE = 1024*1024*10; //10 MB	
	private static final int MAX_VIDEO_DURATION = 30*1000;	
	private static final int AUDIO_ENCODING_FORMAT = MediaRecorder.AudioEncoder.AAC;
	private static final int VIDEO_ENCODING_FORMAT = MediaRecorder.VideoEncoder.H264;
	private static final int VIDEO_OUTPUT_FORMAT = MediaRecorder.OutputFormat.MPEG_4;
	private static final int VIDEO_SOURCE = MediaRecorder.VideoSource.CAMERA;
	private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	
	private static final String INTENT_DATA_CHAT_ID = "intent_data_chat_id";
	private static final String INTENT_DATA_EXPIRE_TIME = "intent_data_expire_time";
	
	private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
	private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
	
	ImageButton myButton;
	SurfaceHolder surfaceHolder;
	boolean recording;
	private int mExpireTime;
	private long 	  mChatId;
	private boolean   mForNewMsg = false;
	private ArrayList<Participant> participants;

	/**
	 * Static, so it holds the path of the latest recording across instances. An empty value makes
	 * the stop path finish without sending.
	 */
	private static String mRecordingFileName;
	private int cameraRotationDegree;
	private CamcorderProfile camcorderProfile;
	private MyCameraSurfaceView myCameraSurfaceView;
	private MediaRecorder mediaRecorder;
	
	/**
	 * expireTime is in seconds. It caps the recording length and sets how long the message stays
	 * valid; -1 means none.
	 */
	public static Intent getIntent(long chatId, int expireTime, Activity homeActivity, 
	        boolean forNewMsg, ArrayList<Participant> participants) {
		
	    Bundle extra = new Bundle();
	    extra.putLong(INTENT_DATA_CHAT_ID, chatId);
	    extra.putInt(INTENT_DATA_EXPIRE_TIME, expireTime);
	    
	    extra.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        extra.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        
	    Intent intent = new Intent(homeActivity, MsgVideoRecorder.class);
	    intent.putExtras(extra);
	    return intent;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean prepareMediaRecorder() {

		// open the default camera
		Camera myCamera = myCameraSurfaceView.mCamera = myCameraSurfaceView.getCameraInstance();
		mediaRecorder = new MediaRecorder();

		if(myCamera == null || mediaRecorder == null) {
			return false;
		}
		myCamera.unlock();
		// Step 1: Unlock and set camera to MediaRecorder
		mediaRecorder.setCamera(myCamera);
		mediaRecorder.setOrientationHint(myCameraSurfaceView.getCameraDisplayOrientation());
		mediaRecorder.setAudioSource(AUDIO_SOURCE);
		mediaRecorder.setVideoSource(VIDEO_SOURCE);

		mediaRecorder.setOutputFormat(VIDEO_OUTPUT_FORMAT);
		mediaRecorder.setAudioEncoder(AUDIO_ENCODING_FORMAT);
		mediaRecorder.setVideoEncoder(VIDEO_ENCODING_FORMAT);

		mediaRecorder.setVideoSize(
				camcorderProfile.videoFrameWidth,
				camcorderProfile.videoFrameHeight);

		mediaRecorder.setMaxFileSize(MAX_VIDEO_SIZE);
		// Without an expiry time the default maximum duration applies
		if(mExpireTime == -1) {
			mediaRecorder.setMaxDuration(MAX_VIDEO_DURATION);
		}
		else {
			// Seconds to milliseconds, e.g. 10 becomes 10,000.
			mediaRecorder.setMaxDuration(mExpireTime*1000);
		}
		mediaRecorder.setOutputFile(mRecordingFileName);
		mediaRecorder.setPreviewDisplay(myCameraSurfaceView.getHolder().getSurface());

		// Step 6: Prepare configured MediaRecorder
		try {
			mediaRecorder.prepare();
		}
		catch (IllegalStateException e) {
			releaseMediaRecorder();
			return false;
		}
		catch (IOException e) {
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	/**
	 * Does nothing once released, so it may follow a failed stop() or run twice.
	 */
	private void releaseMediaRecorder(){
		if(mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	/**
	 * A failing stop() is ignored so that the recorder and the camera are still released. The take
	 * stays recording, so the button sends it on return; a failed stop leaves no file to send.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (recording){
			try {
				mediaRecorder.stop();   // stop the recording
			} catch (Exception e) {
				mRecordingFileName = null;
			}
		}
		releaseMediaRecorder();
		myCameraSurfaceView.releaseCamera();
	}


	/**
	 * Preview surface for camera 0. The camera is opened in the constructor and reopened whenever
	 * the surface is created.
	 */
	public class MyCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

		private SurfaceHolder mHolder;
		private Camera mCamera;
		private int defaultCameraID = 0;

		public MyCameraSurfaceView(Context context) {
			super(context);
			mCamera = getCameraInstance();
			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			mHolder = getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Always uses camera 0 and returns null if it can't be opened. As a side effect it stores
		 * the display rotation in cameraRotationDegree.
		 */
		private Camera getCameraInstance(){
			Camera c = null;
			try {
				defaultCameraID = 0;
				c = Camera.open(defaultCameraID); // attempt to get a Camera instance
			}
			catch (Exception e){
				// Camera is not available (in use or does not exist)
			}
			if(c != null) {
				Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				int rotation = display.getRotation();
				cameraRotationDegree = setCameraDisplayOrientation(defaultCameraID  , c, rotation);
			}
			return c; // returns null if camera is unavailable
		}

		private void releaseCamera(){
			if(mCamera != null){
				mCamera.release();
				mCamera = null; 
			}
		}
		
		/**
		 * Adds 180 for a camera that is not back-facing, wrapped below 360, e.g. 270 + 180 gives
		 * 90.
		 */
		public int getCameraDisplayOrientation() {
			return isCameraFacingBack(defaultCameraID)?
					cameraRotationDegree
					: ((cameraRotationDegree+ 180) % 360);
		}

		
		public boolean isCameraFacingBack(int cameraID) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraID, info);
			return (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ? true : false;
		}
		
		/**
		 * Back camera with sensor 90 at ROTATION_90: (90 - 90 + 360) % 360 = 0. Front camera with
		 * sensor 270 at ROTATION_0: 270, mirrored to (360 - 270) % 360 = 90. An unknown rotation
		 * counts as 0.
		 */
		public int setCameraDisplayOrientation(int cameraId,
		         android.hardware.Camera camera, int rotationNaturol) {
		     android.hardware.Camera.CameraInfo info =
		             new android.hardware.Camera.CameraInfo();
		     android.hardware.Camera.getCameraInfo(cameraId, info);
		     int degrees = 0;
		     switch (rotationNaturol) {
		         case Surface.ROTATION_0: degrees = 0; break;
		         case Surface.ROTATION_90: degrees = 90; break;
		         case Surface.ROTATION_180: degrees = 180; break;
		         case Surface.ROTATION_270: degrees = 270; break;
		     }

		     int result;
		     if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		         result = (info.orientation + degrees) % 360;
		         result = (360 - result) % 360;  // compensate the mirror
		     } else {  // back-facing
		         result = (info.orientation - degrees + 360) % 360;
		     }
		     if(camera != null) {
		    	 camera.setDisplayOrientation(result);
		     }
		     return result;
		 }
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// The preview is stopped, then restarted with a recomputed orientation. Failures are
			// swallowed, so the preview may stay stopped.
			if (mHolder.getSurface() == null){
				// preview surface does not exist
				return;
			}

			// stop preview before making changes
			try {
				mCamera.stopPreview();
			} catch (Exception e){
				// ignore: tried to stop a non-existent preview
			}

			// start preview with new settings
			try {
				Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				int rotation = display.getRotation();
				cameraRotationDegree = setCameraDisplayOrientation(defaultCameraID, mCamera, rotation);
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
			} catch (Exception e){

			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
			// The Surface has been created, now tell the camera where to draw the preview.
			// check if the resource on the camera is free rather than opening it directly
			if(mCamera != null) {
				// Released first, because camera 0 cannot be opened again while this view still
				// holds it.
				releaseCamera();
			}
			mCamera = getCameraInstance();
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
			} catch (Exception e) {
			}
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
			releaseCamera();
		}
	}


	/**
	 * Thumbnail quality is 30. mExpireTime is passed unchanged as the validity, including -1.
	 */
	private void sendAttachmentMessage(String path) {			
		if(mForNewMsg) {			
			mChatId = ChatParticipants.createChat(participants, this, false);
			if(mChatId < 0) {
				// No chat could be created
				return;
			}
		}		
		
		ChatMessageBuilder builder = new ChatMessageBuilder(mChatId);
		builder.setAttachmentFile(path, ZKMessage.AttachmentType.VIDEO);
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, 
				MediaStore.Video.Thumbnails.MINI_KIND);

		if (thumb != null) {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			thumb.compress(Bitmap.CompressFormat.JPEG, 30, byteStream);

			builder.setAttachmentPreview(byteStream.toByteArray());
		}
		builder.setValidFor(mExpireTime);
		builder.send();	
		if(mForNewMsg) {
			setResult(Activity.RESULT_OK);
			ChatParticipants.openChat(MsgVideoRecorder.this, mChatId);
		}
		finish();
	}   

	/***
	 * Stops and releases the media recorder after a delay of one second, then finishes the activity
	 */
	private void waitAndFinish() {
		// The timer runs on a background thread, so stopping and finishing go through the UI
		// thread after 1000 ms.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				timer.cancel();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							mediaRecorder.stop();
						}
						catch(Exception e){
							
						}
						releaseMediaRecorder();
						finish();
					}
				});
			}			
		}, 1000);
	}
	
	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recording = false;
		// Prefers 480P, then 720P, otherwise LOW. The recorder takes its frame size from this
		// profile.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			if(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)){
				camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
			}
			else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)){
				camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
			}
			else {
				camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			}
		}
		else {
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
		}
		
		setContentView(R.layout.msg_video_recorder);
		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				// The chat id defaults to 0 and the expiry time to -1 when absent.
				mChatId = extras.getLong(INTENT_DATA_CHAT_ID);
				mExpireTime = extras.getInt(INTENT_DATA_EXPIRE_TIME, -1);
			    
			    mForNewMsg = extras.getBoolean(INTENT_FOR_NEW_MSG, false);  
		        participants = (ArrayList<Participant>) extras.getSerializable(INTENT_FOR_PARTICIPANTS);
			}
		}
		
		// Create a CameraSurfaceView and put it on the screen
		myCameraSurfaceView = new MyCameraSurfaceView(this);
		LinearLayout myCameraPreview = findViewById(R.id.videoview);
		myCameraPreview.addView(myCameraSurfaceView);

		// Add a listener to the Capture button
		myButton = findViewById(R.id.record);
		myButton.setOnClickListener(myButtonOnClickListener);
	}

	View.OnClickListener myButtonOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (recording){
				// stop recording (a pause has already stopped and released it); on failure wait a
				// second before releasing the recorder
				try {
					if (mediaRecorder != null) {
						mediaRecorder.stop();
					}
				}
				catch(Exception e) {
					// The button stays disabled until waitAndFinish closes the activity.
					myButton.setEnabled(false);
					myButton.setClickable(false);
					waitAndFinish();
					return;					
				}				
				releaseMediaRecorder();
				myButton.setImageResource(R.drawable.ic_video_record);
				
				// send the recorded video
				if (!TextUtils.isEmpty(mRecordingFileName)) {
					sendAttachmentMessage(mRecordingFileName);
				} else {
	                finish();
				}
			}
			else {
				// Disabled while the recorder is prepared, and re-enabled only if recording
				// starts.
				myButton.setEnabled(false);
				myButton.setClickable(false);
				mRecordingFileName = 
						ZalteriaSDK.getTemporaryStorageFolder() + File.separator + System.currentTimeMillis() + ".mp4";

				// release resources of camera
				
				myCameraSurfaceView.releaseCamera();
				// initialize video camera
				if (prepareMediaRecorder()) {
					// Camera is available and unlocked, MediaRecorder is prepared,
					// now you can start recording
					mediaRecorder.start();
					recording = true;
					myButton.setImageResource(R.drawable.ic_video_recording);
					myButton.setEnabled(true);
					myButton.setClickable(true);
				} else {
					// prepare didn't work
					finish();
				}
			}
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
