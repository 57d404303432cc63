/*
 * Collects frames in an internal buffer and writes them to a file, either as MP3 through a native
 * Lame encoder or as raw 32-bit floats. configure sets rate, quality, file name and format, and
 * init2 builds the buffer with the input's channel count. After that, open starts the encoder and
 * file stream, feedInput appends frames, and encodeBuffer drains them all, copies them to the
 * caller's buffer and writes them. close2 flushes the encoder and closes the file.
 */
package com.solrivia.jonglasoundcandy.candies;

import audio.SampleConverter;
import audio.format.AudioEncoding;
import com.solrivia.jonglasoundcandy.factory.fill.FillParameters;
import com.solrivia.jonglasoundcandy.factory.nibble.BufferContainer;
import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;
import trace.Trace;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import net.sourceforge.lame.Lame;

public final class FileEncoderCandy<T> implements AudioCandy<T>{

 /**
  * Random id, distinct from every id handed out before in this class, that selects this instance's
  * encoder state in each Lame call.
  */
 private int instanceId = nextId();

	private JSCBuffer buffer;
	private int position = 0;
	
	private int sampleRate;
	private int quality;
	private String fileName;
	private AudioEncoding audioFormat;
	private boolean finished = false;
	private boolean running = false;
	private int channels;

	private DataOutputStream output;
	
	/** Random number generator */
    private static Random random;

	/** Set of used ids */
	private static Set<Integer> usedIds;

	static {
		System.loadLibrary("jonglanativesoundcandy");
		usedIds = new HashSet<Integer>();
		random = new Random();
	}
	
	/**
	 * Helper method to generate unique encoder instance ids.
	 */
    private static synchronized int nextId() {
		int startId = 0;
		int endId = Integer.MAX_VALUE;
        int id;
        do {
            // Draws from 0 to Integer.MAX_VALUE - 1 and redraws until the id is not yet in
            // usedIds; ids are never removed.
            id = startId + random.nextInt(endId - startId);
        } while (usedIds.contains(id));
		usedIds.add(id);
        return id;
    }


	@Override
	public final int init2(BufferContainer<T> fillPack) {
		JSCBuffer inputBuffer =  BufferContainer.get("input", fillPack);
		this.channels = JSCBuffer.getNChannels(inputBuffer.nativeHandle);
		// feedInput appends to this buffer and open resets it, so open needs init2 to have run
		// first.
		buffer =  new JSCBuffer<T>(1, channels);
		return channels;
	}


	@Override
	public final void feedInput(BufferContainer<T> fillPack) {
		JSCBuffer inputBuffer =  BufferContainer.get("input", fillPack);
		this.buffer.appendBuffer(inputBuffer);
	}

	
	@Override
	public final int encodeBuffer(JSCBuffer<T> output) throws IOException {
		// getIndex is the number of buffered frames; every one of them is encoded in this call.
		int inputSize = JSCBuffer.getIndex(buffer.nativeHandle);
		int encodedNumber = inputSize;
		boolean silent;
		if (encodedNumber>0) {
			// open leaves output null when the file could not be created, so only then does a
			// non-empty call fail here.
			if (this.output == null)
				throw new IOException("Output file could not be opened, filename=" + this.fileName);
			int channelSize = encodedNumber;
			// MP3 byte room is twice the frame count, but at least 8192; e.g. 1000 frames give
			// 8192 and 6000 frames give 12000.
			int bufferSize = Math.max(8192, channelSize*2);
			float[][] floatSamples = new float[JSCBuffer.getNChannels(buffer.nativeHandle)][encodedNumber];
			this.buffer.getFrames(floatSamples, encodedNumber);
			output.setFrames(floatSamples, encodedNumber);
			short[] left;
			short[] right;
			short[][] samples;
			int nChannels = JSCBuffer.getNChannels(this.buffer.nativeHandle);
			samples = SampleConverter.toShortSampleRows(floatSamples);
			// The block counts as silent only if every converted short is zero; the scan stops at
			// the first nonzero one.
			silent = true;
			for (int channel=0; channel<nChannels && silent; channel++)
				for (int i=0; i<encodedNumber && silent; i++)
					if (samples[channel][i] != 0)
						silent = false;
			if (audioFormat.equals(AudioEncoding.MP3)) {
				Trace.mark();
				left = samples[0];
				// Mono input is encoded with identical left and right channels.
				right = left;
				if (samples.length>1)
					right = samples[1];
				byte[] mp3buf = new byte[bufferSize];
				int bytesEncoded = Lame.encode(left, right, encodedNumber, mp3buf, bufferSize, instanceId);
				this.output.write(mp3buf, 0, bytesEncoded);
			} else if (audioFormat.equals(AudioEncoding.PCM)) {
				Trace.mark();
				// Frame-major interleave: frame i, channel c lands at i*nChannels+c; e.g. stereo
				// frame 3, right channel goes to index 7.
				float[] interleaved = new float[nChannels*channelSize];
				for (int i=0; i<encodedNumber; i++)
				for (int channel=0; channel<nChannels; channel++) {
					interleaved[i*nChannels+channel] = floatSamples[channel][i];
				}
				/* write 4 bytes from sample*/
				int ByteLength = interleaved.length*32/8;
				ByteBuffer bb = ByteBuffer.allocate(ByteLength);
				for (int i=0; i<interleaved.length; i++) {
					bb.putFloat(interleaved[i]);
				}
				byte[] byteInterleave = bb.array();
				this.output.write(byteInterleave, 0, byteInterleave.length);
			} else {
				throw new RuntimeException("Unknown audio format");
			}
		} else {
			// No buffered frames: the caller gets zero frames and the block counts as silent.
			float[][] floatSamples = new float[channels][encodedNumber];
			for (int i=0; i<channels; i++)
				for (int j=0; j<encodedNumber; j++)
					floatSamples[i][j] = 0;
			output.setFrames(floatSamples, encodedNumber);
			silent = true;
		}
		Trace.mark();
		// Any all-zero or empty block sets finished; a block with sound clears it again.
		finished = silent;
		// Drops the frames just written so the next call starts at new data.
		buffer.shiftLeft(encodedNumber);
		return encodedNumber;
	}


