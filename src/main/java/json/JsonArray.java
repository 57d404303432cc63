package json;

/**
 * Index-based JSON array access. Get methods throw JsonWrapException, opt methods return null.
 */
public interface JsonArray {
  public int size();


  public JsonObject getObject(int i) throws JsonWrapException;

  /**
   * returns null if does not exist or wrong type
   */
  public JsonObject optObject(int i);

  public double getDouble(int i) throws JsonWrapException;
}
