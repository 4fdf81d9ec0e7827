package io;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keyboard input, fed by the canvas's key events.
 */
public class IOH extends KeyAdapter {

	private static ArrayList<KeyListener> listeners = new ArrayList<KeyListener>();
	private static HashSet<Integer> pressed = new HashSet<Integer>();

	public static void addKeyListener(KeyListener l) {
		listeners.add(l);
	}

	/** True once for each press of the key since the last check. */
	public static synchronized boolean checkKeyPressed(int keyCode) {
		return pressed.remove(keyCode);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		synchronized(IOH.class) {
			pressed.add(e.getKeyCode());
		}
		for(KeyListener l : new ArrayList<KeyListener>(listeners)) {
			l.keyPressed(e);
		}
	}
}
