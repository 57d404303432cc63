/*
 * Turns a JSON fill object into FillParameters for one candy type. Subclass constructors register
 * the required keys as NameClassClosures. makeFillParameters first checks that the JSON keys match
 * that set exactly. It then creates one Property per key, binds it to a fresh FillParameters, and
 * sets it from the JSON value read by the Property's declared type.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

import com.solrivia.jonglasoundcandy.factory.KeyValidator;
import com.solrivia.jonglasoundcandy.factory.KeyValidator.KeyValidatorException;
import com.solrivia.jonglasoundcandy.factory.NameClassClosure;
import com.solrivia.jonglasoundcandy.factory.fill.parameters.FillParameters;
import com.solrivia.jonglasoundcandy.factory.fill.parameters.Property;
import com.solrivia.jonglasoundcandy.factory.fill.parameters.Property.IncorrectPropertyException;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFillParameterFactory<T> {
	/**
	 * Filled by subclass constructors, which run after this initializer; as a HashSet it yields
	 * properties in no fixed order.
	 */
	protected HashSet <NameClassClosure<Property>> propertyNameClassClosures = new HashSet<NameClassClosure<Property>>();
	
	public JSONFillParameterFactory()
	{
	}


	private static float getFloat(JSONObject objMap, String key) throws JSONException {
		// getDouble then narrows to float, so 0.1 is stored as the nearest float value.
		return (float) objMap.getDouble(key);
	}

	
	private static int getInt(JSONObject objMap, String key) throws JSONException {
		return objMap.getInt(key);
	}

	private static String getString(JSONObject objMap, String key) throws JSONException {
		return objMap.getString(key);
	}


	private static float[] getFloatArray(JSONObject objMap, String key) throws JSONException {
		JSONArray json = objMap.getJSONArray(key);
		// An empty JSON array gives a zero-length float array; a non-numeric element makes
		// getDouble throw JSONException.
		float []points = new float [json.length()];
		for (int i = 0; i < json.length(); i++) {
			points[i] = (float)json.getDouble(i);
		}
		return points;
	}

	public FillParameters<T>  makeFillParameters(JSONObject objMap) throws KeyValidatorException, IncorrectPropertyException, IllegalAccessException, InstantiationException, JSONException {
		// Runs before any Property is created, so a missing or extra key throws
		// KeyValidatorException with nothing built.
		KeyValidator.validateKeys("FILL", objMap.keys(), propertyNameClassClosures);
		String key;
		FillParameters<T> fillParameters = new FillParameters<T>();
		Iterator<NameClassClosure<Property>>  it = propertyNameClassClosures.iterator(); 
		while (it.hasNext()) {
			NameClassClosure<Property> ncc = it.next();
			key = ncc.getName();
			// Needs an accessible no-argument constructor on the property class; otherwise
			// InstantiationException or IllegalAccessException propagates.
			Property p = ncc.getKls().newInstance();
			// explain "never mind, I know what I am doing"
			@SuppressWarnings("unchecked")
			Property<T> pInst = (Property<T>) p;
			pInst.setFillParameters(fillParameters);
			// Types are matched exactly: a Property declaring Float reads via getFloat, while one
			// declaring any type outside these four throws a RuntimeException.
			if (pInst.getKls().equals(Integer.class)) {
				pInst.set(getInt(objMap, key));
			} else if (pInst.getKls().equals(Float.class)) {
				pInst.set(getFloat(objMap, key));
			} else if (pInst.getKls().equals(float[].class)) {
				pInst.set(getFloatArray(objMap, key));
			} else if (pInst.getKls().equals(String.class)) {
				pInst.set(getString(objMap, key));
			} else {
				throw new RuntimeException("Unknown property type");
			}
		}
		return fillParameters;
	}

}
