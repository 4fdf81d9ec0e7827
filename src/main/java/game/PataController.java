/*
 * Runs the rhythm loop of a level: the music clip's position callbacks call beat() once per beat,
 * A/S/D presses are checked against the nearest beat in keyPressed, and step() judges each
 * finished four-beat measure and acts on what beat() recorded. Beats run in an eight-beat cycle:
 * player input fills the first four, and pinkies echo it on the last four. Each clip that ends
 * triggers soundStop, which picks the next music pattern from the streak of valid measures and
 * restarts the beat chain. Winning, losing every pinkie except the flag holder, or Escape all go
 * through endLevel, which tears down every entity and opens the Menu.
 */
package game;

import audio.Audio;
import audio.JavaSoundListener;
import audio.StupidClip;

import calc.V3D;

import io.IOH;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;

import main.Main;

import mechanics.DestructionListener;
import mechanics.Entity;
import mechanics.Scene;

public class PataController extends Entity implements KeyListener, JavaSoundListener,
		DestructionListener {

	/**
	 * Set by the constructor and used by addEnemy/removeEnemy as the destruction listener, so it
	 * must be set before any Enemy is built.
	 */
	public static PataController me;
	private static ArrayList<Enemy> enemyList = new ArrayList<Enemy>();
	/**
	 * Drum clip per key code (A=0, S=1, D=2); slot 1 is filled in the constructor.
	 */
	static String[] drums = new String[] { "GoHit", null, "HeyHit" }; 
	/**
	 * pinkie1 voices echo slots 0 and 2, pinkie2 voices slots 1 and 3.
	 */
	static String[] pinkie1 = new String[] { "Go1", "Whee1", "Hey1" }; 
	static String[] pinkie2 = new String[] { "Go2", "Whee2", "Hey2" }; 
	final static int GND_Y = 208;
	private static String musicName = null;
	/**
	 * Period, in valid measures past the tenth, of the sweep sounds and Fever shouts.
	 */
	int sweepRetrig = 8;
	
	int averageDelayTime = Audio.getLine().getAverageDelay();
	long nextBeatTime;
	long previousBeatTime;
	long userInputEndTime;
	static boolean marchEnabled = true;
	static boolean attackEnabled = true;
	static boolean defendEnabled = true;
	int currentPattern;
	StupidClip currentClip;
	boolean ignoreStopEvent;
	/**
	 * Starts at -1, so the constructor's first beat() makes it 0.
	 */
	int currentBeat;
	/**
	 * When true, every beat index is shifted by 4, so an input measure can start on any four-beat
	 * boundary after a failure.
	 */
	boolean userInputOdd;
	static boolean win;
	boolean control;
	/**
	 * 0 fails every measure check, 1 is normal play, 2 also reports to Intro and shows stamps, 3
	 * skips the pattern check and makes pinkies party.
	 */
	int validateUserInput;
	/**
	 * Consecutive valid four-beat blocks, counting input and echo halves; fail() resets it, and 10
	 * or more is fever.
	 */
	int numValidMeasures;
	boolean userInputValid;
	/**
	 * One slot per beat of the input half, holding a key code 0 to 2, or -1 while empty.
	 */
	int[] userInput;
	int[] userDiffs;
	int beatTime = 500;
	/**
	 * Largest allowed gap in ms between a press and its nearest beat.
	 */
	int lenience = 240;
	boolean failing;
	/**
	 * beat() only records these; step() acts on them and resets them to -1 or false.
	 */
	private int beatOccured;
	private boolean failOccured;
	private int stampOccured;
	private double musicVolume;
	private double currentGain;
	
	private boolean dead;
	private boolean won = false;	

	public static int beatTimer;
	static boolean skipIntro = false;
	static int levelIndex = 2;

	public static int goalX = 0;
	final static int END_WIN = 0;
	final static int END_DEAD = 1;
	final static int END_QUIT = 2;
	final static int END_FINAL = 3;

	public PataController(V3D pos) {
		super(pos);
		drums[1] = "WheeHit";
		musicVolume = 1;
		stampOccured = -1;
		me = this;
		dead = false;
		marchEnabled = true;
		attackEnabled = true;
		defendEnabled = true;
		Main.canvas.addKeyListener(this);
		Audio.addJavaSoundListener(this);
		failOccured = false;
		control = true;
		validateUserInput = 1;
		beatTimer = 0;
		new View(new V3D(0, 0, 0));
		new Overlay(new V3D(0, 0, 0));
		// Pinkies and the level controller must exist before the first beat is sent to them.
		startLevel(levelIndex);

		beatOccured = -1;
		ignoreStopEvent = false;
		failing = false;

		userInput = new int[4];
		userDiffs = new int[4];
		Arrays.fill(userInput, -1);
		userInputValid = true;
		userInputEndTime = -1;
		numValidMeasures = 0;
		currentBeat = -1;
		currentPattern = 0;

		currentClip = Audio.get(getMusicName(currentPattern));
		// Callback fires one beat into the clip; for example, 500 ms at 44100 frames per second is
		// 22050 frames.
		currentClip.setPositionListener(this, beatTime * currentClip.getFrameRate() / 1000);
		currentClip.play();

		// Counts the clip start itself as beat 0.
		beat(); // begin beat cycle
	}

	private void startLevel(int index) {
		win = false;
		levelIndex = index;

		new Pinkie(new V3D(160, GND_Y - 29, 0), true);
		for (int i = 0; i < 8; i++) {
			// Eight followers spread with random jitter between x = 48 and x = 264.
			new Pinkie(new V3D(48 + (i + Math.random()) * 24, GND_Y - 29, 0), false);
		}
		if (index == 0) {
			new LevelController0(V3D.ZERO.clone());

		} else if (index == 1) {
			new LevelController1(V3D.ZERO.clone());
		} else if (index == 2) {
			new LevelController2(V3D.ZERO.clone());
		} else if (index == 3) {
			new LevelController3(V3D.ZERO.clone());
		}
	}

	private String getMusicName(int index) {
		return musicName + "-" + index;
	}

	@Override
	public void step() {
		super.step();
		if (isDestroyed()) {
			return;
		}

		// Millisecond clock, the same one beat() and keyPressed use.
		long currentTime = System.nanoTime() / 1000000;

		beatTimer++;

		if (!dead) {

			// The level is lost once every pinkie except the flag holder is destroyed, unless
			// LevelController3 exists.
			dead = true;
			for (Pinkie p : Pinkie.pinkies) {
				if (p != Pinkie.flagHolder && !p.isDestroyed()) {
					dead = false;
				}
			}
			if (LevelController3.me != null) {
				dead = false;
			}
			if (dead) {
				fail(6);
				control = false;
				// Two seconds at 60 steps per second before alarm(0) ends the level.
				alarm[0] = 2 * 60;
			}
		} else {

			if (musicVolume > 0) {
				// Fades the music over 60 steps; when it reaches 0, the flag holder is sent to
				// attack.
				musicVolume -= 1 / 60d;
				if (musicVolume <= 0) {
					musicVolume = 0;
					Pinkie.flagHolder.mode = Pinkie.ATTACK;
					Pinkie.flagHolder.headImg = 2;
					Pinkie.flagHolder.eyeImg = 0;
					Pinkie.flagHolder.targetX = Integer.MIN_VALUE;
				}

				// currentGain holds the pattern gain before fading, so the fade scales it.
				currentClip.setGain(musicVolume * currentGain);
				currentClip.setFrequency(musicVolume);
			} else {
				Pinkie.flagHolder.mode = Pinkie.ATTACK;
				Pinkie.flagHolder.targetX = Integer.MIN_VALUE;
				musicVolume = 0;

				if (Overlay.white > -1) {
					Overlay.white -= 1 / 60d;
				} else {
					Overlay.white = -1;
				}

			}
		}

		if (Pinkie.flagHolder.pos.x() > goalX && LevelController3.me == null && !win) {
			control = false;
			validateUserInput = 0;
			Pinkie.allWin();
			win = true;
			Audio.get("Cheer").play();
			// Stops the beat music without letting soundStop treat it as a pattern end; the
			// Fanfare's own end sets won.
			ignoreStopEvent = true;
			currentClip.stop();
			ignoreStopEvent = false;
			currentClip = Audio.get("Fanfare");
			currentClip.play();

		}
		// Runs half a beat before the beat after every fourth beat, so it judges the four-beat
		// block just finished.
		if (userInputEndTime != -1 && currentTime >= userInputEndTime) {

			userInputEndTime = -1;
			// currentBeat has remainder 3 mod 4 here, so this is 0 or 4 before the phase shift; 0
			// means an input half ended, 4 means an echo half ended.
			int beatIndex = (currentBeat - 3) % 8;
			if (userInputOdd)
				beatIndex -= 4;
			if (beatIndex < 0)
				beatIndex += 8;
			if (beatIndex >= 8)
				beatIndex -= 8;
			if (beatIndex == 0) {
				// check for completion
				for (int i = 0; i < 4 && userInputValid; i++) {
					// An empty slot, or mode 0, fails the measure; type 4 marks an empty first
					// slot.
					if (userInput[i] == -1 || validateUserInput == 0) {
						fail(i == 0 ? 4 : 0);
					}
				}
				if (userInputValid && validateUserInput != 3) {
					// Accepted sequences are A,A,S,A, S,S,S,A and D,D,S,A, each only while its
					// enabled flag is set.
					if (!(

					(userInput[0] == 0 && userInput[1] == 0 && userInput[2] == 1 && userInput[3] == 0 && attackEnabled)

					|| (userInput[0] == 1 && userInput[1] == 1 && userInput[2] == 1 && userInput[3] == 0 && marchEnabled)

					|| (userInput[0] == 2 && userInput[1] == 2 && userInput[2] == 1 && userInput[3] == 0 && defendEnabled)

					)) {
						fail(5);
					}
				}

				if (validateUserInput == 2 && userInputValid) {
					Intro.successfulInput();
				}
			}

			if (userInputValid) {
				numValidMeasures++;
				// After an echo half the slots are cleared for the next input.
				if (beatIndex == 4) {
					Arrays.fill(userInput, -1);
				} else if (validateUserInput == 1) {
					// next sequence
					Pinkie.allInputPattern(userInput);
				} else if (validateUserInput == 3) {
					// party pattern
					Pinkie.allParty();
				}
			} else {
				// Re-phases the cycle so the coming beat is slot 0 of a fresh input measure.
				userInputOdd = (currentBeat + 1) % 8 == 4;
				userInputValid = true;
				Arrays.fill(userInput, -1);
			}

		}

		if (failOccured) {
			Pinkie.allFail();
			failOccured = false;
		}
		if (stampOccured != -1) {

			// Slot 2 gives x = 32 + 320/3 = 138 in integer math, labelled "3" over "pata"; slot 3
			// gets "pon".
			Stamp s = new Stamp(new V3D(32 + stampOccured % 4 * 160 / 3, 16, 0), "" + (1 + stampOccured % 4));
			s.followScreen = true;
			s.alpha = .5f;
			s = new Stamp(new V3D(32 + stampOccured % 4 * 160 / 3, 48, 0), stampOccured == 3 ? "pon" : "pata");
			s.alpha = .5f;
			s.followScreen = true;
			stampOccured = -1;

		}
		if (beatOccured != -1) {
			if (beatOccured % 2 == 0) {
				// Resets on every second beat.
				beatTimer = 0;
			}
			Pinkie.allBeat(beatOccured, numValidMeasures);
			Intro.beat(beatOccured, numValidMeasures);

			beatOccured = -1;

		}
		if (won) {
			endLevel(PataController.END_WIN);
		} else {

			if (IOH.checkKeyPressed(KeyEvent.VK_ESCAPE)) {
				endLevel(PataController.END_QUIT);
			}
		}

	}

	@Override
	public void alarm(int i) {
		if (i == 0) {

			// Alarm 0 is set only when the flag holder's company is lost.
			endLevel(PataController.END_DEAD);
		}
	}

	private void fail(int type) {
		// failing is set only when a streak is broken; beat() acts on it at the next measure
		// start.
		if (numValidMeasures > 0)
			failing = true;
		numValidMeasures = 0;
		userInputValid = false;

		Intro.failInput(type);

		System.out.println("fail " + type);
	}

	@Override
	public void soundStop(StupidClip c, int milliseconds) {
		// won is set when the Fanfare clip started on winning ends.
		if (win && c == currentClip && !ignoreStopEvent) {
			won = true;
		} else if (c.getName().endsWith("-" + currentPattern) && !ignoreStopEvent) {

			// On "Tar", any pattern past 0 ending opens the portal instead of looping.
			if (musicName.equals("Tar") && currentPattern != 0) {
				System.out.println("Teh edn");
				LevelController3.portal();
			} else {

				String currentMusic = c.getName();
				if (numValidMeasures > 9) {
					// For example, with sweepRetrig 8, measures 10, 18 and 26 play a random Fever
					// shout.
					if ((numValidMeasures - 10) % sweepRetrig == 0) {
						String fever = "Fever" + ((int) (1 + Math.random() * 4));
						Audio.get(fever).setGain(0.66d);
						Audio.get(fever).play();
					}

					if (musicName.equals("Freidus")) {
						// Example: 18 valid measures gives (18-10)%48 = 8, so pattern 5 plays.
						if ((numValidMeasures - 10) % 48 == 8 || (numValidMeasures - 10) % 24 == 12) {
							currentPattern = 5;
						} else if ((numValidMeasures - 10) % 24 == 16) {
							currentPattern = 6;
						} else if ((numValidMeasures - 10) % 24 == 20) {
							currentPattern = 7;
						} else {
							currentPattern = 4;
						}
					} else if (musicName.equals("McFest")) {
						if ((numValidMeasures - 10) % 24 == 16 || (numValidMeasures - 10) % 24 == 20) {
							currentPattern = 5;
						} else if ((numValidMeasures - 10) % 24 == 8) {
							currentPattern = 6;
						} else if ((numValidMeasures - 10) % 24 == 12) {
							currentPattern = 7;
						} else {
							currentPattern = 4;
						}
					} else {

						// Cycles through patterns 4 to 7, one per four measures; 14 measures gives
						// 4 + 1 = 5.
						currentPattern = 4 + ((numValidMeasures - 10) / 4) % 4;
					}

				} else if (numValidMeasures > 1) {
					if (musicName.equals("Tar")) {
						currentPattern = 1;
					} else if (currentMusic.endsWith("-2")) {
						currentPattern = 3;
					} else if (currentMusic.endsWith("-3")) {

					} else {
						currentPattern = 2;
					}
				} else {
					// With 0 or 1 valid measures, pattern 0 is followed by 1, and other patterns
					// fall back to 0.
					if (currentMusic.endsWith("-0")
							&& !(musicName.equals("Tar"))) {
						currentPattern = 1;
					} else {
						currentPattern = 0;
					}
				}
				double g = 1;
				currentClip = Audio.get(getMusicName(currentPattern));
				currentClip.play();

				if (musicName.equals("Parasprite")) {
					if (numValidMeasures >= 10)
						g = .92;
					else
						g = .60;
				}
				if (musicName.equals("McFest")) {
					if (numValidMeasures >= 10)
						g = .92;
					else
						g = .825;

				}
				currentGain = g;
				g *= musicVolume;
				// soundAction stops rescheduling near a clip's end, so this new clip carries the
				// beat chain on.
				currentClip.setPositionListener(this, beatTime * currentClip.getFrameRate() / 1000);
				currentClip.setGain(g);
				currentClip.setFrequency(musicVolume);
				// The new clip's start counts as the next beat.
				beat();
			}
		}
	}

	public void endLevel(int type) {

		// Unlock level
		if (type == END_FINAL || type == END_WIN) {
			// Winning level N unlocks progress N + 2.
			Menu.setProgress(levelIndex + 2);
		}

		Overlay.talk(null);
		Pinkie.pinkies = new ArrayList<Pinkie>();
		Pinkie.flagHolder = null;
		ignoreStopEvent = true;
		currentClip.stop();
		ignoreStopEvent = false;
		Overlay.white = 0;
		// This controller is in the scene too, so its destroy() removes the key and sound
		// listeners.
		for (Entity e : Scene.getInstances()) {
			if (!e.isDestroyed()) {
				e.destroy();
			}
		}

		new Menu(new V3D());
	}

	@Override
	public void keyPressed(KeyEvent e) {

		// Both gaps use the same ms clock as beat(); the smaller one picks the beat the press
		// belongs to.
		int timeSincePrev = (int) (System.nanoTime() / 1000000 - previousBeatTime);
		int timeUntilNext = (int) (nextBeatTime - System.nanoTime() / 1000000);

		int beatIndex = currentBeat % 8;
		if (userInputOdd)
			beatIndex -= 4;
		int diff;
		if (timeSincePrev < timeUntilNext) {
			diff = timeSincePrev;
		} else {
			diff = timeUntilNext;
			// Closer to the next beat: with 500 ms beats, a press 400 ms in has diff 100 and
			// counts for the next slot.
			beatIndex++;
		}
		if (beatIndex < 0)
			beatIndex += 8;
		if (beatIndex >= 8)
			beatIndex -= 8;

		if (control) {
			int key = e.getKeyCode();
			int beat = -1;
			String stamp = "";
			if (key == KeyEvent.VK_A) {
				beat = 0;
				stamp = "pon";
				Intro.aPressed = true;
			} else if (key == KeyEvent.VK_S) {
				beat = 1;
				stamp = "pata";
				Intro.sPressed = true;
			} else if (key == KeyEvent.VK_D) {
				beat = 2;
				stamp = "chaka";
				Intro.dPressed = true;
			}
			if (beat != -1) {

				if (validateUserInput != 3) {
					new Stamp(new V3D(View.x + 48 + beat * (View.width - 96) / 2d, View.y + (beat == 1 ? 48 : 80), 0),
							stamp);
				}
				Audio.get(drums[beat]).play();
				if (userInputValid) {
					// Presses in the echo half, more than lenience from a beat, or on a filled
					// slot fail.
					if (beatIndex >= 4) {
						fail(2);// hit on beat without input
					} else if (diff > lenience) {
						fail(1);// too early/late, off beat
					} else if (userInput[beatIndex] != -1) {
						fail(3);// previously hit this beat
					} else {
						// Slots must fill in order; a gap before this one fails, with type 6 for
						// an empty first slot.
						for (int i = 0; i < beatIndex && userInputValid; i++) {
							if (userInput[i] == -1) {
								fail(i == 0 ? 6 : 0);
							}
						}
						if (userInputValid) {
							userInput[beatIndex] = beat;
							userDiffs[beatIndex] = diff;
						}
					}
				}
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void soundAction(StupidClip c, int position) {
		// Reschedules one beat later unless within 1000 frames of the end, where soundStop takes
		// over.
		int nextPosition = position + beatTime * c.getFrameRate() / 1000;
		if (nextPosition < c.getFrameLength() - 1000) {
			c.setPositionListener(this, nextPosition);
		}
		beat();

	}

	private void beat() {
		previousBeatTime = System.nanoTime() / 1000000;
		nextBeatTime = previousBeatTime + beatTime;

		currentBeat++;
		int beatIndex = currentBeat % 8;
		if (userInputOdd)
			beatIndex -= 4;
		if (beatIndex < 0)
			beatIndex += 8;
		if (beatIndex >= 8)
			beatIndex -= 8;
		int eightIndex = beatIndex;

		// In the echo half, replays each filled input slot as a voice at gain 0.75 plus its drum.
		if (beatIndex >= 4 && numValidMeasures > 0) {
			beatIndex -= 4;
			if (userInput[beatIndex] != -1) {
				if (validateUserInput != 3) {
					String[] src;
					if (beatIndex == 3 || beatIndex == 1) {
						src = pinkie2;
					} else {
						src = pinkie1;
					}
					StupidClip c = Audio.get(src[userInput[beatIndex]]);
					c.setGain(0.75d);
					c.play();
				}
				Audio.get(drums[userInput[beatIndex]]).play();
			}
		}
		// Metronome ticks on input beats while no streak is running or in mode 2; the first beat
		// uses metronome1.
		if (validateUserInput == 2 || numValidMeasures == 0) {
			if (eightIndex < 4 && validateUserInput != 0) {
				if (currentPattern != 0 && validateUserInput == 3) {

				} else {
					if (beatIndex == 0) {
						Audio.get("metronome1").play();
						Audio.get("metronome1").setGain(musicVolume);
					} else {

						Audio.get("metronome2").play();
						Audio.get("metronome2").setGain(musicVolume);
					}
				}
				if (validateUserInput == 2) {
					stampOccured = beatIndex;
				}
			}
		}

		beatOccured = beatIndex;

		if (currentBeat % 4 == 0) {
			if (validateUserInput == 3 || validateUserInput == 0) {

			} else {

				// With sweepRetrig 8, sweeps go up at 1, 9, 17, 25 and down at 2, 10, 18, 26 valid
				// measures.
				if (numValidMeasures == 1 || numValidMeasures == 9
						|| (numValidMeasures - 10) % sweepRetrig == (sweepRetrig - 1)) {
					Audio.get(musicName + "-SweepUp").play();
				}
				if (numValidMeasures == 2 || numValidMeasures == 10 || (numValidMeasures - 10) % sweepRetrig == 0) {
					Audio.get(musicName + "-SweepDown").play();
				}
			}
		}
		if (currentBeat % 4 == 3) {
			// Ends the input window half a beat before the next measure begins.
			userInputEndTime = nextBeatTime - beatTime / 2;
		}

		if (currentBeat % 4 == 0) {
			// A broken streak is punished at the next measure start and the music restarts from
			// pattern 0.
			if (failing) {
				if (validateUserInput == 1) {
					String fail = "Fail" + ((int) (1 + Math.random() * 4));
					Audio.get(fail).play();
					failOccured = true;
				}
				if (validateUserInput != 0 && validateUserInput != 3) {
					Audio.get("Fail").play();
				}

				failing = false;
				if (validateUserInput != 3) {
					currentPattern = 0;
					ignoreStopEvent = true;
					// Clears the old clip's callback so it cannot fire a stray beat.
					currentClip.setPositionListener(null, 0);
					currentClip.stop();
					ignoreStopEvent = false;
					currentClip = Audio.get(getMusicName(currentPattern));
					currentClip.setPositionListener(this, beatTime * currentClip.getFrameRate() / 1000);
					currentClip.play();
				}
			}
		}
	}

	/**
	 * The enemy's destruction reaches instanceDestroyed, which drops it from the list.
	 */
	public static void addEnemy(Enemy e) {
		enemyList.add(e);
		e.addDestructionListener(me);
	}

	public static void removeEnemy(Enemy e) {
		enemyList.remove(e);
		e.removeDestructionListener(me);
	}

	public static ArrayList<Enemy> getEnemyList() {
		return enemyList;
	}

	@Override
	public void destroy() {
		super.destroy();
		Main.canvas.removeKeyListener(this);
		Audio.removeJavaSoundListener(this);
	}

	@Override
	public void instanceDestroyed(Entity e) {
		if (e instanceof Enemy) {
			enemyList.remove(e);
		}
	}

	public boolean isFever() {
		if (numValidMeasures >= 10)
			return true;
		else
			return false;
	}

	public static void setMusicName(String string) {
		if (musicName != null) {
			// Unloads the previous music folder before loading the new one, so only one set stays
			// in memory.
			Audio.unloadDir("res/music/" + musicName);
		}
		musicName = string;
		Audio.loadDir("res/music/" + musicName);
		
		Runtime.getRuntime().gc();
		
	}

}
