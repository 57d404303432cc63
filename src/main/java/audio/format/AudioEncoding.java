/*
 * Audio encodings with fixed integer codes; fromCode maps 0 to PCM and 1 to MP3, and throws
 * RuntimeException for any other code.
 */
package audio.format;

public enum AudioEncoding {

  PCM(0),
  MP3(1),
  ;

  public final int code;

  AudioEncoding(int code) {
    this.code = code;
  }

  public static AudioEncoding fromCode(int code) {
    if (code == PCM.code) {
      return PCM;
    } else if (code == MP3.code) {
      return MP3;
    } else {
      throw new RuntimeException("Invalid audio encoding type.");
    }
  }

}
