package org.apache.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.audio.SoundEngine;
import app.player.AudioPlayer;
import jalnetec.CurryRegistry;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The candies of the sound engine's native library, run as the app runs a pack's curry: a clip
 * from the recorder's file through the candies into a file, in the player's engine.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {

  private static final int RATE = 22050;

  @Test
  public void theEffectsChangeTheVoiceAsTheirParametersSay() throws Exception {
    // a low-pass at 500 Hz keeps a low voice and takes out a high one
    String lowPass = "{'var':'fx','klass':'FixedBiquad','fill':{'filterType':0,'freq':500.0,'width':0.707,'gain':0.0},"
        + "'nibble':{'input':'sound_in'}}";
    assertEquals(rms(tone(100, 0.5f)), rms(run(tone(100, 0.5f), lowPass)), 0.02);
    assertTrue(rms(run(tone(5000, 0.5f), lowPass)) < 0.01);

    // the phase vocoder pitches 12 semitones up: an octave, as long as before
    float[] octave = run(tone(440, 0.5f), "{'var':'up','klass':'Singleton','fill':{'startAfterNSamples':0,'value':12.0},"
        + "'nibble':{}}", "{'var':'fx','klass':'PhaseVocoder','fill':{'N':1024,'framesPerSec':86,'filttype':0,"
        + "'tfactor':1.0,'windowType':1},'nibble':{'input':'sound_in','pitchSemitones':'up'}}");
    assertEquals(RATE, octave.length, 2048);
    assertEquals(880, frequency(octave), 15);

    // the reverb rings on after the voice ends
    float[] reverb = run(tone(440, 0.5f), "{'var':'fx','klass':'Reverb','fill':{'nChannels':1,'reverberance':80.0,"
        + "'hfDamping':50.0,'roomScale':100.0,'stereoDepth':0.0,'preDelayMS':0.0,'wetGainDB':0.0},'nibble':{'input':'sound_in'}}");
    assertTrue(reverb.length > RATE + RATE / 2);
    assertTrue(rms(java.util.Arrays.copyOfRange(reverb, RATE + 2205, RATE + 4410)) > 0.005);

    // the compander takes a loud voice down and leaves a quiet one
    String compander = "{'var':'fx','klass':'Compander','fill':{'attack':0.01,'release':0.2,"
        + "'transferFunction':'-80,-80,-20,-20,0,-10','additionalGain':0.0,'initialGain':-90.0,'delay':0.0},'nibble':{'input':'sound_in'}}";
    assertTrue(rms(run(tone(440, 0.9f), compander)) < 0.5 * rms(tone(440, 0.9f)));
    assertEquals(rms(tone(440, 0.01f)), rms(run(tone(440, 0.01f), compander)), 0.001);
  }

  @Test
  public void theSourcesAndRoutersMakeAndMixStreams() throws Exception {
    float[] voice = tone(300, 0.5f);
    // a ring modulator: the voice times a free-running 440 Hz sine
    float[] ring = run(voice, "{'var':'carrier','klass':'SinOsc','fill':{'initialPhase':0.0,'nRepeats':0},'nibble':{}}",
        "{'var':'fx','klass':'Smasher','fill':{'smashop':1},'nibble':{'input1':'sound_in','input2':'carrier'}}");
    for (int i = 100; i < RATE; i += 997) {
      assertEquals(voice[i] * Math.sin(2 * Math.PI * 440 * i / RATE), ring[i], 1e-4);
    }

    // merged into two channels, split back to the second: the envelope-shaped copy (the engine
    // feeds a candy from the level before its own, so both inputs of the merger are on one level)
    float[] shaped = run(voice, "{'var':'env','klass':'Envelope','fill':{'initialPhase':0.0,'nRepeats':1,"
        + "'points':[0.0,0.0,1.0,1.0]},'nibble':{}}",
        "{'var':'faded','klass':'Smasher','fill':{'smashop':1},'nibble':{'input1':'sound_in','input2':'env'}}",
        "{'var':'plain','klass':'Clip','fill':{},'nibble':{'input':'sound_in'}}",
        "{'var':'both','klass':'Merger','fill':{},'nibble':{'input1':'plain','input2':'faded'}}",
        "{'var':'fx','klass':'Splitter','fill':{'chanOffset':1},'nibble':{'input':'both'}}");
    for (int i = 100; i < RATE; i += 997) {
      assertEquals(voice[i] * i / RATE, shaped[i], 1e-3);
    }
  }

  /** Runs the clip through the candies (the last one's var is "fx") in the player's engine. */
  private static float[] run(float[] clip, String... candies) throws Exception {
    AudioPlayer player = AudioPlayer.getInstance();
    ByteBuffer in = ByteBuffer.allocate(clip.length * 4);
    for (float sample : clip) {
      in.putFloat(sample);
    }
    Files.write(player.pcmFile.toPath(), in.array());
    File out = File.createTempFile("candy", ".pcm");
    JSONArray curry = new JSONArray().put(new JSONObject("{'var':'sound_in','klass':'AudioFileIn','fill':{"
        + "'fileName':'','nChannels':1,'audioFormat':0,'endianness':0},'nibble':{}}"));
    for (String candy : candies) {
      curry.put(new JSONObject(candy));
    }
    curry.put(new JSONObject("{'var':'result','klass':'AudioFileOut','fill':{'audioFormat':0,'quality':5},"
        + "'nibble':{'input':'fx'}}"));
    curry.getJSONObject(curry.length() - 1).getJSONObject("fill").put("fileName", out.getPath());
    // the engine writes its rate and block size over these
    for (int i = 0; i < curry.length(); i++) {
      curry.getJSONObject(i).put("bufferSize", 0).getJSONObject("fill").put("sampleRate", 0);
    }
    player.loadFilter(new JSONObject().put("name", "test__play").put("candies", curry));
    CurryRegistry<?> registry = CommunityJobsTest.field(SoundEngine.class, player, "inst");
    try {
      registry.stop();
      registry.stage("test__play");
      registry.start2();
      for (int i = 0; i < 400 && !registry.isDone(); i++) {
        Thread.sleep(25);
      }
      assertTrue(registry.isDone());
      registry.unstage();
    } finally {
      player.removeFilter("test__play");
    }
    return SoundJobsTest.pcm(out);
  }

  /** A second of a sine. */
  private static float[] tone(double hertz, float level) {
    float[] clip = new float[RATE];
    for (int i = 0; i < clip.length; i++) {
      clip[i] = (float) (level * Math.sin(2 * Math.PI * hertz * i / RATE));
    }
    return clip;
  }

  private static double rms(float[] clip) {
    double sum = 0;
    for (float sample : clip) {
      sum += sample * sample;
    }
    return Math.sqrt(sum / clip.length);
  }

  /** The frequency of a tone by its rising zero crossings, over its first second. */
  private static double frequency(float[] clip) {
    int crossings = 0;
    for (int i = 1; i < Math.min(clip.length, RATE); i++) {
      if (clip[i - 1] < 0 && clip[i] >= 0) {
        crossings++;
      }
    }
    return crossings * (double) RATE / Math.min(clip.length, RATE);
  }
}
