/*
 * Reads audio from a file as a pipeline source, decoding MP3 in Java and passing any other
 * encoding to the native reader it extends. configure reads the encoding first and every other
 * override branches on it, so configure must run before open, encodeBuffer or isFinished. For MP3,
 * open starts a decoder keyed by a random id. Each encodeBuffer call then yields silence until the
 * start offset is reached, after which it decodes a block, matches the channel count, resamples to
 * the requested rate and writes float rows. When the decoder returns nothing, the stream is marked
 * ended and silence follows.
 */
package com.solrivia.jonglasoundcandy.candies;

import com.solrivia.jonglasoundcandy.factory.fill.FillParameters;
import com.solrivia.jonglasoundcandy.factory.nibble.BufferContainer;
import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;

import audio.SampleConverter;
import audio.format.AudioEncoding;
import trace.Trace;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import net.sourceforge.lame.Lame;

public final class Mp3FileIn<T> extends PCMFileIn<T> {

	static {
		System.loadLibrary("jonglanativesoundcandy");
	}

	DataInputStream input;
	AudioEncoding format;
	/**
	 * Key for this instance's decoder in every Lame call, taken from nextUniqueId so no two
	 * instances in this process share one.
	 */
	private int decoderId = 0;

	/**
	 * Frames written since open, silence included; compared with startAfterSamples to decide when
	 * decoding begins.
	 */
	private Integer samplesDelivered = 0;

	private boolean endOfStream = false;
	int decoderSampleRate;
	int lameChannels;

	private String fileName;

	private Integer sampleRate;

	private Integer channelCount;

	public Mp3FileIn() {
		super();
		decoderId = nextUniqueId();
	}

	/**
	 * Every id ever issued. Entries are never removed, so ids stay unique for the life of the
	 * process.
	 */
	private static Set<Integer> usedHandles = new HashSet<Integer>();
	private static Random random = new Random();
	private Integer startAfterSamples;

	/**
	 * Draws random non-negative ints below Integer.MAX_VALUE until it finds one not yet in
	 * usedHandles. It is synchronized on the class, so two constructors cannot take the same id.
	 */
	private static synchronized int nextUniqueId() {
		int n;
		do {
			n = 0 + random.nextInt(Integer.MAX_VALUE - 0);
		} while (usedHandles.contains(n));
		usedHandles.add(n);
		return n;
	}



	// linear interpolation from sample rate s to sample rate d
	private static int resample(short[] dst, short[] src, int d, int s, int nRead) {

		// Walks the source in steps of s/d frames, blending the two nearest samples by the
		// fractional position. For example, s=44100 and d=22050 give a step of 2.0, so 2048 read
		// frames yield 1024 output frames. Returns the frames written, or nRead unchanged when the
		// rates match.
		int iOutput = 0;
		new StringBuilder().append("resampling: ").append(s).append(" ").append(d).toString();Trace.mark();
		if (d != s) {
			int iSource0;
			double fSourcePosition = 0.0;
			float fIncFrame = (float) s / d;
			while (fSourcePosition < nRead) {
				iSource0 = (int) Math.floor(fSourcePosition);
				// Clamped to the last read frame so the final blend never reads past nRead.
				int iSource1 = Math.min((int) Math.ceil(fSourcePosition), nRead - 1);
				double fSampleBlend1 = fSourcePosition - iSource0;
				double fSampleBlend0 = 1.0 - fSampleBlend1;
				double f = fSampleBlend0 * src[iSource0] + fSampleBlend1
						* src[iSource1];
				dst[iOutput] = (short) f;
				fSourcePosition += fIncFrame;
				iOutput++;
			}
			nRead = iOutput;
		} else {
			System.arraycopy(src, 0, dst, 0, nRead);
		}

		return nRead;

	}

