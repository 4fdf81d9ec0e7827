package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Ogg Vorbis clips: decoding, and the events the beat clock runs on. */
public class StupidClipTest {

	static final File TONE = new File("src/test/resources/tone500.ogg");

	@Test
	public void decodesTheSamplesTheFileHolds() throws Exception {
		StupidClip c = new StupidClip("tone500", TONE);
		assertEquals(8000, c.getFrameRate());
		assertEquals(2000, c.getFrameLength());
		// At the output rate's frequency factor every output frame is one decoded frame.
		c.setFrequency(AudioMixer.RATE / 8000.0);
		float[] mix = new float[2 * 2000];
		c.mix(mix, 0, 2000);
		int crossings = 0;
		float peak = 0;
		for(int i = 1; i < 2000; i++) {
			if((mix[2 * i - 2] < 0) != (mix[2 * i] < 0)) crossings++;
			peak = Math.max(peak, Math.abs(mix[2 * i]));
			assertEquals(mix[2 * i], mix[2 * i + 1], 0);
		}
		// A 500 Hz sine at half of full scale for a quarter second.
		assertEquals(250, crossings, 4);
		assertEquals(16384, peak, 1500);
	}

	class Recorder implements JavaSoundListener {
		List<String> events = new ArrayList<String>();
		List<Thread> threads = new ArrayList<Thread>();

		public synchronized void soundStop(StupidClip c, int milliseconds) {
			if(c.getName().equals("tone500")) {
				events.add("stop");
				threads.add(Thread.currentThread());
			}
		}

		public synchronized void soundAction(StupidClip c, int framePosition) {
			events.add("action " + framePosition);
			threads.add(Thread.currentThread());
		}

		synchronized String events() {
			return events.toString();
		}
	}

	@Test
	public void positionAndStopEventsReachTheListeners() throws Exception {
		StupidClip c = new StupidClip("tone500", TONE);
		Recorder r = new Recorder();
		Audio.addJavaSoundListener(r);
		try {
			c.setPositionListener(r, 1000);
			long start = System.nanoTime();
			c.play();
			while(!r.events().equals("[action 1000, stop]")) {
				assertTrue(System.nanoTime() - start < 2000000000L);
				Thread.sleep(5);
			}
			// The quarter second plays in real time, and the events come from the audio thread.
			assertTrue(System.nanoTime() - start >= 240000000L);
			assertNotSame(Thread.currentThread(), r.threads.get(0));
			r.events.clear();
			c.setLooping(true);
			c.play();
			Thread.sleep(600);
			assertEquals("[]", r.events());
			// stop() tells the listeners before it returns, and only once.
			c.stop();
			assertEquals("[stop]", r.events());
			c.stop();
			assertEquals("[stop]", r.events());
			assertFalse(c.playing);
		} finally {
			Audio.removeJavaSoundListener(r);
		}
	}
}
