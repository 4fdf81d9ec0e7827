package audio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds every loaded clip by its bare file name. The sound effects in res/sounds load at start;
 * music folders load with loadDir.
 */
public class Audio {
	/** Guards all clip playback state and the mixer's clip list. */
	static final Object lock = new Object();
	static final AudioMixer mixer = new AudioMixer();
	private static final HashMap<String, StupidClip> clips = new HashMap<String, StupidClip>();
	private static final ArrayList<JavaSoundListener> listeners = new ArrayList<JavaSoundListener>();

	static {
		mixer.start();
		loadDir("res/sounds");
	}

	public static StupidClip get(String name) {
		synchronized (clips) {
			return clips.get(name);
		}
	}

	public static AudioMixer getLine() {
		return mixer;
	}

	/** Decodes every .ogg file in dir; the clip name is the file name without ".ogg". */
	public static void loadDir(String dir) {
		for (File f : new File(dir).listFiles()) {
			String name = f.getName();
			if (!name.endsWith(".ogg")) continue;
			name = name.substring(0, name.length() - 4);
			try {
				StupidClip c = new StupidClip(name, f);
				synchronized (clips) {
					clips.put(name, c);
				}
			} catch (IOException e) {
				System.err.println("Can't load " + f + ": " + e);
			}
		}
	}

	/** Drops the clips of dir, silencing any still playing without a stop event. */
	public static void unloadDir(String dir) {
		for (File f : new File(dir).listFiles()) {
			String name = f.getName();
			if (!name.endsWith(".ogg")) continue;
			StupidClip c;
			synchronized (clips) {
				c = clips.remove(name.substring(0, name.length() - 4));
			}
			if (c != null) {
				synchronized (lock) {
					c.playing = false;
					mixer.clips.remove(c);
				}
			}
		}
	}

	public static void addJavaSoundListener(JavaSoundListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public static void removeJavaSoundListener(JavaSoundListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	/** Tells every listener that c stopped, on the calling thread and without holding a lock. */
	static void fireStop(StupidClip c, int milliseconds) {
		ArrayList<JavaSoundListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<JavaSoundListener>(listeners);
		}
		for (JavaSoundListener l : copy) l.soundStop(c, milliseconds);
	}
}