	/**
	 * For MP3, the end flag is set only when the decoder returns no frames or throws; other
	 * encodings ask the native reader.
	 */
	@Override
	public final boolean isFinished() {
		if (format.equals(AudioEncoding.MP3))
			return endOfStream;
		else
			return super.isFinished();
	}

	/**
	 * Only non-MP3 input forwards to the native clear; MP3 state lives in Java fields and the
	 * decoder.
	 */
	@Override
	public final void clearBuffer() {
		if (!format.equals(AudioEncoding.MP3))
			super.clearBuffer();
	}

	@Override
	public final void open() {
		if (format.equals(AudioEncoding.MP3)) {
			// Drops any stream left from an earlier open, so reopening starts reading from the
			// beginning of the file.
			closeInput();
			try {
				input = new DataInputStream(new BufferedInputStream(
						new FileInputStream(fileName)));
			} catch (IOException e) {
				throw new RuntimeException("file doesn't exist " + fileName, e);
			}
			// The decoder for this id is set up before the stream is handed to it. An IOException
			// there closes the stream before it is rethrown unchecked.
			Lame.initializeDecoder(decoderId);
			try {
				Lame.a(input, decoderId);
			} catch (IOException e) {
				closeInput();
				throw new RuntimeException("Cannot configure the MP3 decoder", e);
			}
			// Resetting the count makes a reopened file insert the startAfterNSamples silence
			// again.
			samplesDelivered = 0;

			// Read only after the decoder has the stream; encodeBuffer uses both values for
			// resampling and channel mapping.
			decoderSampleRate = Lame.getDecoderSampleRate(decoderId);
			lameChannels = Lame.getDecoderChannels(decoderId);
			endOfStream = false;
		} else
			super.open();

	}
	
	/**
	 * Writes nSamples zero frames in every configured channel and adds them to samplesDelivered,
	 * so silence counts toward the start offset. Returns nSamples.
	 */
	private int emitSilence(int nSamples, JSCBuffer<T> par) {
		float[][] aSamples;
		
			aSamples = new float[channelCount][nSamples];
			
			for (int i = 0; i < channelCount; i++) {
				Arrays.fill(aSamples[i], 0f);
		
			}
			samplesDelivered += nSamples;
			par.setFrames(aSamples, nSamples);
			return nSamples;
	}

