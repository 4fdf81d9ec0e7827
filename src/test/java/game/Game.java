package game;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;

import main.Main;

import mechanics.Entity;
import mechanics.Scene;

/**
 * Runs the game in this JVM the way main.Main starts it (bloom 2, so that every bloom mode can be
 * switched to), and plays it with keys sent to Main.canvas. Game state is read and changed on the
 * AWT thread, which steps the game.
 */
public class Game {

	private static boolean started;
	/** The "fail n" lines the controller prints. */
	static final List<String> fails = new ArrayList<String>();
	/** Game steps since the menu first showed: Main steps the game once in each display. */
	static volatile long steps;

	public static synchronized void start() throws Exception {
		if(!started) {
			started = true;
			new File("progress.dat").delete();
			final PrintStream out = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				StringBuilder line = new StringBuilder();

				@Override
				public void write(int b) {
					out.write(b);
					if(b != '\n') {
						line.append((char)b);
						return;
					}
					if(line.toString().startsWith("fail ")) {
						synchronized(fails) {
							fails.add(line.toString().trim());
						}
					}
					line.setLength(0);
				}
			}, true));
			Thread t = new Thread() {
				@Override
				public void run() {
					Main.main(new String[] {"2"});
				}
			};
			t.setDaemon(true);
			t.start();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					new File("progress.dat").delete();
				}
			});
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return find(Menu.class) != null;
				}
			}, 30000);
			Main.canvas.addGLEventListener(new GLEventListener() {
				public void display(GLAutoDrawable d) {
					steps++;
				}

				public void init(GLAutoDrawable d) {
				}

				public void reshape(GLAutoDrawable d, int x, int y, int w, int h) {
				}

				public void dispose(GLAutoDrawable d) {
				}
			});
		}
	}

	/**
	 * A time limit of ms at full speed, counted in game steps at Main.FPS, so that it allows for
	 * a slow frame rate; on the clock it runs out only at 10 steps a second.
	 */
	static class Limit {
		final long endStep, end;

		Limit(long ms) {
			endStep = steps + ms * Main.FPS / 1000;
			end = System.currentTimeMillis() + ms * Main.FPS / 10;
		}

		void check() {
			if(steps > endStep || System.currentTimeMillis() > end) throw new AssertionError("timed out");
		}
	}

	/** Writes the progress file and makes the menu read it, as it does at start. */
	public static void setProgress(String name) throws Exception {
		FileWriter w = new FileWriter("progress.dat");
		w.write(name);
		w.close();
		onGame(new Callable<Object>() {
			public Object call() {
				Menu.readProgress();
				return null;
			}
		});
	}

	public static <T> T onGame(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		EventQueue.invokeAndWait(task);
		try {
			return task.get();
		} catch(ExecutionException e) {
			if(e.getCause() instanceof Exception) throw (Exception)e.getCause();
			throw (Error)e.getCause();
		}
	}

	public static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
		Limit limit = new Limit(ms);
		while(!onGame(condition)) {
			limit.check();
			Thread.sleep(5);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T find(Class<T> type) {
		for(Entity e : Scene.getInstances()) {
			if(type.isInstance(e)) return (T)e;
		}
		return null;
	}

	public static int count(Class<?> type) {
		int n = 0;
		for(Entity e : Scene.getInstances()) {
			if(type.isInstance(e)) n++;
		}
		return n;
	}

	/** Presses and releases the keys in turn, in one go on the game thread. */
	public static void press(final int... keys) throws Exception {
		onGame(new Callable<Object>() {
			public Object call() {
				for(int key : keys) {
					dispatch(KeyEvent.KEY_PRESSED, key);
					dispatch(KeyEvent.KEY_RELEASED, key);
				}
				return null;
			}
		});
	}

	/** Sends one key event to the canvas's listeners. */
	public static void key(final int id, final int key) throws Exception {
		onGame(new Callable<Object>() {
			public Object call() {
				dispatch(id, key);
				return null;
			}
		});
	}

	static void dispatch(int id, int key) {
		KeyEvent e = new KeyEvent(Main.canvas, id, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED);
		for(KeyListener l : Main.canvas.getKeyListeners()) {
			if(id == KeyEvent.KEY_PRESSED) l.keyPressed(e);
			else l.keyReleased(e);
		}
	}

	/**
	 * Presses key exactly ms after a beat: the last one, or a later one where that time is too
	 * near for a slow frame to leave it in time.
	 */
	public static void pressAfterBeat(final int key, final long ms) throws Exception {
		final PataController c = PataController.me;
		long t = c.previousBeatTime + ms;
		while(t < System.nanoTime() / 1000000 + 300) t += c.beatTime;
		final long time = t;
		onGame(new Callable<Object>() {
			public Object call() {
				while(System.nanoTime() / 1000000 < time) {
				}
				dispatch(KeyEvent.KEY_PRESSED, key);
				dispatch(KeyEvent.KEY_RELEASED, key);
				return null;
			}
		});
	}

	/** Leaves any level with ESCAPE and waits for the menu. */
	public static Menu toMenu() throws Exception {
		start();
		if(find(Menu.class) == null) {
			key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return find(Menu.class) != null;
				}
			}, 10000);
			key(KeyEvent.KEY_RELEASED, KeyEvent.VK_ESCAPE);
		}
		return find(Menu.class);
	}

	public static PataController enter(int index) throws Exception {
		return enter(index, KeyEvent.VK_ENTER);
	}

	/** Picks menu entry index (counted from BASICS) with key and waits for the level to start. */
	public static PataController enter(int index, int key) throws Exception {
		final Menu menu = toMenu();
		while(menu.selected != 0) press(KeyEvent.VK_UP);
		for(int i = 0; i < index; i++) press(KeyEvent.VK_DOWN);
		press(key);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return menu.isDestroyed() && PataController.me != null && !PataController.me.isDestroyed();
			}
		}, 10000);
		return PataController.me;
	}

	/** Waits for the level to end and the menu to return. */
	public static Menu waitForMenu(long ms) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PataController.me.isDestroyed() && find(Menu.class) != null;
			}
		}, ms);
		return find(Menu.class);
	}

	/**
	 * Waits for the next beat; returns its index in the eight-beat cycle (0-3 input), or -1 once
	 * the level is won or over.
	 */
	public static int nextBeat() throws Exception {
		// Polled off the game thread, so that the key follows the beat closely.
		int beat = PataController.me.currentBeat;
		Limit limit = new Limit(3000);
		while(PataController.me.currentBeat == beat && !over()) {
			limit.check();
			Thread.sleep(1);
		}
		return onGame(new Callable<Integer>() {
			public Integer call() {
				PataController c = PataController.me;
				return over() ? -1 : ((c.currentBeat % 8) - (c.userInputOdd ? 4 : 0) + 8) % 8;
			}
		});
	}

	static boolean over() {
		return PataController.win || PataController.me.isDestroyed() || !PataController.me.control;
	}

	/** Drums the four keys of a command on input beats 0 to 3. */
	public static void command(int... keys) throws Exception {
		int beat;
		while((beat = nextBeat()) != 0) {
			if(beat < 0) return;
		}
		press(keys[0]);
		for(int i = 1; i < 4; i++) {
			if(nextBeat() < 0) return;
			press(keys[i]);
		}
	}

	public static void march() throws Exception {
		command(KeyEvent.VK_S, KeyEvent.VK_S, KeyEvent.VK_S, KeyEvent.VK_A);
	}

	public static void attack() throws Exception {
		command(KeyEvent.VK_A, KeyEvent.VK_A, KeyEvent.VK_S, KeyEvent.VK_A);
	}

	public static void defend() throws Exception {
		command(KeyEvent.VK_D, KeyEvent.VK_D, KeyEvent.VK_S, KeyEvent.VK_A);
	}

	/** Marches, attacking whatever enemy stands close ahead, until the level ends. */
	public static void playToEnd(long ms) throws Exception {
		Limit limit = new Limit(ms);
		while(!over()) {
			limit.check();
			advance();
		}
	}

	/** Attacks when an enemy stands close ahead, else marches towards it. */
	public static void advance() throws Exception {
		boolean near = onGame(new Callable<Boolean>() {
			public Boolean call() {
				for(Enemy e : PataController.getEnemyList()) {
					if(e.getPosition().x() - Pinkie.flagHolder.pos.x() < 250) return true;
				}
				return false;
			}
		});
		if(near) attack();
		else march();
	}

	public static List<String> takeFails() {
		synchronized(fails) {
			List<String> r = new ArrayList<String>(fails);
			fails.clear();
			return r;
		}
	}
}
