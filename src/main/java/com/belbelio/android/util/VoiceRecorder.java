package com.belbelio.android.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;

/**
 * Records AAC audio in an MP4 file inside the SDK temporary folder. recording and outputPath are
 * static, so all instances share them, and reset on one clears them for all.
 */
public class VoiceRecorder {
	

	public interface RecordListener {
		public void onProcess(int duration);
		public void onMaxTimeReached();
	}

	private boolean stopped = false;
	private static boolean recording = false;
	private static String outputPath;
	private MediaRecorder recorder = null;
	private int maxRecordTime = 60;
	private RecordListener listener;
	private ProgressTask task;
	private Activity activity;
	
	public VoiceRecorder (RecordListener listener, Activity activity) {
		this.listener = listener;
		this.activity = activity;
	}
	
	/**
	 * Registers the finished file with MediaStore and asks the media scanner to pick it up. It
	 * does nothing without a path or an activity.
	 */
	protected void addToMediaStore() { 
	    if (TextUtils.isEmpty(outputPath) || (activity == null)) { 
	        return; 
	    } 
	    File recording = new File(outputPath); 
	    ContentValues audio = new ContentValues(4); 
	    long current = System.currentTimeMillis(); 
	    audio.put(MediaStore.Audio.Media.TITLE, recording.getName()); 
	    // DATE_ADDED is in seconds, so the millisecond clock is divided by 1000.
	    audio.put(MediaStore.Audio.Media.DATE_ADDED, (int)(current/1000));
	    audio.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4"); // This will need to be changed if we change output format
	    audio.put(MediaStore.Audio.Media.DATA, recording.getAbsolutePath()); 
	    ContentResolver resolver = activity.getContentResolver();
	    Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audio);
	    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)); 
	}

	public String getOutputPath() {
		// The path is exposed only after stop, so callers never get a file still being written.
		return (stopped) ? outputPath : null;
	}

	public void reset() {
		recording = false;
		stopped = false;
		outputPath = null;
	}

	public boolean isStopped() {
		return stopped;
	}

	public boolean isRecording() {
		return recording;
	}

	public void start(int maxTimeSeconds) {
		maxRecordTime = maxTimeSeconds;
		// Starting while already recording stops the previous take first, which also adds it to
		// the media store.
		if (recording) {
			stop();
		}
		recording = true;
		stopped = false;

		// Cancel any existing monitoring task.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
			task = null;
		}

		try {
			String storionPath = ZalteriaSDK.getTemporaryStorageFolder();
			File zalteriaFolder = new File(storionPath);
			if (!zalteriaFolder.exists()) {
				zalteriaFolder.mkdirs();
			}
			// Each take gets a new file named by the current time in milliseconds.
			outputPath = storionPath + File.separator + System.currentTimeMillis() + ".mp4";
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setOutputFile(outputPath);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setAudioSamplingRate(16000);

			try {
				recorder.prepare();
			} catch (java.io.IOException e) {
				// An unprepared recorder fails to start, which ends the take below.
			}

			recorder.start();
		} catch (Exception e) {
			// No take (e.g. the microphone is busy or the folder unwritable): nothing records and
			// no progress runs.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			recording = false;
			return;
		}

		// Start time-based notifications of audio progress.
		task = new ProgressTask();
		task.execute();
	}

	public void stop() {

		if (recording) {
			// The flags change before the recorder is released, so the progress loop ends on its
			// next check.
			recording = false;
			stopped = true;
			try {
				recorder.stop();
				recorder.release();
				recorder = null;
				addToMediaStore();
			} catch (Exception e) {
				if (recorder != null) {
					// stop throws when no audio has come in yet (e.g. right after start): the file is
					// broken, so the recorder is released and the path is not given as finished.
					recorder.release();
					recorder = null;
					stopped = false;
				}
			}
    	}
	}

	private class ProgressTask extends AsyncTask<Void, Integer, Void> {

		private int elapsedSeconds = 0;

		@Override
		protected Void doInBackground(Void... params) {

			// A cancelled task ends too, since a quick restart sets recording again before it looks.
			while (recording && !isCancelled()) {
				publishProgress(elapsedSeconds);
				elapsedSeconds++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (listener != null) {

				// onProcess fires for seconds 0 through maxRecordTime. After that, each tick calls
				// onMaxTimeReached, and the recorder keeps running.
				if (progress[0] < maxRecordTime +1) {
					listener.onProcess(progress[0]);
				} else {
					listener.onMaxTimeReached();
				}
			}
		}
	}

}
