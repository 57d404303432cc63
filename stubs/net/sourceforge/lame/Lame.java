package net.sourceforge.lame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the JNI wrapper around the LAME MP3 library that lived in the missing native
 * library jonglanativesoundcandy; no registry serves it. It hands the work on to jump3r
 * (de.sciss:jump3r, a pure-Java port of LAME). Encoders and decoders are kept per caller id,
 * as the callers (FileEncoderCandy, Mp3FileIn) expect. The sound engine encodes on its pool and
 * flushes on the main thread, so an encoder encodes or flushes one call at a time.
 */
public final class Lame {

	private Lame() {
	}

	/** One LAME instance with its own module graph: jump3r keeps coding state in the modules. */
	private static final class Coder {
		final de.sciss.jump3r.mp3.Lame lame = new de.sciss.jump3r.mp3.Lame();
		final MPGLib mpg = new MPGLib();
		LameGlobalFlags flags;
		boolean paramsReady = false;
		boolean flushed = false;
		boolean endOfInput = false;
		MPGLib.mpstr_tag hip;
		final MP3Data data = new MP3Data();
		short[] pendingLeft;
		short[] pendingRight;
		int pending = 0;

		Coder() {
			GainAnalysis ga = new GainAnalysis();
			BitStream bs = new BitStream();
			Presets p = new Presets();
			QuantizePVT qupvt = new QuantizePVT();
			Quantize qu = new Quantize();
			VBRTag vbr = new VBRTag();
			Version ver = new Version();
			ID3Tag id3 = new ID3Tag();
			Reservoir rv = new Reservoir();
			Takehiro tak = new Takehiro();
			Interface intf = new Interface();
			Common common = new Common();
			lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
			bs.setModules(ga, mpg, ver, vbr);
			id3.setModules(bs, ver);
			p.setModules(lame);
			qu.setModules(bs, rv, qupvt, tak);
			qupvt.setModules(tak, rv, lame.enc.psy);
			rv.setModules(bs);
			tak.setModules(qupvt);
			vbr.setModules(lame, bs, ver);
			mpg.setModules(intf, common);
			intf.setModules(vbr, common);
		}

		/** LAME takes its settings before lame_init_params, so that runs on the first use. */
		LameGlobalFlags ready() {
			if (!paramsReady) {
				paramsReady = true;
				lame.lame_init_params(flags);
			}
			return flags;
		}
	}

	private static final Map<Integer, Coder> encoders = new ConcurrentHashMap<Integer, Coder>();
	private static final Map<Integer, Coder> decoders = new ConcurrentHashMap<Integer, Coder>();

	private static Coder coder(Map<Integer, Coder> coders, int id) {
		final Coder coder = coders.get(id);
		if (coder == null) {
			throw new IllegalStateException("no MP3 coder for id " + id);
		}
		return coder;
	}

	public static void initializeEncoder(int sampleRate, int nChannels, int id) {
		final Coder coder = new Coder();
		coder.flags = coder.lame.lame_init();
		coder.flags.in_samplerate = sampleRate;
		coder.flags.num_channels = nChannels;
		// A stream is written front to back, so no tag frame is left to fill in afterwards.
		coder.flags.bWriteVbrTag = false;
		coder.flags.write_id3tag_automatic = false;
		encoders.put(id, coder);
	}

	/**
	 * LAME's algorithm quality: 0 best and slowest, 9 worst and fastest.
	 */
	public static void setEncoderPreset(int quality, int id) {
		coder(encoders, id).flags.quality = quality;
	}

	/**
	 * Encodes n samples per channel (right is ignored for mono) and returns the number of MP3
	 * bytes written into out, or a negative LAME error code.
	 */
	public static int encode(short[] left, short[] right, int n, byte[] out, int size, int id) {
		final Coder coder = coder(encoders, id);
		final int[] l = new int[n];
		final int[] r = new int[n];
		for (int i = 0; i < n; i++) {
			l[i] = left[i] << 16;
			r[i] = right[i] << 16;
		}
		synchronized (coder) {
			return coder.lame.lame_encode_buffer_int(coder.ready(), l, r, n, out, 0, size);
		}
	}

	/**
	 * Writes the encoder's last frames into out and returns their byte count; 0 once flushed.
	 */
	public static int flushEncoder(byte[] out, int size, int id) {
		final Coder coder = coder(encoders, id);
		if (coder.flushed) {
			return 0;
		}
		coder.flushed = true;
		synchronized (coder) {
			return coder.lame.lame_encode_flush(coder.ready(), out, 0, size);
		}
	}

	public static void closeEncoder(int id) {
		final Coder coder = encoders.remove(id);
		if (coder != null && coder.paramsReady) {
			coder.lame.lame_close(coder.flags);
		}
	}

	public static void initializeDecoder(int id) {
		final Coder coder = new Coder();
		coder.hip = coder.mpg.hip_decode_init();
		decoders.put(id, coder);
	}

	/**
	 * Reads the stream up to its first frame header, so that the sample rate and channel count
	 * are known. Samples decoded on the way are kept for the first frame read.
	 */
	public static void a(DataInputStream input, int id) throws IOException {
		final Coder coder = coder(decoders, id);
		final byte[] buf = new byte[1024];
		coder.pendingLeft = new short[1152];
		coder.pendingRight = new short[1152];
		while (!coder.data.header_parsed) {
			final int len = input.read(buf);
			if (len < 0) {
				throw new IOException("no MP3 frame header in the stream");
			}
			final int ret = coder.mpg.hip_decode1_headers(coder.hip, buf, len, coder.pendingLeft,
					coder.pendingRight, coder.data);
			if (ret < 0) {
				throw new IOException("MP3 decoding failed");
			}
			coder.pending = ret;
		}
	}

	/**
	 * Decodes the next frame into left and right and returns its samples per channel (right is
	 * left untouched for mono); 0 at the end of the stream.
	 */
	public static int a(DataInputStream input, short[] left, short[] right, int id) throws IOException {
		final Coder coder = coder(decoders, id);
		if (coder.pending > 0) {
			final int n = coder.pending;
			coder.pending = 0;
			System.arraycopy(coder.pendingLeft, 0, left, 0, n);
			System.arraycopy(coder.pendingRight, 0, right, 0, n);
			return n;
		}
		final byte[] buf = new byte[1024];
		// The first pass takes a frame already in the decoder's buffer.
		int len = 0;
		while (true) {
			final int ret = coder.mpg.hip_decode1_headers(coder.hip, buf, len, left, right, coder.data);
			if (ret > 0) {
				return ret;
			}
			if (coder.endOfInput) {
				return 0;
			}
			if (ret < 0) {
				throw new IOException("MP3 decoding failed");
			}
			len = input.read(buf);
			if (len < 0) {
				// One more pass takes what the decoder still holds.
				len = 0;
				coder.endOfInput = true;
			}
		}
	}

	public static int getDecoderSampleRate(int id) {
		return coder(decoders, id).data.samplerate;
	}

	public static int getDecoderChannels(int id) {
		return coder(decoders, id).data.stereo;
	}

	public static void closeDecoder(int id) {
		final Coder coder = decoders.remove(id);
		if (coder != null) {
			coder.mpg.hip_decode_exit(coder.hip);
		}
	}
}
