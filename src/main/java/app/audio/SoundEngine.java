/*
 * Holds the filter registry and builds filter graphs from JSON descriptions. initialize must run
 * first: it picks the PCM and MP3 scratch files and creates the registry. loadFilter fills in
 * engine defaults and file paths, builds one configured candy per entry of the "candies" array,
 * arranges them into stages and registers the group under the filter's name. removeFilter tears a
 * group down again. loadedFilters keeps these two in step, so each name is built at most once
 * until it is removed.
 */
package app.audio;

import json.JsonArray;
import json.JsonObject;
import json.JsonObjectWrapper;
import json.JsonWrapException;
import json.LevelComputer;

import callback.CandyListener;
import callback.ErrorListener;
import callback.PauseListener;
import callback.StartProgressListener;

import audio.format.AudioEncoding;
import audio.format.ByteOrder;

import jalnetec.CurryEntry;
import jalnetec.CurryGroup;
import jalnetec.CurryRegistry;

import tree.TreeWalker;

import trace.Trace;

import com.solrivia.app.App;
import com.solrivia.jonglasoundcandy.candies.AudioCandy;
import com.solrivia.jonglasoundcandy.factory.AndroidCandies;
import com.solrivia.jonglasoundcandy.factory.TokenHolder;
import com.solrivia.jonglasoundcandy.factory.fill.FillParameterFactory;
import com.solrivia.jonglasoundcandy.factory.fill.FillParameters;
import com.solrivia.jonglasoundcandy.factory.fill.Property;
import com.solrivia.jonglasoundcandy.factory.nibble.BufferContainer;
import com.solrivia.jonglasoundcandy.factory.nibble.BufferContainerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes sound from json.
 * 
 */