	@Override
	public final boolean isFinished() {
		return this.finished;
	}

	@Override
	public final void open() {
		// Needs audioFormat from configure and the buffer from init2.
		this.finished = false;
		this.running = true;
		this.position = 0;
		JSCBuffer.reset(this.buffer.nativeHandle);
		if (audioFormat.equals(AudioEncoding.MP3)) {
			Trace.mark();
			// Encoder state for this instanceId lives from open until close2 calls closeEncoder.
			Lame.initializeEncoder(this.sampleRate, this.channels, instanceId);
			Lame.setEncoderPreset(this.quality, instanceId);
		}
		try {
			output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(this.fileName)));
		} catch (FileNotFoundException e) {
			// With output null, encodeBuffer throws once frames are buffered and close2 skips its
			// writes.
			new StringBuilder("won't work - nothing will come out, filename=").append(this.fileName);
			Trace.mark();
			output = null;
		}
	}


	@Override
	public final void configure(FillParameters<T> params) {
		sampleRate = (Integer) FillParameters.get("sampleRate", params);
		quality = (Integer) FillParameters.get("quality", params);
		fileName = (String) FillParameters.get("fileName", params);
		audioFormat = AudioEncoding.fromCode((Integer) FillParameters.get("audioFormat", params));
	}


	@Override
	public final int getBufferedSamples() {
		int bufferedSamples = JSCBuffer.getIndex(this.buffer.nativeHandle);
		return bufferedSamples;
	}


	@Override
	public final void close2() throws IOException  {
		// running stops a second close2, or a close2 without open, from flushing and closing
		// again.
		if (this.running) {
			this.running = false;
			try {
				if (this.audioFormat.equals(AudioEncoding.MP3)) {
					Trace.mark();
					int outputSize = 8192;
					byte[] mp3buf = new byte[outputSize];
					int outputWritten = 1;
					try {
						// outputWritten starts at 1 so the flush runs at least once; closeEncoder
						// runs even if a write throws.
						while(outputWritten > 0) {
							outputWritten = Lame.flushEncoder(mp3buf, outputSize, instanceId);
							if (outputWritten>0 && output != null) output.write(mp3buf, 0, outputWritten);
						}
					} finally {
						Lame.closeEncoder(instanceId);
					}
				}
			} finally {
				if (output!=null)
				output.close();
			}
		}

	}
	@Override
	public final void clearBuffer() {
		// Frees the internal buffer; init2 builds a new one.
		this.buffer.release();
	}
}
