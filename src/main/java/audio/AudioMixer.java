package audio;

import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * The audio thread: mixes every playing clip in 10 ms chunks into one Java Sound line. A chunk is
 * cut at each clip event, so listeners fire on the exact frame and clips they start follow on.
 */
public class AudioMixer extends Thread {
	static final int RATE = 44100;
	private static final int CHUNK = RATE / 100;
	/** The playing clips, guarded by Audio.lock. */
	final ArrayList<StupidClip> clips = new ArrayList<StupidClip>();
	private SourceDataLine line;
	private int delay;

	AudioMixer() {
		super("Audio mixer");
		setDaemon(true);
		setPriority(MAX_PRIORITY);
		AudioFormat format = new AudioFormat(RATE, 16, 2, true, false);
		try {
			line = AudioSystem.getSourceDataLine(format);
			line.open(format, CHUNK * 4 * 8);
			delay = line.getBufferSize() / 4 * 1000 / RATE;
		} catch (Exception e) {
			System.err.println("No sound output: " + e);
			line = null;
		}
	}

	/** The output latency in ms, the length of the line's buffer. */
	public int getAverageDelay() {
		return delay;
	}

	public void run() {
		if (line == null) return;
		line.start();
		float[] mix = new float[CHUNK * 2];
		byte[] out = new byte[CHUNK * 4];
		ArrayList<StupidClip> acted = new ArrayList<StupidClip>(), ended = new ArrayList<StupidClip>();
		ArrayList<JavaSoundListener> actors = new ArrayList<JavaSoundListener>();
		ArrayList<Integer> positions = new ArrayList<Integer>(), millis = new ArrayList<Integer>();
		while (true) {
			Arrays.fill(mix, 0);
			for (int done = 0; done < CHUNK;) {
				int n = CHUNK - done;
				synchronized (Audio.lock) {
					for (StupidClip c : clips) n = c.framesToEvent(n);
					for (StupidClip c : clips) {
						c.mix(mix, done, n);
						int p = c.getListenerPosition();
						JavaSoundListener l = c.takeListener();
						if (l != null) {
							acted.add(c);
							actors.add(l);
							positions.add(p);
						}
						if (c.ended()) {
							ended.add(c);
							millis.add(c.getMillis());
						}
					}
					for (StupidClip c : ended) {
						c.playing = false;
						clips.remove(c);
					}
				}
				done += n;
				// Listeners run without the lock, so they may play, stop and re-arm clips.
				try {
					for (int i = 0; i < acted.size(); i++) actors.get(i).soundAction(acted.get(i), positions.get(i));
					for (int i = 0; i < ended.size(); i++) Audio.fireStop(ended.get(i), millis.get(i));
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				acted.clear();
				actors.clear();
				positions.clear();
				ended.clear();
				millis.clear();
			}
			for (int i = 0; i < CHUNK * 2; i++) {
				int v = Math.max(-32768, Math.min(32767, (int) mix[i]));
				out[2 * i] = (byte) v;
				out[2 * i + 1] = (byte) (v >> 8);
			}
			line.write(out, 0, out.length);
		}
	}
}
