package io;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keyboard input, fed by the canvas's key events on the AWT thread, which also steps the game.
 */
public class IOH extends KeyAdapter {

	private static ArrayList<KeyListener> listeners = new ArrayList<KeyListener>();
	private static HashSet<Integer> pressed = new HashSet<Integer>();

	public static void addKeyListener(KeyListener l) {
		listeners.add(l);
	}

	public static void removeKeyListener(KeyListener l) {
		listeners.remove(l);
	}

	/** True while the key is held down. */
	public static boolean checkKeyPressed(int keyCode) {
		return pressed.contains(keyCode);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		pressed.add(e.getKeyCode());
		for(KeyListener l : new ArrayList<KeyListener>(listeners)) {
			l.keyPressed(e);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		pressed.remove(e.getKeyCode());
	}
}
