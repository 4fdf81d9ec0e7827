package game;

import static org.junit.Assert.assertEquals;

import audio.Audio;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

/** The rhythm rules: how drumming is judged and which music pattern comes next. */
public class PataControllerTest {

	PataController c;

	@Before
	public void startLevel0() throws Exception {
		Game.start();
		Game.setProgress("BASICS(no intro)");
		c = Game.enter(1);
	}

	/** Waits for the start of an input half and lets the player drum it, then reads the fails. */
	String judge(Callable<Object> drumming) throws Exception {
		while(Game.nextBeat() != 0) {
		}
		Game.takeFails();
		drumming.call();
		while(Game.nextBeat() != 0) {
		}
		return Game.takeFails().toString();
	}

	Callable<Object> keysOnBeats(final int... keys) {
		return new Callable<Object>() {
			public Object call() throws Exception {
				for(int i = 0; i < keys.length; i++) {
					if(i > 0) Game.nextBeat();
					if(keys[i] != 0) Game.press(keys[i]);
				}
				return null;
			}
		};
	}

	@Test
	public void failTypes() throws Exception {
		final int S = KeyEvent.VK_S, A = KeyEvent.VK_A, D = KeyEvent.VK_D;
		assertEquals("[fail 1]", judge(new Callable<Object>() {
			public Object call() throws Exception {
				// Half way between two beats is past the 240 ms lenience.
				Game.pressAfterBeat(S, 250);
				return null;
			}
		}));
		assertEquals("[fail 3]", judge(new Callable<Object>() {
			public Object call() throws Exception {
				// Twice on the same beat.
				Game.press(S, S);
				return null;
			}
		}));
		assertEquals("[fail 0]", judge(keysOnBeats(S, 0, S)));
		assertEquals("[fail 6]", judge(keysOnBeats(0, S)));
		assertEquals("[fail 5]", judge(keysOnBeats(A, S, D, A)));
		assertEquals("[fail 4]", judge(keysOnBeats()));
		// Drumming while the band answers.
		assertEquals("[fail 2]", judge(keysOnBeats(S, S, S, A, S)));
		assertEquals(0, c.numValidMeasures);
	}

	@Test
	public void failAfterAStreakRestartsTheFirstPatternOnTheNextBar() throws Exception {
		// The level has just started on beat 0 of Freidus-0.
		Game.press(KeyEvent.VK_S);
		for(int key : new int[] {KeyEvent.VK_S, KeyEvent.VK_S, KeyEvent.VK_A}) {
			Game.nextBeat();
			Game.press(key);
		}
		// Before beat 4, as soon as the command has counted and the band is about to answer.
		Game.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				if(c.numValidMeasures == 0) return false;
				Game.dispatch(KeyEvent.KEY_PRESSED, KeyEvent.VK_S);
				Game.dispatch(KeyEvent.KEY_RELEASED, KeyEvent.VK_S);
				return true;
			}
		}, 400);
		assertEquals(0, c.numValidMeasures);
		Game.nextBeat();
		// The band is confused on the next step.
		Game.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for(Pinkie p : Pinkie.pinkies) {
					if(p != Pinkie.flagHolder && p.alarm[4] <= 0 && p.alarm[6] <= 0) return false;
				}
				return true;
			}
		}, 100);
		Game.onGame(new Callable<Object>() {
			public Object call() {
				assertEquals(4, c.currentBeat);
				assertEquals(0, c.currentPattern);
				assertEquals("Freidus-0", c.currentClip.getName());
				return null;
			}
		});
	}

	@Test
	public void patternScheduleAtEachClipEnd() throws Exception {
		// {numValidMeasures, pattern that ended, next pattern} per music, a row for each branch.
		int[][] freidus = {{0, 0, 1}, {5, 1, 2}, {5, 2, 3}, {5, 3, 3}, {10, 2, 4}, {18, 4, 5}, {26, 5, 6}, {30, 6, 7}};
		int[][] mcFest = {{10, 3, 4}, {18, 4, 6}, {22, 6, 7}, {26, 7, 5}};
		int[][] parasprite = {{18, 5, 6}};
		int[][] tar = {{0, 0, 0}, {5, 0, 1}};
		check("Freidus", freidus);
		check("McFest", mcFest);
		check("Parasprite", parasprite);
		check("Tar", tar);
	}

	void check(final String music, final int[][] table) throws Exception {
		Game.onGame(new Callable<Object>() {
			public Object call() {
				PataController.setMusicName(music);
				for(int[] row : table) {
					c.failing = false;
					c.numValidMeasures = row[0];
					c.currentPattern = row[1];
					c.soundStop(Audio.get(music + "-" + row[1]), 0);
					assertEquals(music + " " + Arrays.toString(row), row[2], c.currentPattern);
					assertEquals(music + "-" + row[2], c.currentClip.getName());
				}
				return null;
			}
		});
	}
}
