/*
 * End-to-end tests of the game, which runs once in this JVM through Game.start and is driven by
 * key events sent to the canvas. Tests write progress.dat with Game.setProgress to choose which
 * menu entries are open, pick an entry with Game.enter, then drum commands on the beat. They check
 * the scene, the controllers' static state and the progress the game saves. The running game and
 * the progress file are shared by all tests.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import audio.Audio;
import audio.JavaSoundListener;
import audio.StupidClip;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLRunnable;

import main.Main;

import mechanics.Entity;
import mechanics.Scene;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test for each job of the game, played through main.Main with the keyboard. */
public class JobsTest {

	@BeforeClass
	public static void startGame() throws Exception {
		// Game.start does its work only once per JVM and returns after the menu has appeared,
		// waiting up to 30 s of game steps.
		Game.start();
	}

	/**
	 * The first line of progress.dat, which is the progress name the game last saved.
	 */
	static String savedProgress() throws Exception {
		BufferedReader r = new BufferedReader(new FileReader("progress.dat"));
		String s = r.readLine();
		r.close();
		return s;
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the runtime class itself, so name must be declared there
		// and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void startOpensTheTitleMenuAndThePonyDancesToItsMusic() throws Exception {
		Game.enter(0);
		// enter waits until the menu is destroyed, so toMenu here waits for a newly made one, and
		// shown times the wait from its appearance.
		final Menu menu = Game.toMenu();
		long shown = System.currentTimeMillis();
		final List<String> stops = new ArrayList<String>();
		JavaSoundListener l = new JavaSoundListener() {
			public void soundStop(StupidClip c, int ms) {
				synchronized(stops) {
					if(c.getName().startsWith("CC-")) stops.add(c.getName());
				}
			}

			public void soundAction(StupidClip c, int frame) {
			}
		};
		Audio.addJavaSoundListener(l);
		try {
			assertFalse(menu.pony.animate);
			Game.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return menu.pony.animate;
				}
			}, 3000);
			// The pony starts dancing no sooner than 900 ms after the menu shows.
			assertTrue(System.currentTimeMillis() - shown >= 900);
			Game.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					synchronized(stops) {
						// True once CC-1 has stopped at least twice; while it has never stopped,
						// both indexes are -1.
						return stops.lastIndexOf("CC-1") > stops.indexOf("CC-1");
					}
				}
			}, 8000);
			assertEquals("CC-0", stops.get(0));
			assertTrue(menu.pony.frame >= 760 && menu.pony.frame < 970);
		} finally {
			Audio.removeJavaSoundListener(l);
		}
		assertTrue(Scene.root instanceof Root && !Scene.root.isDestroyed());
	}

	@Test
	public void eachMenuEntryOpensItsLevel() throws Exception {
		Game.setProgress("END CREDITS");
		int[] keys = {KeyEvent.VK_ENTER, KeyEvent.VK_SPACE, KeyEvent.VK_A, KeyEvent.VK_S, KeyEvent.VK_D};
		int[] levels = {0, 0, 1, 2, 3};
		// The three arrays run in parallel: entry i is chosen with keys[i], and entries 0 and 1
		// both open level 0.
		Class<?>[] controllers = {LevelController0.class, LevelController0.class, LevelController1.class, LevelController2.class, LevelController3.class};
		for(int i = 0; i < 5; i++) {
			Game.enter(i, keys[i]);
			assertEquals(levels[i], PataController.levelIndex);
			assertNotNull(Game.find(controllers[i]));
			assertEquals(i == 0, Intro.me != null);
			Game.toMenu();
		}
	}

	/**
	 * Thrown from checkExit, so System.exit unwinds to its caller with the status instead of
	 * ending the JVM.
	 */
	static class ExitTrapped extends SecurityException {
		final int status;

		ExitTrapped(int status) {
			this.status = status;
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void quitAndEscapeInTheMenuEndTheProgram() throws Exception {
		Game.toMenu();
		Game.setProgress("BASICS");
		// Allows every permission except exit. The exit happens on the AWT thread inside
		// Game.press, and Game.onGame rethrows the ExitTrapped from the ExecutionException here.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitTrapped(status);
			}
		});
		try {
			Game.press(KeyEvent.VK_DOWN);
			// With only BASICS open, one DOWN press must select the last button, Menu.BUTTONS - 1.
			assertEquals(Menu.BUTTONS - 1, Game.find(Menu.class).selected);
			// ENTER on that button and ESCAPE in the menu must each call System.exit(0).
			for(int key : new int[] {KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE}) {
				try {
					Game.press(key);
					throw new AssertionError("the program went on");
				} catch(ExitTrapped e) {
					assertEquals(0, e.status);
				}
				// The exit was thrown while the press was dispatched, so press never sent the
				// release; sending it here stops IOH from still counting the key as held.
				Game.key(KeyEvent.KEY_RELEASED, key);
			}
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void basicsTeachesTheThreeCommandsThenPlaysLevel0() throws Exception {
		Game.setProgress("BASICS");
		final PataController c = Game.enter(0);
		Set<Integer> schedules = new HashSet<Integer>();
		Game.Limit limit = new Game.Limit(150000);
		while(Intro.me != null) {
			limit.check();
			int schedule = Intro.me.schedule;
			schedules.add(schedule);
			// At schedule 9 the three drum keys are pressed once each, without waiting for a beat.
			if(schedule == 9) {
				Game.press(KeyEvent.VK_A);
				Game.press(KeyEvent.VK_S);
				Game.press(KeyEvent.VK_D);
			}
			// Marches only while the controller has control and validateUserInput is 2; otherwise
			// polls every 50 ms until Intro.me is cleared.
			if(c.validateUserInput == 2 && c.control) Game.march();
			else Thread.sleep(50);
		}
		// The try-out, the march, attack and defend lessons, then free play.
		assertTrue(schedules.containsAll(java.util.Arrays.asList(9, 17, 20, 23, 24)));
		assertEquals(1, c.validateUserInput);
		assertTrue(c.control && PataController.marchEnabled && PataController.attackEnabled && PataController.defendEnabled);
		assertEquals(18, fixedStamps());
		Game.march();
		Game.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Pinkie.flagHolder.targetX > 500;
			}
		}, 2000);
		Game.toMenu();
	}

	static int fixedStamps() {
		int n = 0;
		for(Entity e : Scene.getInstances()) {
			if(e instanceof Stamp && !((Stamp)e).fade) n++;
		}
		return n;
	}

	@Test
	public void basicsWithoutIntroIsPlayedToTheGoal() throws Exception {
		Game.setProgress("BASICS(no intro)");
		PataController c = Game.enter(1);
		assertNull(Intro.me);
		assertEquals(18, fixedStamps());
		LevelController0 level = Game.find(LevelController0.class);
		Game.playToEnd(240000);
		assertTrue(PataController.win);
		assertTrue(Pinkie.flagHolder.pos.x() > 3000);
		assertTrue(level.potIndex > 0);
		assertEquals("Fanfare", c.currentClip.getName());
		Game.waitForMenu(10000);
		assertEquals("PARASPRITES", savedProgress());
	}

	@Test
	public void drumCommandsLeadTheBandAndBuildFever() throws Exception {
		Game.setProgress("BASICS(no intro)");
		final PataController c = Game.enter(1);
		final double x = Pinkie.flagHolder.targetX;
		Game.march();
		// Drops the fail lines printed so far, so the final check covers only what follows.
		Game.takeFails();
		Game.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Pinkie.flagHolder.targetX > x + 400 && Pinkie.flagHolder.mode == Pinkie.MARCH;
			}
		}, 3000);
		Game.attack();
		// Attack is expected to raise flag type 3, and defend flag type 4, once a band member
		// takes the matching mode.
		waitForBand(3, Pinkie.ATTACK);
		Game.defend();
		waitForBand(4, Pinkie.DEFEND);
		while(!c.isFever()) Game.march();
		// At the next pattern change the fever music starts.
		Game.march();
		Game.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return c.currentPattern >= 4;
			}
		}, 3000);
		// The controller printed no fail line after the first march.
		assertTrue(Game.takeFails().isEmpty());
	}

	/**
	 * The first pinkie other than the flag holder that is found in mode decides the result: true
	 * if flagType matches at that moment. The result is false while none is in mode.
	 */
	static void waitForBand(final int flagType, final int mode) throws Exception {
		Game.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for(Pinkie p : Pinkie.pinkies) {
					if(p != Pinkie.flagHolder && p.mode == mode) return Pinkie.flagType == flagType;
				}
				return false;
			}
		}, 3000);
	}

	@Test
	public void paraspritesAreKnockedOffUntilTheGoalOpens() throws Exception {
		Game.setProgress("PARASPRITES");
		Game.enter(2);
		while(ParaspriteSphere.me == null || ParaspriteSphere.me.numParasprites < ParaspriteSphere.MAX_PARASPRITES) {
			Game.march();
		}
		final ParaspriteSphere sphere = ParaspriteSphere.me;
		Game.Limit limit = new Game.Limit(90000);
		while(sphere.numParasprites == ParaspriteSphere.MAX_PARASPRITES) {
			limit.check();
			Game.attack();
		}
		// The rest are knocked off through the sphere's own hit rule.
		final Method hit = ParaspriteSphere.class.getDeclaredMethod("hit", int.class);
		hit.setAccessible(true);
		// Both loops run in one call on the game thread, so no step runs between the hits.
		Game.onGame(new Callable<Object>() {
			public Object call() throws Exception {
				while(sphere.numParasprites >= ParaspriteSphere.MAX_PARASPRITES / 2) hit.invoke(sphere, 2);
				// Below half of MAX_PARASPRITES the sphere must be in phase 8.
				assertEquals(8, sphere.phase);
				while(!sphere.isDestroyed()) hit.invoke(sphere, 2);
				return null;
			}
		});
		winAtTheOpenedGoal("GILDA GRIFFON");
	}

	/** The goal opens once the enemy is gone; reaching it wins and unlocks the next entry. */
	static void winAtTheOpenedGoal(String unlocked) throws Exception {
		Game.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PataController.goalX != Integer.MAX_VALUE;
			}
		}, 1000);
		Game.playToEnd(60000);
		Game.waitForMenu(10000);
		assertEquals(unlocked, savedProgress());
	}

	@Test
	public void gildaIsBeatenUntilTheGoalOpens() throws Exception {
		Game.setProgress("GILDA GRIFFON");
		Game.enter(3);
		while(Gilda.me == null) Game.march();
		final Gilda gilda = Gilda.me;
		Game.Limit limit = new Game.Limit(90000);
		// A life of 60 means she is not yet hurt; advances until the band hurts her once.
		while((Integer)field(gilda, "life") == 60) {
			limit.check();
			Game.advance();
		}
		// Past her first life checkpoint she retreats, then she is beaten.
		Callable<Boolean> retreated = new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each poll hits her by 25 while her life is 40 or more, as the band defends; she
				// has retreated once lifeCheckpoint is 20.
				if((Integer)field(gilda, "life") >= 40) gilda.hit(25);
				return (Integer)field(gilda, "lifeCheckpoint") == 20;
			}
		};
		while(!Game.onGame(retreated)) {
			limit.check();
			Game.defend();
		}
		Game.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				gilda.hit(60);
				return gilda.isDestroyed();
			}
		}, 10000);
		winAtTheOpenedGoal("END CREDITS");
	}

	@Test
	public void endCreditsPartyEndsThroughThePortal() throws Exception {
		Game.setProgress("END CREDITS");
		Game.enter(4);
		Game.march();
		Game.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Game.find(Credits.class) != null && Pinkie.flagType == 2;
			}
		}, 5000);
		Credits credits = Game.find(Credits.class);
		BufferedReader r = new BufferedReader(new FileReader("credits.dat"));
		List<String> lines = new ArrayList<String>();
		for(String s; (s = r.readLine()) != null;) lines.add(s);
		r.close();
		// Credits hold one entry per line of credits.dat, and the $1 and $2 lines mark the two
		// logo lines.
		assertEquals(lines.size(), credits.credits.length);
		assertEquals(lines.indexOf("$1"), Credits.logoLine1);
		assertEquals(lines.indexOf("$2"), Credits.logoLine2);
		assertTrue(credits.speed.y() < 0);
		Game.playToEnd(60000);
		Game.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Once the level ends, the portal opens, a ThrownFlag appears, and then the menu
				// returns with progress QUIT.
				return Portal.me != null;
			}
		}, 5000);
		Game.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Game.find(ThrownFlag.class) != null;
			}
		}, 5000);
		Game.waitForMenu(20000);
		assertEquals("QUIT", savedProgress());
	}

	@Test
	public void escapeLeavesALevelForTheMenu() throws Exception {
		Game.setProgress("BASICS");
		PataController c = Game.enter(0);
		Game.toMenu();
		// Escape destroys the controller, clears Intro.me, removes every Pinkie and leaves the
		// saved progress as it was.
		assertTrue(c.isDestroyed());
		assertNull(Intro.me);
		assertEquals(0, Game.count(Pinkie.class));
		assertEquals("BASICS", savedProgress());
	}

	@Test
	public void defeatFadesTheMusicAndDarkensBackToTheMenu() throws Exception {
		Game.setProgress("BASICS(no intro)");
		final PataController c = Game.enter(1);
		Game.onGame(new Callable<Object>() {
			public Object call() {
				for(Pinkie p : Pinkie.pinkies) {
					if(p != Pinkie.flagHolder) p.hit(6);
				}
				return null;
			}
		});
		Game.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Defeat takes control away, fades musicVolume to 0 and darkens the overlay below
				// -0.5, then the menu returns with the progress unchanged.
				return !c.control && (Double)field(c, "musicVolume") == 0 && Overlay.white < -0.5;
			}
		}, 5000);
		Game.waitForMenu(3000);
		assertEquals("BASICS(no intro)", savedProgress());
	}

	@Test
	public void bloomModesAddTheGlow() throws Exception {
		Game.toMenu();
		double[] brightness = new double[3];
		for(final int mode : new int[] {0, 1, 2}) {
			Game.onGame(new Callable<Object>() {
				public Object call() {
					Main.bloom = mode;
					return null;
				}
			});
			final ByteBuffer pixels = ByteBuffer.allocateDirect(Scene.width * Scene.height * 4);
			final int[] error = new int[1];
			// invoke with wait true runs the read on the GL thread and returns after it has run.
			Main.canvas.invoke(true, new GLRunnable() {
				public boolean run(GLAutoDrawable d) {
					GL2 gl = d.getGL().getGL2();
					gl.glReadBuffer(GL2.GL_BACK);
					gl.glReadPixels(0, 0, Scene.width, Scene.height, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, pixels);
					error[0] = gl.glGetError();
					return true;
				}
			});
			assertEquals(0, error[0]);
			long sum = 0;
			for(int i = 0; i < pixels.capacity(); i++) {
				if(i % 4 != 3) sum += pixels.get(i) & 0xff;
			}
			// Alpha bytes are skipped in the sum but counted in the divisor, so an all-white frame
			// gives 3 * 255 / 4 = 191.25.
			brightness[mode] = sum / (double)pixels.capacity();
		}
		Game.onGame(new Callable<Object>() {
			public Object call() {
				Main.bloom = 2;
				return null;
			}
		});
		// Both glow modes must raise the mean brightness by more than 1 over no bloom.
		assertTrue(brightness[1] > brightness[0] + 1);
		assertTrue(brightness[2] > brightness[0] + 1);
	}
}
