/*
 * Holds the sample rate, update period and progress listener that sink candies share. configure
 * reads the rate and period and derives periodSamples, which subclasses hand to their Android
 * recorder or track as the notification period.
 */
package com.solrivia.jonglasoundcandy.candies;

import callback.CandyListener;
import callback.StartProgressListener;
import com.solrivia.jonglasoundcandy.factory.fill.FillParameters;

/**
 * A base class for many of the sink sample
 * components with reoccurring patterns.
 */
public abstract class BaseCandy<T> implements CandyListener, AudioCandy<T>{
	protected float updatePeriod = 0.0f;
	protected int sampleRate;
	protected int periodSamples = 0;
	protected int bufferSize;
	protected StartProgressListener listener;
	
	@Override
	public void configure(FillParameters<T> params) {
		this.sampleRate = (Integer) FillParameters.get("sampleRate", params);
		this.updatePeriod = (Float) FillParameters.get("updatePeriodicity", params);
		// Frames between progress notifications, truncated toward zero; e.g. 0.5 s at 44100 Hz
		// gives 22050.
		this.periodSamples = (int) (this.updatePeriod*sampleRate);
	}

	@Override
	public final void setListener(StartProgressListener listener2) {
		this.listener = listener2;
	}
}