	@Override
	public final int encodeBuffer(JSCBuffer<T> par) throws IOException {
		int numberOfSamplesOutput = 2048;
		new StringBuilder("isEndable=").append(isFinished()).toString();Trace.mark();
		if (format.equals(AudioEncoding.MP3)) {
			// For example, with startAfterNSamples=5000, three calls give 2048, 2048 and then 904
			// silent frames before the first decode.
			int samplesLeftToSkip = startAfterSamples - samplesDelivered;
			// emit silence until the start offset is reached
			if (startAfterSamples > samplesDelivered) {				
				numberOfSamplesOutput = Math.min(samplesLeftToSkip, 2048);
				emitSilence(numberOfSamplesOutput, par);				
			} else {
				// decode MP3
				short[][] pcm = new short[2][2048];
				int nRead;
				try {
					// Decodes into two 2048-frame rows whatever the source channel count; a
					// failure marks the stream ended before it is rethrown.
					nRead = Lame.a(input, pcm[0],
							pcm[1], decoderId);
				} catch (IOException e) {
					endOfStream = true;
					throw new IOException("Cannot decode MP3 frame", e);
				}
				numberOfSamplesOutput = nRead;
	
				if (nRead > 0) {
					// Rows are sized by the rate ratio rounded up, times nRead. For example, 48000
					// from 44100 gives 2*nRead, and any downsampling gives 1*nRead.
					int expectedNumberOfSamples = (int) Math.ceil(sampleRate * 1.0 / decoderSampleRate)
							* nRead;
					short[][] pcmH = new short[channelCount][expectedNumberOfSamples];
	
					// Mono output is made by averaging the two decoded channels.
					if (channelCount == 1 && lameChannels > 1) {
						for (int i = 0; i < nRead; i++) {
							pcm[0][i] = (short) ((pcm[0][i] + pcm[1][i]) / 2);
						}
					}
	
					// A mono source is copied into the second row so that both rows feed the
					// resampler.
					if (channelCount > 1 && lameChannels == 1) {
						System.arraycopy(pcm[0], 0, pcm[1], 0, nRead);
					}
					numberOfSamplesOutput = nRead;
					// At most two rows are resampled. Both use the same rates and nRead, so the
					// count from the last pass holds for every channel.
					for (int iChannel = 0; iChannel < Math.min(channelCount, 2); iChannel++) {
						numberOfSamplesOutput = resample(pcmH[iChannel],
								pcm[iChannel], sampleRate, decoderSampleRate,
								nRead);
					}
					
					// Channels beyond two copy rows 0 and 1 in turn: channel 2 gets the left row
					// and channel 3 the right.
					for (int iChannel = 2; iChannel < channelCount; iChannel++) {
						System.arraycopy(pcmH[iChannel % 2], 0, pcmH[iChannel], 0,
								numberOfSamplesOutput);
					}
					
					float[][] conv = SampleConverter.toFloatSampleRows(pcmH);					
					
					if (numberOfSamplesOutput == 0) {
						for (int i = 0; i < channelCount; i++) {
							Arrays.fill(conv[i], 0f);
						}
					}
					new StringBuilder().append("nChannels= ").append(channelCount).append(" lameNC=")
					.append(lameChannels).append(" nRead=").append(numberOfSamplesOutput).append(" lr[0][0]=")
					.append(pcm[0][0]).append(" lr[0][0]=").append(pcm[1][0])
					.append(" pcmH0=").append(pcmH[0][0]).append(" conv0=").append(conv[0][0]).toString();Trace.mark();
					par.setFrames(conv, numberOfSamplesOutput);
					// Advances by the resampled length, not by nRead, so the start offset is
					// measured in output frames.
					samplesDelivered += numberOfSamplesOutput;
					
				} else {
					//end reached, emit silence
					endOfStream = true;
					// Past the end, each call still yields 2048 silent frames, so a consumer must
					// check isFinished to stop.
					numberOfSamplesOutput = emitSilence(2048, par);
				}
			}
		} else {
			numberOfSamplesOutput = super.encodeBuffer(par);
		}

		return numberOfSamplesOutput;
	}

	@Override
	public final void feedInput(BufferContainer<T> par) {
		if (!format.equals(AudioEncoding.MP3))
			super.feedInput(par);
	}

	@Override
	public final int init2(BufferContainer<T> parameters) {
		// For MP3, the channel count is the configured nChannels, not the file's.
		if (format.equals(AudioEncoding.MP3))
			return channelCount;
		else
			return super.init2(parameters);
	}

	private void closeInput() {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				// nothing more can be released here
			}
			input = null;
		}
	}

	@Override
	public final void close2() {
		if (format.equals(AudioEncoding.MP3)) {
			// Closes the decoder first, then the stream it read from.
			Lame.closeDecoder(decoderId);
			closeInput();
		} else
			super.close2();
	}

	@Override
	public final void configure(FillParameters<T> parameters) {
		// The encoding is read first because every other read depends on it; non-MP3 parameters go
		// to the native configure instead.
		format = AudioEncoding.fromCode((Integer) FillParameters.get(
				"audioFormat", parameters));
		if (format.equals(AudioEncoding.MP3)) {			
			fileName = (String) FillParameters.get("fileName", parameters);
			sampleRate = (Integer) FillParameters.get("sampleRate", parameters);
			channelCount = (Integer) FillParameters.get("nChannels",
					parameters);
			// Counted in output frames at the configured sampleRate, since samplesDelivered grows
			// by resampled counts.
			startAfterSamples = (Integer) FillParameters.get("startAfterNSamples", parameters);
		} else
			super.configure(parameters);
	}

}
