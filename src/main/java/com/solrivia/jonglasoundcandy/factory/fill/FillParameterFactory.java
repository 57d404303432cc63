/*
 * Turns a JSON object of named settings into one native FillParameters block. For each key it
 * builds the matching Property and binds it to the new block. It then reads the JSON value in the
 * form that the property's value class asks for and writes it through the property.
 */
package com.solrivia.jonglasoundcandy.factory.fill;

import json.JsonArray;
import json.JsonObject;
import json.JsonWrapException;

import java.util.Iterator;

public class FillParameterFactory<T> {
	private static float getFloat(JsonObject fillParameterMap, String key) throws JsonWrapException {
		// JSON numbers come back as double and are narrowed, so 0.1 is stored as the nearest
		// float, 0.1f.
		final double value = fillParameterMap.getDouble(key);
		return (float)value;
	}

	private static int getInt(JsonObject fillParameterMap, String key) throws JsonWrapException {
		final int value = fillParameterMap.getInt(key);
		return value;
	}

	private static String getString(JsonObject fillParameterMap, String key) throws JsonWrapException {
		return fillParameterMap.getString(key);
	}

	private static float[] getFloatArray(JsonObject fillParameterMap, String key) throws JsonWrapException {
		final JsonArray array = fillParameterMap.getArray(key);
		// Each element is narrowed the same way; an empty JSON array gives a zero-length float
		// array.
		final float[] finalValue = new float[array.size()];
		for (int i = 0; i < array.size(); ++i) {
			finalValue[i] = (float)array.getDouble(i);
		}
		return finalValue;
	}

	public FillParameters<T> makeFillParameters(JsonObject fillParameterMap) throws JsonWrapException, Property.IncorrectPropertyException {
		FillParameters<T> fillParameters = new FillParameters<T>();

        final Iterator<String> itr = fillParameterMap.keys();
        while(itr.hasNext()) {
            final String key = itr.next();

			final Property property = PropertyTokens.makeProperty(key);
			// Binding must come before set, because the native properties take their pointer from
			// the bound FillParameters.
			property.setFillParameters(fillParameters);

			// Dispatch compares the value class the property reports, which its initiateClass sets
			// to one of the four types below.
			if (property.getKls().equals(Integer.class)) {
				property.set(getInt(fillParameterMap, key));
			}
			else if (property.getKls().equals(Float.class)) {
				property.set(getFloat(fillParameterMap, key));
			}
			else if (property.getKls().equals(float[].class)) {
				property.set(getFloatArray(fillParameterMap, key));
			}
			else if (property.getKls().equals(String.class)) {
				property.set(getString(fillParameterMap, key));
			}
			else {
				// A property whose class is none of Integer, Float, float[] or String aborts the
				// whole fill.
				throw new RuntimeException("Unknown property type");
			}
        }

		return fillParameters;
	}
}
