package com.solrivia.jonglasoundcandy.candies;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import audio.SampleConverter;
import com.solrivia.jonglasoundcandy.factory.fill.FillParameters;
import com.solrivia.jonglasoundcandy.factory.nibble.BufferContainer;
import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;
import trace.Trace;

/**
 * Records audio from the microphone.
 * Internally using one {@link AudioRecord} per instance.
 *
 * @param <T> the sample type, passed to its parent
 */
public final class MicrophoneCandy<T> extends BaseCandy<T> implements ErrorMarkable {
	/** Audio recorder */
	private AudioRecord recorder;
	/** Number of channels */
	private int channels;

	/** Maximum duration of audio sample */
	private float duration;

	/** Noise suppressor attached to the recorder session, if any */
	private NoiseSuppressor noiseSuppressor;

	/** Set once reading has failed or an error was marked */
	private boolean failed = false;
	/**
	 * Frames returned since open, logged on close.
	 */
	private int totalSamples = 0;

	@Override
	public final int init2(BufferContainer<T> fillPack) {
		// Takes no input buffer; the channel count comes from configure.
		return this.channels;
	}

	@Override
	public final int getBufferedSamples() {
		// Samples are read straight from the recorder, so nothing is held between calls.
		return 0;
	}


	@Override
	public final boolean isFinished() {
		// True only after a failed read or markError.
		return this.failed;
	}
	@Override
	public final void open() {
		totalSamples = 0;
		failed = false;
		/* four times the minimum buffer size per channel */
		bufferSize = AudioRecord.getMinBufferSize(this.sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Bytes: four times the mono 16-bit minimum, per channel. A minimum of 1280 with 2
		// channels gives 10240.
		bufferSize = bufferSize*4*channels;
		new StringBuilder("making audio record sampleRate=").append(sampleRate).append(" bufferSize=").append(bufferSize);
		// The recorder is opened mono whatever the channel count.
		this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);

		/* enable noise suppressor, if present */
		if (Build.VERSION.SDK_INT>=16 && NoiseSuppressor.isAvailable())
			this.noiseSuppressor = NoiseSuppressor.create(this.recorder.getAudioSessionId());

		/* setup listener to notify user on intervals */
		this.recorder.setPositionNotificationPeriod(this.periodSamples);
		this.recorder
			.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
			/** Count the number of frames we've seen */
			private int framesSeen = 0;

			@Override
			public void onPeriodicNotification(AudioRecord recorder) {
				framesSeen += periodSamples;
			}

			@Override
			public void onMarkerReached(AudioRecord recorder) {
			}
		});

		/* start recording */
		this.recorder.startRecording();
	}

	/**
	 * Helper function to zero the first size shorts.
	 */
	private static int zeroFill(short [] shorts, int size) {
		for (int i=0; i<size; i++) {
			shorts[i] = 0;
		}
		return size;
	}

	@Override
	public final void feedInput(BufferContainer<T> fillPack) {
	}

	@Override
	public final int encodeBuffer(JSCBuffer<T> output){
		final int inputDimension = JSCBuffer.getNChannels(output.nativeHandle);
		// Frames per call are capped at bufferSize*channels/4, or the output size if that is
		// smaller: bufferSize 10240 with 2 channels caps at 5120.
		int maxBufferSize = JSCBuffer.getSize(output.nativeHandle) > this.bufferSize*inputDimension/4 ?
				this.bufferSize*inputDimension/4 : JSCBuffer.getSize(output.nativeHandle);
		float[][] floatSample = new float[inputDimension][maxBufferSize];

		short[] samples = new short[maxBufferSize*inputDimension];
		int bufferReadResult;
		// Once failed, the recorder is no longer read and zeros are produced instead.
		if (!this.failed)
			bufferReadResult = this.recorder.read(samples, 0, maxBufferSize);
		else
			bufferReadResult =  zeroFill(samples, maxBufferSize);
		if (bufferReadResult < 0) {
			new StringBuilder("Error reading soundcandy=")
					.append((AudioRecord.ERROR == bufferReadResult) ? "ERROR" :
							(AudioRecord.ERROR_BAD_VALUE == bufferReadResult) ? "ERROR_BAD_VALUE" :
							(AudioRecord.ERROR_INVALID_OPERATION == bufferReadResult) ? "ERROR_INVALID_OPERATION" : 
							"UNIDENTIFIED_ERROR");
			// Later calls skip the recorder and isFinished turns true.
			this.failed = true;
			bufferReadResult = zeroFill(samples, maxBufferSize);
		}
		float [] floatSamples =  SampleConverter.toFloatSamples(samples);
		for (int i=0; i<bufferReadResult*inputDimension; i++) {
			// Mono sample i/inputDimension goes to channel i%inputDimension, frame i/inputDimension.
			floatSample[i%inputDimension][i/inputDimension] = floatSamples[i/inputDimension];
		}
		int returnFrames = bufferReadResult;
		output.setFrames(floatSample, returnFrames);
		this.totalSamples+=returnFrames;
		return returnFrames;
	}
	
	@Override
	public final void configure(FillParameters<T> params) {
		// The parent reads sampleRate and the notification period.
		super.configure(params);
		channels = (Integer) FillParameters.get("nChannels", params);
		this.duration = (Float) FillParameters.get("maxDuration", params);
	}
	
	@Override
	public final void close2() {
		if (this.recorder != null) {
			if (this.recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				this.recorder .stop();
			this.recorder .release();
			this.recorder = null;
		}
		if (this.noiseSuppressor != null) {
			this.noiseSuppressor.release();
			this.noiseSuppressor = null;
		}
		new StringBuilder("total samples encoded=").append(this.totalSamples);
		Trace.mark();
	}
	@Override
	public final void clearBuffer() {
		// nothing is buffered here
	}


	@Override
	public void markError() {
		// From now on, encodeBuffer yields zeros and isFinished returns true.
		failed = true;
		
	}
	
}
