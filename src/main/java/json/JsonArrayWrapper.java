/*
 * Adapts an org.json JSONArray to the JsonArray interface by delegating each call to it. Strict
 * getters rethrow JSONException as the checked JsonWrapException, keeping it as the cause.
 * optObject returns null for an absent or non-object element, and objects are handed out in new
 * JsonObjectWrapper instances.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonArrayWrapper implements JsonArray {
  final JSONArray array;

  public JsonArrayWrapper(JSONArray array) {
    this.array = array;
  }

  @Override public final int size() {
    return array.length();
  }

  @Override public final JsonObject getObject(int i) throws JsonWrapException {
    try {
      return new JsonObjectWrapper(array.getJSONObject(i));
    } catch (JSONException e) {
      throw new JsonWrapException(e);
    }
  }


  @Override public final JsonObject optObject(int i) {
    final JSONObject obj;
    if( null != (obj = array.optJSONObject(i)) ) return new JsonObjectWrapper(obj);
    return null;
  }

  @Override public final double getDouble(int i) throws JsonWrapException {
    try {
      return array.getDouble(i);
    } catch (JSONException e) {
      throw new JsonWrapException(e);
    }
  }

}
