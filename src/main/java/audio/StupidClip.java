package audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import audio.jcraft.jogg.Packet;
import audio.jcraft.jogg.Page;
import audio.jcraft.jogg.StreamState;
import audio.jcraft.jogg.SyncState;
import audio.jcraft.jorbis.Block;
import audio.jcraft.jorbis.Comment;
import audio.jcraft.jorbis.DspState;
import audio.jcraft.jorbis.Info;

/**
 * The decoded PCM of one Ogg Vorbis file, played by the AudioMixer. One instance per name, so
 * play() restarts it. All playback state is guarded by Audio.lock.
 */
public class StupidClip {
	private String name;
	private short[] data; // interleaved 16-bit samples
	private int channels, frameRate, frameLength;

	boolean playing;
	private double pos;
	private boolean looping;
	private double gain = 1, pan, frequency = 1;
	private JavaSoundListener listener;
	private int listenerPosition;

	StupidClip(String name, File file) throws IOException {
		this.name = name;
		InputStream in = new FileInputStream(file);
		try {
			decode(in);
		} finally {
			in.close();
		}
	}

	private void decode(InputStream in) throws IOException {
		SyncState oy = new SyncState();
		StreamState os = new StreamState();
		Page og = new Page();
		Packet op = new Packet();
		Info vi = new Info();
		Comment vc = new Comment();
		DspState vd = new DspState();
		Block vb = new Block(vd);
		oy.init();
		vi.init();
		vc.init();
		float[][][] pcm = new float[1][][];
		int[] index = null;
		data = new short[65536];
		int headers = 0, frames = 0;
		long granule = -1;
		boolean eos = false;
		while (!eos) {
			int r = oy.pageout(og);
			if (r == 0) {
				int i = oy.buffer(8192);
				int n = in.read(oy.data, i, 8192);
				if (n <= 0) break;
				oy.wrote(n);
				continue;
			}
			if (r < 0) continue;
			if (headers == 0) os.init(og.serialno());
			os.pagein(og);
			eos = og.eos() != 0;
			if (og.granulepos() > 0) granule = og.granulepos();
			while ((r = os.packetout(op)) != 0) {
				if (r < 0) continue;
				if (headers < 3) {
					if (vi.synthesis_headerin(vc, op) < 0) throw new IOException("Not Vorbis: " + name);
					if (++headers == 3) {
						channels = vi.channels;
						frameRate = vi.rate;
						index = new int[channels];
						vd.synthesis_init(vi);
						vb.init(vd);
					}
					continue;
				}
				if (vb.synthesis(op) == 0) vd.synthesis_blockin(vb);
				int n;
				while ((n = vd.synthesis_pcmout(pcm, index)) > 0) {
					if ((frames + n) * channels > data.length) {
						short[] d = new short[Math.max(data.length * 2, (frames + n) * channels)];
						System.arraycopy(data, 0, d, 0, frames * channels);
						data = d;
					}
					for (int c = 0; c < channels; c++) {
						float[] s = pcm[0][c];
						for (int j = 0; j < n; j++) {
							int v = (int) (s[index[c] + j] * 32767);
							data[(frames + j) * channels + c] = (short) Math.max(-32768, Math.min(32767, v));
						}
					}
					frames += n;
					vd.synthesis_read(n);
				}
			}
		}
		if (headers < 3) throw new IOException("Not Vorbis: " + name);
		// The last granule position is the stream's true length.
		if (granule > 0 && granule < frames) frames = (int) granule;
		frameLength = frames;
	}

	/** Plays from the start, also when already playing. */
	public void play() {
		synchronized (Audio.lock) {
			pos = 0;
			if (!playing) {
				playing = true;
				Audio.mixer.clips.add(this);
			}
		}
	}

	/** Stops playback and tells every listener before returning. */
	public void stop() {
		int ms;
		synchronized (Audio.lock) {
			if (!playing) return;
			playing = false;
			Audio.mixer.clips.remove(this);
			ms = getMillis();
		}
		Audio.fireStop(this, ms);
	}

	public void setLooping(boolean looping) {
		synchronized (Audio.lock) {
			this.looping = looping;
		}
	}

	/** Linear gain, 0..1. */
	public void setGain(double gain) {
		synchronized (Audio.lock) {
			this.gain = gain;
		}
	}

	/** -1 is fully left, 1 fully right. */
	public void setPan(double pan) {
		synchronized (Audio.lock) {
			this.pan = pan;
		}
	}

	/** Playback rate factor; 1 is normal, 0 holds the position. */
	public void setFrequency(double frequency) {
		synchronized (Audio.lock) {
			this.frequency = frequency;
		}
	}

	/** l.soundAction(this, framePosition) fires once when playback passes framePosition. */
	public void setPositionListener(JavaSoundListener l, int framePosition) {
		synchronized (Audio.lock) {
			listener = l;
			listenerPosition = framePosition;
		}
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getFrameLength() {
		return frameLength;
	}

	public String getName() {
		return name;
	}

	// The members below are called by the AudioMixer while it holds Audio.lock.

	private double step() {
		return frequency * frameRate / AudioMixer.RATE;
	}

	/** Output frames until the next event (listener position or end), at most max. */
	int framesToEvent(int max) {
		double step = step();
		if (step <= 0) return max;
		if (listener != null) max = (int) Math.min(max, Math.ceil((listenerPosition - pos) / step));
		if (!looping) max = (int) Math.min(max, Math.ceil((frameLength - pos) / step));
		return Math.max(max, 1);
	}

	/** Adds n frames to the stereo buffer mix from frame off. */
	void mix(float[] mix, int off, int n) {
		double step = step();
		float l = (float) (gain * Math.min(1, 1 - pan)), r = (float) (gain * Math.min(1, 1 + pan));
		int last = channels - 1;
		for (int i = off; i < off + n; i++) {
			if (pos >= frameLength) {
				if (!looping) break;
				pos %= frameLength;
			}
			int f = (int) pos;
			float t = (float) (pos - f);
			int a = f * channels, b = f + 1 < frameLength ? a + channels : a;
			mix[2 * i] += l * (data[a] + t * (data[b] - data[a]));
			mix[2 * i + 1] += r * (data[a + last] + t * (data[b + last] - data[a + last]));
			pos += step;
		}
	}

	/** Returns and clears the listener if playback has passed its position. */
	JavaSoundListener takeListener() {
		JavaSoundListener l = listener;
		if (l == null || pos < listenerPosition) return null;
		listener = null;
		return l;
	}

	int getListenerPosition() {
		return listenerPosition;
	}

	/** True once a clip that does not loop has played to its end. */
	boolean ended() {
		return !looping && pos >= frameLength;
	}

	int getMillis() {
		return (int) (pos * 1000 / frameRate);
	}
}
