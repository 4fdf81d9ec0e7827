/*
 * Tests that the up and down keys skip menu entries locked by the saved progress and wrap around
 * the ends. It also tests that progress set through Menu.setProgress only rises and is written to
 * progress.dat as an entry's name. Before each test the menu is shown with entry 0 selected.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

/** Menu locks and the progress file. */
public class MenuTest {

	Menu menu;

	@Before
	public void toMenu() throws Exception {
		menu = Game.toMenu();
		while(menu.selected != 0) Game.press(KeyEvent.VK_UP);
	}

	/**
	 * Presses the key once per expected index and checks the selection after each press.
	 */
	void walk(int key, int... selected) throws Exception {
		for(int s : selected) {
			Game.press(key);
			assertEquals(s, menu.selected);
		}
	}

	@Test
	public void lockedEntriesAreSkipped() throws Exception {
		Game.setProgress("PARASPRITES");
		// With PARASPRITES progress, entries 0 to 2 and the last entry are reachable. Down
		// therefore jumps from 2 to BUTTONS - 1 and then wraps to 0.
		walk(KeyEvent.VK_DOWN, 1, 2, Menu.BUTTONS - 1, 0);
		walk(KeyEvent.VK_UP, Menu.BUTTONS - 1, 2, 1);
		Game.setProgress("BASICS");
		// With BASICS, only entry 0 and the last entry are reachable, so each key goes straight
		// between them.
		walk(KeyEvent.VK_DOWN, Menu.BUTTONS - 1);
		walk(KeyEvent.VK_UP, 0);
	}

	/**
	 * Only the first line of progress.dat holds the saved name.
	 */
	static String saved() throws Exception {
		BufferedReader r = new BufferedReader(new FileReader("progress.dat"));
		String s = r.readLine();
		r.close();
		return s;
	}

	@Test
	public void progressOnlyRisesAndIsSavedByName() throws Exception {
		Game.setProgress("BASICS");
		Game.onGame(new Callable<Object>() {
			public Object call() throws Exception {
				Menu.setProgress(3);
				assertEquals("GILDA GRIFFON", saved());
				// A lower value neither lowers the progress nor rewrites the file.
				Menu.setProgress(2);
				assertEquals("GILDA GRIFFON", saved());
				return null;
			}
		});
		// Going up from 0 wraps to the last entry and then stops at 3, which is now unlocked.
		walk(KeyEvent.VK_UP, Menu.BUTTONS - 1, 3);
		// A line that names no entry leaves the progress as it was.
		Game.setProgress("LEVEL 9");
		walk(KeyEvent.VK_DOWN, Menu.BUTTONS - 1, 0);
		// So does an empty file.
		Game.setProgress("");
		walk(KeyEvent.VK_UP, Menu.BUTTONS - 1, 3);
	}
}
