package com.solrivia.jonglasoundcandy.candies;

import com.solrivia.jonglasoundcandy.factory.fill.FillParameters;
import com.solrivia.jonglasoundcandy.factory.nibble.BufferContainer;
import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;

import java.io.IOException;

/**
 * An audio component that is configured, opened,
 * fed with sample buffers and closed again.
 *
 * @param <T> the sample type of the buffers
 */
public interface AudioCandy<T> {
	/**
	 * Initialize the candy for the session.
	 *
	 * @param fillPack the container holding the input buffer
	 * @return the number of channels
	 */
	int init2(BufferContainer<T> fillPack);

	/**
	 * Takes the input buffer from the container.
	 * @param fillPack the container holding the input buffer
	 */
	void feedInput(BufferContainer<T> fillPack);

	/**
	 * Processes the buffered samples and passes them on to the given buffer.
	 *
	 * @param output the buffer the samples are passed to
	 *
	 * @return the number of frames processed
	 * @throws IOException
	 */
	int encodeBuffer(JSCBuffer<T> output) throws IOException;
	
	/**
	 * Reads the parameters of this candy,
	 * for example target file names or rates.
	 * @param params the parameters
	 */
	void configure(FillParameters<T> params);
	
	/**
	 * Poll whether the candy is finished or not.
	 * @return whether the candy is finished or not
	 */
	boolean isFinished();

	/**
	 * Starts a session.
	 */
	void open();
	
	/**
	 * Ends the session started by {@link #open}.
	 */
	void close2() throws IOException;

	/**
	 * Get the number of buffered samples
	 * @return the number of buffered samples
	 */
	int getBufferedSamples();

	/**
	 * Releases the internal buffer.
	 */
	void clearBuffer();
}
