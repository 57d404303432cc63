/*
 * Adapts an org.json JSONObject to the JsonObject interface. Each strict getter, put, getObject
 * and getArray catches the library's JSONException and rethrows it as the checked
 * JsonWrapException with the original as cause, so callers handle one exception type. The opt
 * methods return null instead of throwing. Nested objects and arrays come back as fresh
 * JsonObjectWrapper or JsonArrayWrapper instances on every call.
 */
package json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonObjectWrapper implements JsonObject {
  final JSONObject object;
  public JsonObjectWrapper(JSONObject object) {
    this.object = object;
  }

  @Override public final double getDouble(String name) throws JsonWrapException {
    try {
      return object.getDouble(name);
    } catch (JSONException e) {
      throw new JsonWrapException(e);
    }
  }

  @Override public final String getString(String key) throws JsonWrapException {
    try {
      return object.getString(key);
    } catch (JSONException e) {
      throw new JsonWrapException(e);
    }
  }

  @Override public final int getInt(String key) throws JsonWrapException {
    try {
      return object.getInt(key);
    } catch (JSONException e) {
      throw new JsonWrapException(e);
    }
  }


  @Override public final Iterator<String> keys() {
    // Hands back the library's own iterator over the key names, unwrapped.
    return object.keys();
  }

  @Override public final boolean has(String key) {
    return object.has(key);
  }

  @Override public final void put(String key, Object value) throws JsonWrapException {
    try {
      object.put(key, value);
    } catch (JSONException e) {
      throw new JsonWrapException(e);
    }
  }

  @Override public final JsonObject getObject(String key) throws JsonWrapException {
    try {
      return new JsonObjectWrapper(object.getJSONObject(key));
    } catch (JSONException e) {
      throw new JsonWrapException(e);
    }
  }

  @Override public final JsonArray getArray(String key) throws JsonWrapException {
    try {
      return new JsonArrayWrapper(object.getJSONArray(key));
    } catch (JSONException e) {
      throw new JsonWrapException(e);
    }
  }

  @Override public final JsonObject optObject(String key) {
    // Null from optJSONObject, for a missing key or a non-object value, passes through as null
    // rather than as an empty wrapper.
    final JSONObject obj; if( (obj=object.optJSONObject(key)) != null ) return new JsonObjectWrapper(obj);
    return null;
  }

  @Override public final JsonArray optArray(String key) {
    final JSONArray arr; if( (arr=object.optJSONArray(key)) != null ) return new JsonArrayWrapper(arr);
    return null;
  }
}
