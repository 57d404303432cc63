/*
 * Checked exception that carries another exception as its cause.
 */
package json;

public final class JsonWrapException extends Exception {

  public JsonWrapException(Exception ex) {
    super(ex);
  }

}
