/*
 * Plays buffered frames through a streaming AudioTrack. feedInput appends frames to an internal
 * buffer, and encodeBuffer copies them all to the caller's buffer, then writes as many as fit to
 * the track as interleaved 16-bit shorts. markerPosition counts the frames written;
 * setNotificationMarker moves the track marker there, and when playback reaches it the listener's
 * onStart is called. The lock and stopped fields make that call happen at most once per open,
 * whether it comes from the marker callback, setNotificationMarker or close2, which drains what is
 * left and releases the track.
 */
package com.solrivia.jonglasoundcandy.candies;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import audio.SampleConverter;
import com.solrivia.jonglasoundcandy.factory.fill.FillParameters;
import com.solrivia.jonglasoundcandy.factory.nibble.BufferContainer;
import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;
import trace.Trace;

/**
 * Plays buffered audio through its own AudioTrack.
 *<p>
 * Each write is limited to half of the track's buffer size.
 *</p>
 * @param <T> the sample type, passed to its parent
 */
public final class SpeakerCandy<T> extends BaseCandy<T> implements
		MarkerNotifiable, Playable {

	private AudioTrack track;

	/** Number of channels */
	private int channels;

	/**
	 * Set after a write whose samples were all zero, or when nothing was buffered; isFinished
	 * reports it.
	 */
	boolean silent = false;

	/**
	 * Frames accepted by the track since open, used as the end-of-playback marker.
	 */
	int markerPosition = 0;
	
	private int halfBufferSize;

	private JSCBuffer buffer ;

	/**
	 * Read and written only under lock.
	 */
	boolean stopped = true; // false while a track is open and the listener has not been told yet

	Object lock = new Object();
	
	@Override
	public final int init2(BufferContainer<T> fillPack) {
		JSCBuffer inputBuffer =  BufferContainer.get("input", fillPack);
		this.channels = JSCBuffer.getNChannels(inputBuffer.nativeHandle);
		buffer =  new JSCBuffer<T>(1, channels);
		return this.channels;
	}

	@Override
	public final int getBufferedSamples() {
		return JSCBuffer.getIndex(buffer.nativeHandle);
	}

	@Override
	public final void open() {
		this.stopped = false;
		this.bufferSize = AudioTrack.getMinBufferSize(this.sampleRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Four times the mono 16-bit minimum, scaled by the channel count.
		this.bufferSize = this.bufferSize*4*this.channels;
		this.track = new AudioTrack(AudioManager.STREAM_MUSIC,
				this.sampleRate, this.channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				this.bufferSize,
				AudioTrack.MODE_STREAM);
		// Cap, in shorts, on one write; writeAvailable divides it among the channels.
		halfBufferSize = this.bufferSize/2;
		this.silent = false;
		JSCBuffer.reset(buffer.nativeHandle);
		this.markerPosition = 0;

		/* setup listener to notify user on intervals */
		this.track.setPositionNotificationPeriod(this.periodSamples);

		/* play/stop audio */
		this.track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

			/** Keep current position of written frames. */
			private int framesWritten = 0;

			@Override
			public void onMarkerReached(AudioTrack track) {
				new StringBuilder("turning off at ").append(markerPosition);
				Trace.mark();
				// Stops and releases the track only if it is still playing when the marker is
				// reached.
				if ((null != track)
						&& (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)) {
					Trace.mark();
					track.stop();
					track.setNotificationMarkerPosition(0);
					track.flush();
					track.release();
				}
				// Together with stopped, the lock keeps onStart from firing twice.
				synchronized (lock) {
					if (listener!=null && !stopped) {
						stopped = true;
						listener.onStart();
					}
				}
			}

			@Override
			public void onPeriodicNotification(AudioTrack track) {
				if (listener!=null) {
					synchronized (listener) {
						listener.onProgress(framesWritten);
					}
				}
				// Progress is reported before the period is added, so the first callback reports
				// 0.
				framesWritten += periodSamples;
			}
		});
		track.setNotificationMarkerPosition(Integer.MAX_VALUE);
		this.track.play();
		this.track.pause();
	}

	@Override
	public final void feedInput(BufferContainer<T> fillPack) {
		JSCBuffer inputBuffer =  BufferContainer.get("input", fillPack);
		this.buffer.appendBuffer(inputBuffer);
	}

	@Override
	public final int encodeBuffer(JSCBuffer<T> output){
		int encodedNumber;
		// Copies every buffered frame to output first; writeAvailable may then send only part of
		// them to the track.
		float[][] floatSamples = new float[JSCBuffer.getNChannels(this.buffer.nativeHandle)][JSCBuffer.getIndex(this.buffer.nativeHandle)];
		this.buffer.getFrames(floatSamples, JSCBuffer.getIndex(this.buffer.nativeHandle));
		output.setFrames(floatSamples, JSCBuffer.getIndex(this.buffer.nativeHandle));
		encodedNumber = writeAvailable();
		return encodedNumber;
	}


	private int writeAvailable() {
		// An empty buffer counts as silent and writes nothing.
		if (JSCBuffer.getIndex(this.buffer.nativeHandle) == 0) {
			this.silent = true;
			return 0;
		}
		Trace.mark();
		// At most halfBufferSize/channels frames per write; e.g. halfBufferSize 8000 with stereo
		// gives 4000 frames, 8000 shorts.
		float[][] floatSamples = new float[this.channels][
				Math.min(JSCBuffer.getIndex(this.buffer.nativeHandle), this.halfBufferSize/this.channels)];
		Trace.mark();
		this.buffer.getFrames(floatSamples, floatSamples[0].length);
		Trace.mark();
		float[] interleaved = new float[floatSamples.length*floatSamples[0].length];
		for (int counter=0; counter<interleaved.length; counter++) {
			// Index k takes channel k%channels of frame k/channels.
			interleaved[counter] = floatSamples[counter%floatSamples.length][counter/floatSamples.length];
		}

		short[] bufferWriteResult = SampleConverter.toShortSamples(interleaved);
		int retCode = this.track.write(bufferWriteResult, 0, bufferWriteResult.length);
		// A negative result means the write failed; nothing leaves the buffer and 0 frames are
		// reported.
		if (retCode < 0)
			return 0;
		boolean gottem=true;
		// The block is silent only if every short the track accepted is zero; the loop stops at
		// the first nonzero one.
		for(int i=0;i<retCode;i++) {
			if (gottem)
				gottem = (bufferWriteResult[i] == 0);
			else break;
			if (!gottem) {
				new StringBuilder("failing local write at ").append(i).append(" out of ").append(bufferWriteResult.length)
						.append(" with value ").append(interleaved[i]);
				Trace.mark();
				break;
			}
		}
		this.silent = gottem;
		// write returns shorts, so dividing by channels gives frames; e.g. 7999 stereo shorts give
		// 3999 frames.
		final int encodedNumber = retCode/floatSamples.length;
		// Only the frames actually accepted are added to the marker and dropped from the buffer.
		this.markerPosition+=encodedNumber;
		this.buffer.shiftLeft(encodedNumber);
		new StringBuilder("totalWritten for SpeakerOut: ").append(this.markerPosition)
				.append(" after having tried ").append(bufferWriteResult.length).append(" and play state ").append(this.track.getPlayState())
				.append(" woz ").append(this.silent).append(" local woz ").append(gottem);
		Trace.mark();
		return encodedNumber;
	}

	@Override
	public final boolean isFinished() {
		return this.silent;
	}


	@Override
	public final void configure(FillParameters<T> params) {
		super.configure(params);
	}
	
	@Override
	public final void close2() {
		if (this.track  != null) {
			int currentProgress;
			// Writes what is left until a write returns nothing or the track has stopped.
			while ((currentProgress = writeAvailable()) > 0)
				if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
					continue;
				else
					break;
			// Only a playing or paused track is stopped and released here.
			if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
					|| track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
				Trace.mark();
				track.stop();
				track.setNotificationMarkerPosition(0);
				track.flush();
				track.release();
			}
		}
		// Notifies the listener if the marker callback has not already done so; stopped is set
		// even without a listener.
		synchronized (lock) {
			if (!stopped) {
				stopped = true;
				if (listener!=null)
					listener.onStart();
			}
		}

	}
	
	@Override
	public final void clearBuffer() {
		this.buffer.release();
	}

	@Override
	public final void setNotificationMarker() {
		new StringBuilder("stagging at ").append(this.markerPosition).append(" apt ").append(this.listener)
				.append(" pp: ").append(this.track.getPlaybackHeadPosition());
		Trace.mark();
		// Once playback reaches the written-frame count, onMarkerReached runs.
		this.track.setNotificationMarkerPosition(this.markerPosition);
		// A head already at or past the marker is handled here directly, under the same once-only
		// guard.
		if (this.track.getPlaybackHeadPosition() >= this.markerPosition) {
			//if the playback head is already past the marker
			synchronized (lock) {
				if (listener!=null && !stopped) {
					stopped = true;
					listener.onStart();
				}
			}
		}
	}

	@Override
	public final void play() {
		// Starts an initialized track only if it is not already playing.
		if (track!=null)
			if (track.getState()!=AudioTrack.STATE_UNINITIALIZED)
				if (track.getPlayState()!=AudioTrack.PLAYSTATE_PLAYING)
					track.play();
	}

	@Override
	public final void pause() {
		// Pauses an initialized track only if it is not already paused.
		if (track!=null)
			if (track.getState()!=AudioTrack.STATE_UNINITIALIZED)
				if (track.getPlayState()!=AudioTrack.PLAYSTATE_PAUSED)
					track.pause();
	}

}
