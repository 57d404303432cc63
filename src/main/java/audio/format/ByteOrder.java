/*
 * Byte order choices, each tagged with an integer code (LITTLE 0, BIG 1).
 */
package audio.format;

public enum ByteOrder {

  LITTLE(0),
  BIG(1),

  ;

  public final int code;

  ByteOrder(int code) {
    this.code = code;
  }

}
