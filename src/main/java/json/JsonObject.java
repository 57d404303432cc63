package json;

import java.util.Iterator;

/**
 * Key-based JSON object access. Get methods throw JsonWrapException on failure, opt methods return
 * null.
 */
public interface JsonObject {
  double getDouble(String name) throws JsonWrapException;
  Iterator<String> keys();
  void put(String key, Object value) throws JsonWrapException;
  public String getString(String attribute) throws JsonWrapException;
  public int getInt(String key) throws JsonWrapException;
  public boolean has(String key);
  public JsonObject getObject(String key) throws JsonWrapException;
  public JsonArray getArray(String key) throws JsonWrapException;

  /**
   * returns null if does not exist or wrong type
   */
  public JsonObject optObject(String key);

  /**
   * returns null if does not exist or wrong type
   */
  public JsonArray optArray(String key);
}
