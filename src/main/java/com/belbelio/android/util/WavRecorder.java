/*
 * Records 16-bit mono microphone audio with AudioRecord into a PCM WAV file. create tries sample
 * rates from highest down and keeps the first that initializes. The caller then sets an output
 * path and calls prepare, which writes a header with zeroed sizes, then calls start, and finally
 * stop, which fills in both size fields. While recording, the AudioRecord's periodic callback
 * reads one buffer per notification period and appends it to the file, and a background task
 * reports elapsed seconds to the listener. A RecordState field gates each step, and most calls
 * made in the wrong state set ERROR instead of throwing.
 */
package com.belbelio.android.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WavRecorder {

	public static final boolean ENABLE_SAVE = true;
	public static final boolean ENABLE_PREVIEW = false;
	/**
	 * Target length of each chunk read from the recorder; at 44100 Hz this is 44100*120/1000 =
	 * 5292 frames per notification.
	 */
	private static final int BUFFER_DURATION_MS = 120;
	/**
	 * The order in which create tries rates, from highest quality down.
	 */
	private static final int[] SAMPLE_RATES = {44100, 22050, 11025, 8000};

	private int audioSource;
	private int sampleRate;
	private short channels;
	
	private int audioFormat;
	private short bitsPerSample;
	private int bufferSize;
	/**
	 * Audio bytes appended since start; stop writes this count into the header.
	 */
	private int dataSize;
	private byte[] buffer;
	private int notificationPeriod;
	private int maxDuration = 60;
	private AudioRecord recorder = null;
	private String outputPath = null;
	private RecordState state;
	private RecordListener listener;
	private RandomAccessFile wavWriter;
	
	private ProgressTask task;

	public interface RecordListener {
		public void onProcess(int duration);
		public void onMaxTimeReached();
	}
	
	public enum RecordState {
		INITIALIZING,
	    READY, 
	    RECORDING, 
	    ERROR, 
	    STOPPED
	}
	
	/**
	 * Fires once per notification period and appends one buffer of samples to the file. A write
	 * failure moves the recorder to ERROR, stops it and closes the file.
	 */
	private AudioRecord.OnRecordPositionUpdateListener positionListener = new AudioRecord.OnRecordPositionUpdateListener() {
		@Override
		public void onPeriodicNotification(AudioRecord audioRecord) {
			// After stop has set STOPPED, any late callbacks return here without touching the
			// closed file.
			if (RecordState.RECORDING != state) {
				return;
			}
			recorder.read(buffer, 0, buffer.length); 
			try {
				if (ENABLE_SAVE) {
					wavWriter.write(buffer);
					dataSize += buffer.length;
				}
			} catch (IOException e) {
				e.printStackTrace();
				state = RecordState.ERROR;
				recorder.stop();
				try {
					wavWriter.close();
				} catch (IOException ignored) {
				}
			}
		}
		@Override
		public void onMarkerReached(AudioRecord audioRecord) {
		}
	};

	/**
	 * Keeps the first instance that reaches INITIALIZING. If every rate fails, the 8000 Hz
	 * instance is returned in ERROR state, so callers must check getState.
	 */
	public static WavRecorder create() {
		int index = 0;
		WavRecorder tempRecorder;
		do {
			tempRecorder = new WavRecorder(MediaRecorder.AudioSource.MIC, SAMPLE_RATES[index], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			index ++;
		} while ((index < SAMPLE_RATES.length) & (tempRecorder.getState() != RecordState.INITIALIZING));
		return tempRecorder;
	}

	/**
	 * Any encoding other than PCM 16-bit is treated as 8-bit, and any channel setting other than
	 * mono as stereo. A failure leaves the object in ERROR.
	 */
	public WavRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
		try {
			if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
				bitsPerSample = 16;
			} else {
				bitsPerSample = 8;
			}

			if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
				channels = 1;
			} else {
				channels = 2;
			}

			this.audioSource = audioSource;
			this.sampleRate = sampleRate;
			this.audioFormat = audioFormat;

			// Example at 44100 Hz, mono, 16-bit: the period is 5292 frames and the buffer is
			// 5292*2*1*16/8 = 21168 bytes, which is room for two periods.
			notificationPeriod = sampleRate * BUFFER_DURATION_MS / 1000;
			bufferSize = notificationPeriod * 2 * channels * bitsPerSample / 8;
			// If the platform minimum is larger, the buffer grows to it and the period is
			// recomputed as half the buffer, counted in frames.
			if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)) {
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
				notificationPeriod = bufferSize / (2 * bitsPerSample * channels / 8 );
			}

			recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);

			// Throwing here sends control to the catch block, which releases the native recorder
			// and sets ERROR.
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new Exception("AudioRecord initialization failed");
			}
			recorder.setRecordPositionUpdateListener(positionListener);
			recorder.setPositionNotificationPeriod(notificationPeriod);
			outputPath = null;
			state = RecordState.INITIALIZING;
		} catch (Exception e) {
			e.getMessage();
			if (recorder != null) {
				recorder.release();
			}
			state = RecordState.ERROR;
		}
	}

	public String getOutputPath() {
		return outputPath;
	}

	public RecordState getState() {
		return state;
	}

	/**
	 * Needs INITIALIZING and a path set by setOutputPath; it then writes a 44-byte WAV header and
	 * moves to READY. Called in any other state, it releases the recorder and sets ERROR.
	 */
	public void prepare() {
		try {
			if (state == RecordState.INITIALIZING) {
				if ((recorder.getState() == AudioRecord.STATE_INITIALIZED) & (outputPath != null)) {
					if (ENABLE_SAVE) {
						wavWriter = new RandomAccessFile(outputPath, "rw");
						wavWriter.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
						wavWriter.writeBytes("RIFF");
						// This is the RIFF size field at offset 4, which stop later patches.
						wavWriter.writeInt(0); 	// Final file size not known yet, write 0 
						wavWriter.writeBytes("WAVE");
						wavWriter.writeBytes("fmt ");
						// RandomAccessFile writes big-endian, but WAV numbers are little-endian,
						// so each value is byte-reversed first.
						wavWriter.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
						wavWriter.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
						wavWriter.writeShort(Short.reverseBytes(channels));
						wavWriter.writeInt(Integer.reverseBytes(sampleRate));
						// The byte rate is the sample rate times the bytes per frame; for example
						// 44100*1*16/8 = 88200.
						wavWriter.writeInt(Integer.reverseBytes(sampleRate * channels * bitsPerSample / 8));
						wavWriter.writeShort(Short.reverseBytes((short)(channels * bitsPerSample / 8)));
						wavWriter.writeShort(Short.reverseBytes(bitsPerSample));
						wavWriter.writeBytes("data");
						// This is the data size field at offset 40, which ends the 44-byte header.
						wavWriter.writeInt(0); // Data chunk size not known yet, write 0
					}
					// Holds one notification period of frames; at 44100 Hz mono that is 10584
					// bytes, half of bufferSize.
					buffer = new byte[notificationPeriod*bitsPerSample/8*channels];
					state = RecordState.READY;
				} else {
					state = RecordState.ERROR;
				}
			} else {
				release();
				state = RecordState.ERROR;
			}
		} catch (Exception e) {
			e.getMessage();
			state = RecordState.ERROR;
		}
	}

	/**
	 * If recording, this finishes the file through stop; if prepared but never started, it closes
	 * the file. In every case it releases the AudioRecord.
	 */
	public void release() {
		if (state == RecordState.RECORDING) {
			stop();
		} else {
			if (state == RecordState.READY) {
				try {
					wavWriter.close();
				} catch (IOException e) {
				}
			}
		}
		if (recorder != null) {
			recorder.release();
		}
	}
	
	/**
	 * Does nothing once in ERROR. Otherwise it rebuilds the AudioRecord from the stored settings
	 * and returns to INITIALIZING, keeping the earlier output path.
	 */
	public void reinitialize() {
		try {
			if (state != RecordState.ERROR) {
				release();
				recorder = new AudioRecord(audioSource, sampleRate, channels, audioFormat, bufferSize);
				if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
					throw new Exception("AudioRecord initialization failed");
				}
				recorder.setRecordPositionUpdateListener(positionListener);
				recorder.setPositionNotificationPeriod(notificationPeriod);
				state = RecordState.INITIALIZING;
			}
		} catch (Exception e) {
			state = RecordState.ERROR;
		}
	}
	
	/**
	 * Ignored unless the state is INITIALIZING, so the path must be set before prepare.
	 */
	public void setOutputPath(String outputPath) {
		try {
			if (state == RecordState.INITIALIZING) {
				this.outputPath = outputPath;
			} 
		} catch (Exception e) {
			e.getMessage();
			state = RecordState.ERROR;
		}
	}

	public void setListener(RecordListener listener) {
		this.listener = listener;
	}

	/**
	 *  Start recording WAV.
	 */
	public void start() {

		// Cancel any existing progress monitoring.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			// Stops a task left over from an earlier recording so only one reports progress.
			task.cancel(true);
			task = null;
		}

		if (state == RecordState.READY) {
			dataSize = 0;
			recorder.startRecording();
			// This first chunk is read but is neither written to the file nor counted in dataSize.
			recorder.read(buffer, 0, buffer.length);
			state = RecordState.RECORDING;
			
			// Start time-based notifications of audio progress.
			task = new ProgressTask();
			task.execute();

		} else {
			state = RecordState.ERROR;
		}
	}

	/**
	 * Stops recording WAV.
	 */
	public void stop() {
		if (state == RecordState.RECORDING) {
			// STOPPED is set before the recorder stops, so position callbacks return early and the
			// progress loop ends.
			state = RecordState.STOPPED;
			recorder.stop();
			if (ENABLE_SAVE) {
				try {
					wavWriter.seek(4); // Write size to RIFF header
					// RIFF size equals 36 plus the data bytes, which is the 44-byte header minus
					// the 8-byte RIFF prefix; for example, 10584 data bytes gives 10620.
					wavWriter.writeInt(Integer.reverseBytes(36+dataSize));

					wavWriter.seek(40); // Write size to Subchunk2Size field
					wavWriter.writeInt(Integer.reverseBytes(dataSize));

					wavWriter.close();
				} catch (IOException e) {
					state = RecordState.ERROR;
				}
			}
		} else {
			// Calling stop when not recording leaves the recorder in ERROR.
			state = RecordState.ERROR;
		}
	}

	/**
	 * Async task periodically monitoring recording progress.
	 */
	private class ProgressTask extends AsyncTask<Void, Integer, Void> {

		private int elapsedSeconds = 0;

		@Override
		protected Void doInBackground(Void... params) {

			// The loop ends once stop, an error or release moves the state away from RECORDING.
			while (state == RecordState.RECORDING) {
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

				// Seconds 0 through maxDuration go to onProcess. From maxDuration+1 on (61 with
				// the default of 60), each tick calls onMaxTimeReached instead, and recording does
				// not stop here.
				if (progress[0] < maxDuration +1) {
					listener.onProcess(progress[0]);
				} else {
					listener.onMaxTimeReached();
				}
			}
		}
	}
}