public abstract class SoundEngine implements StartProgressListener, PauseListener,
		ErrorListener {

	/**
	 * Registry that all playback goes through, created in initialize.
	 */
	protected CurryRegistry<? extends Number> inst;
	/**
	 * Both files are set by initialize and are null before it runs; loadFilter calls
	 * getCanonicalPath on them, so it must not be called earlier.
	 */
	public File mp3File;
	public File pcmFile;
	/**
	 * Names of filters that loadFilter has registered; a name is added only after the registry
	 * holds its group, and removeFilter drops it.
	 */
	protected final List<String> loadedFilters = new ArrayList<String>();

	/**
	 * Unregisters the named group first, then releases each entry's container, candy buffer and
	 * buffer, and flags entry and group as destroyed; the name leaves loadedFilters even when the
	 * registry had no such group.
	 */
	public final void removeFilter(final String s) {
		CurryGroup group = inst.get(s);
		if (group != null) {
			inst.remove(s);
			new StringBuilder("CURRY SIZE on destroy ").append(group.size());
			Trace.mark();
			for (CurryEntry entry : (List<CurryEntry>) group.getStages()) {
				entry.container.destroy();
				entry.candy.clearBuffer();
				entry.buffer.release();
				entry.destroyed = true;
			}
			Trace.mark();
			group.destroyed = true;
		}
		loadedFilters.remove(s);
	}

	/**
	 * Dispatch sound from Json form.
	 * 
	 * @throws JsonWrapException
	 * @throws LevelComputer.CycleException
	 * @throws Property.IncorrectPropertyException
	 * @throws BufferContainerFactory.SolriviaSoundNibblerException
	 * @throws JSONException 
	 * @throws IOException
	 */
	public final void loadFilter(final JSONObject json) throws JsonWrapException, LevelComputer.CycleException,
			Property.IncorrectPropertyException, BufferContainerFactory.SolriviaSoundNibblerException,
			IOException, JSONException {
		// A name already loaded returns at once, so the filter's settings are not applied to the
		// existing group.
		if (!loadedFilters.contains(json.getString("name"))) {
			JsonObject node = new JsonObjectWrapper(json);
			// The four engine-wide defaults are passed with null var and null klass, while the
			// file settings below name a var and a klass.
			TreeWalker.assignRecursive(node, null, null, "sampleRate", Integer.valueOf(22050));
			TreeWalker.assignRecursive(node, null, null, "updatePeriodicity", Double.valueOf(0.1d));
			TreeWalker.assignRecursive(node, null, null, "maxDuration", Float.valueOf(60.0f));
			TreeWalker.assignRecursive(node, null, null, "bufferSize",
					Integer.valueOf(2048));
			// The var "audioFileOutMP3" writes mp3File through an AudioFileOut at quality 5.
			TreeWalker.assignRecursive(node, "audioFileOutMP3", "AudioFileOut", "fileName",
					mp3File.getCanonicalPath());
			TreeWalker.assignRecursive(node, "audioFileOutMP3", "AudioFileOut", "audioFormat",
					AudioEncoding.MP3.code);
			TreeWalker.assignRecursive(node, "audioFileOutMP3", "AudioFileOut", "quality",
					Integer.valueOf(5));
			// "sound_in" and "before_out" appear in both loops, so each gets an AudioFileOut and
			// an AudioFileIn that point at the same pcmFile, read as mono, big-endian PCM.
			String[] varNames = { "sound_in", "audioFileOutPCM", "before_out" };
			for (int j2 = 0; j2 < 3; j2++) {
				String varName = varNames[j2];
				TreeWalker.assignRecursive(node, varName, "AudioFileOut",
						"fileName", pcmFile.getCanonicalPath());
				TreeWalker.assignRecursive(node, varName, "AudioFileOut",
						"audioFormat", AudioEncoding.PCM.code);
			}
			String[] varNames2 = { "sound_in", "before_out" };
			for (int j2 = 0; j2 < 2; j2++) {
				String varName = varNames2[j2];
				TreeWalker.assignRecursive(node, varName, "AudioFileIn", "fileName",
						pcmFile.getCanonicalPath());
				TreeWalker.assignRecursive(node, varName, "AudioFileIn", "nChannels",
						Integer.valueOf(1));
				TreeWalker.assignRecursive(node, varName, "AudioFileIn", "audioFormat",
						AudioEncoding.PCM.code);
				TreeWalker.assignRecursive(node, varName, "AudioFileIn", "endianness",
						ByteOrder.BIG.code);
			}
			TreeWalker.assignRecursive(node, null, "MicrophoneIn", "nChannels",
					Integer.valueOf(1));

			CurryRegistry<? extends Number> registry = this.inst;
			final String filterName = node.getString("name");
			JsonArray candies = node.getArray("candies");
			CurryGroup group = new CurryGroup<>(registry.callback);
			TokenHolder<? extends Number> tokenHolder = registry.tokenHolder;
			StartProgressListener listener = registry.listener;
			Trace.mark();
			Map nodesByVar = new HashMap<>();
			// Indexes each candy node by its "var" so the layer loop can find a node from the var
			// names in the layers.
			for (int n = 0; n < candies.size(); n++) {
				JsonObject candyNode = candies.getObject(n);
				nodesByVar.put(candyNode.getString("var"), candyNode);
			}
			// candies grouped into layers by their dependencies
			List<HashSet<String>> layers = LevelComputer.computeLevels(candies);
			// Grows as entries are built, so a candy's buffer container is made from every entry
			// built before it: the earlier layers and the vars of the current layer that the loop
			// has already visited.
			Map<String, CurryEntry> entriesByVar = new HashMap<>();
			// Set only after every layer has been added; if it is still false in the finally
			// block, an exception left the group part-built and its entries are released.
			boolean built = false;
			try {
			for (Set layer : layers) {
				HashSet layerEntries = new HashSet<>();
				for (String var : (Set<String>) layer) {
					JsonObject candyNode = (JsonObject) nodesByVar.get(var);
					int bufferSize = candyNode.getInt("bufferSize");
					String klass = candyNode.getString("klass");
					JsonObject fill = candyNode.getObject("fill");
					JsonObject nibble = candyNode.getObject("nibble");
					// Copies the nibble object into a plain String map, reading each value as a
					// string; this map and entriesByVar are what makeBufferContainer receives.
					Iterator<String> keys = nibble.keys();
					HashMap<String, String> nibbleMap = new HashMap<>();
					while (keys.hasNext()) {
						String key = keys.next();
						String value = nibble.getString(key);
						new StringBuilder("putting ").append(key).append(" as ").append(value);
						Trace.mark();
						nibbleMap.put(key, value);
					}
					new StringBuilder("attempting to dispatch kls=").append(klass).append(" var=").append(var)
							.append(" with fill json ").append(fill.toString()).append(" and nibble ")
							.append(nibble.toString());
					Trace.mark();
					// The candy class is chosen by its "klass" string, and a candy that is a
					// CandyListener reports to the registry's listener.
					AudioCandy<? extends Number> candy = tokenHolder.makeCandy(klass);
					if (candy instanceof CandyListener) {
						((CandyListener) candy).setListener(listener);
					}
					// Fill parameters are destroyed even when configure throws. Any exception
					// aborts the whole load: nothing is registered and the name is not recorded.
					FillParameters parameters = null;
					try {
						parameters = new FillParameterFactory<>().makeFillParameters(fill);
						candy.configure(parameters);
					} finally {
						if (parameters != null) {
							parameters.destroy();
						}
					}
					BufferContainer container = new BufferContainerFactory<>().makeBufferContainer(entriesByVar, nibbleMap);
					CurryEntry entry = new CurryEntry<>(bufferSize, candy, klass, container);
					new StringBuilder("successfully currying var ").append(var).append("of name ").append(klass)
							.append(" with buffer size ").append(bufferSize);
					Trace.mark();
					layerEntries.add(entry);
					entriesByVar.put(var, entry);
				}
				// Each layer becomes one stage of the group, added in the order computeLevels
				// returned.
				group.addStage(layerEntries);
			}
			built = true;
			} finally {
				if (!built) {
					for (CurryEntry entry : entriesByVar.values()) {
						entry.container.destroy();
						entry.candy.clearBuffer();
						entry.buffer.release();
						entry.destroyed = true;
					}
				}
			}
			group.getStages();
			Trace.mark();
			// Registration comes last, so a failure earlier leaves neither the registry nor
			// loadedFilters changed.
			registry.put(filterName, group);
			loadedFilters.add(node.getString("name"));
		}
	}

	/**
	 * Stops processing and waits for the registry's worker to finish its pass.
	 */
	public final void stop() {
		inst.stop();
	}

	/**
	 * @return whether a filter is staged in the registry, processing or done and not yet flushed
	 */
	public final boolean isPlaying() {
		return inst.current != null;
	}

	/**
	 * Prepares the temporary audio files and creates the registry.
	 */
	protected final void initialize() {
		// getExternalFilesDir returns null when external storage is unavailable; the files then go
		// to internal storage.
		final File cacheDir = App.context.getExternalFilesDir(null);
		final File dir = cacheDir == null ? App.context.getFilesDir()
				: cacheDir;
		pcmFile = new File(dir, "vocaltest.pcm");
		mp3File = new File(dir, "candytmp.mp3");
		// Deletes files left by an earlier run, so the next session starts from empty files; a
		// missing file is ignored.
		pcmFile.delete();
		mp3File.delete();
		// The registry is created once.
		if (inst == null) {
			AndroidCandies candies = new AndroidCandies<Number>();
			// The engine itself is passed for all three listener arguments, since it implements
			// StartProgressListener, PauseListener and ErrorListener.
			inst = new CurryRegistry(candies, this, this,
					this);
		}
	}

}
