package org.apache.android.xmpp;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's speaker takes 16-bit samples as Android's does: Robolectric's track counts and
 * hands on only byte writes, so a short write goes the same way (its play head and data listeners
 * follow it).
 */
@Implements(AudioTrack.class)
public class SpeakerSamples extends ShadowAudioTrack {

  @Implementation
  protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
    ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
    bytes.asShortBuffer().put(data, offset, size);
    int written = native_write_byte(bytes.array(), 0, size * 2, format, blocking);
    return written < 0 ? written : written / 2;
  }
}
