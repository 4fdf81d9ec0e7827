/*
 * Tutorial run as a state machine on the integer schedule. Pony animation completions advance the
 * opening dialogue, step waits for the A, S and D keys and scrolls the view, and alarms deliver
 * timed lines. Static hooks called on each beat, each failed input and each successful input play
 * the demonstration drums and give feedback. The static me lets those hooks reach the running
 * instance, and destroy clears it. Marching, attacking and defending are disabled in the
 * constructor and turned back on at alarm 5.
 */
package game;

import audio.Audio;

import calc.V3D;

import mechanics.Entity;

public class Intro extends Entity implements AnimationListener {
	
	static boolean introductionRunning;
	/**
	 * Vertical offset still to scroll; the pony path starts it at 240 and step lowers it by 2 at
	 * schedule 13, so the scroll takes 120 steps.
	 */
	static int yMinus = 0;
	/**
	 * Stages 0 to 13 are the pony dialogue and scroll, 14 to 18 the march lesson, 19 to 21 the
	 * attack demo and 22 to 24 the defense demo.
	 */
	int schedule;
	static Intro me;
	public static boolean aPressed, sPressed, dPressed;
	
	/**
	 * When true, the constructor skips the pony dialogue and starts at the rhythm lesson; as set
	 * here it is false.
	 */
	boolean startAtRhythms = false;
	PonyAnimator pony;
	
	public Intro(V3D pos){
		super(pos);
		// Disable the patapon
		PataController.marchEnabled = false;
		PataController.attackEnabled = false;
		PataController.defendEnabled = false;
		
		aPressed = false;
		sPressed = false;
		dPressed = false;
		
		me = this;
		introductionRunning = true;
		
		// Jumps straight to schedule 14 and fires alarm 1 after 30 steps, the same point the
		// scroll ends at.
		if(startAtRhythms){
			schedule = 14;
			alarm[1] = 30;
			PataController.me.control = false;
			PataController.me.validateUserInput = 0;
			View.y = 0;
			yMinus = 0;
			visible = false;
			Overlay.talk(null);
		} else {
			schedule = 0;
			PataController.me.control = false;
			PataController.me.validateUserInput = 0;
			View.y = -240;
			yMinus = 240;
			// The pony climbs up, and each finished animation calls back into
			// ponyAnimatorAnimationComplete.
			pony = new PonyAnimator(new V3D(160,-32,0), false);
			pony.animate(PonyAnimator.CLIMBUP);
			pony.setAnimationListener(this);
			visible = false;
			Overlay.talkString = "";
			Overlay.targetString = null;
			Overlay.stringPos = 0;
		}
	}
	
	public void step(){
		super.step();
		if(schedule == 13){
			yMinus -= 2;
			// Clamps at 0 so an overshoot cannot leave a negative offset, then starts the march
			// lesson 30 steps later through alarm 1.
			if(yMinus <= 0){
				yMinus = 0;
				schedule = 14;
				alarm[1] = 30;
			}
		}
		// Schedule 9 waits until all three keys have been seen; the next animation completion at
		// schedule 10 then gives the praise line.
		if(schedule == 9 && aPressed && sPressed && dPressed){
			schedule = 10;
		}
	}
	
	public void destroy(){
		super.destroy();
		me = null;
		introductionRunning = false;
		// The pony is already gone after schedule 12, so it is only destroyed when still present.
		if(pony != null){
			pony.destroy();
		}
	}
	
	public void alarm(int i){
		// Alarm chain: 1 starts the march lesson, 2 is set by successfulInput and leads to 3 (the
		// attack demo), 4 and 5 follow the attack and defense demos, and 6 ends the tutorial 120
		// steps after 5.
		if(i == 0){
			Audio.get("Cheer").play();
		} else if(i == 1){
			Pinkie.flagHolder.eyeImg = 3;
			talk("Repeat after me; Pata Pata Pata Pon!");
			schedule = 15;
		} else if(i == 2){
			Pinkie.flagHolder.eyeImg = 0;
			talk("You better remember it!");
			alarm[3] = 120;
		} else if(i == 3){
			talk("This is the Aria of Attack!");
			spawnSymbols(1);
			schedule = 19;
		} else if(i == 4){
			talk("This is the Lament of Defense!");
			spawnSymbols(2);
			schedule = 22;
		} else if(i == 5){
			talk("That's it!! Let's go!");
			PataController.attackEnabled = true;
			PataController.marchEnabled = true;
			PataController.defendEnabled = true;
			PataController.me.validateUserInput = 1;
			PataController.me.control = true;
			alarm[6] = 120;
		} else if(i == 6){
			Overlay.talkString = null;
			destroy();
		}
	}
	
	public void ponyAnimatorAnimationComplete(int a){
		// Stages advance only while Overlay.targetString is null; otherwise the pony idles and the
		// same stage is retried on a later completion.
		if(Overlay.targetString == null){
			if(schedule == 0){
				schedule = 1;
				pony.animate(PonyAnimator.LOOKBACK);
				talk("We did it, girls!");
				alarm[0] = 17;
			} else if(schedule == 2){
				schedule = 3;
				pony.animate(PonyAnimator.IDLE);
				talk("Please guide us with your drums!");
			} else if(schedule == 5){
				schedule = 6;
				pony.animate(PonyAnimator.POINTLEFT);
			} else if(schedule == 6){
				schedule = 7;
				pony.animate(PonyAnimator.POINTUP);
			} else if(schedule == 7){
				schedule = 8;
				pony.animate(PonyAnimator.POINTRIGHT);
			} else if(schedule == 8){
				schedule = 9;
				pony.animate(PonyAnimator.IDLE);
				talk("Try it! Press the A, S and D keys!");
				PataController.me.control = true;
			} else if(schedule == 10){
				schedule = 11;
				pony.animate(PonyAnimator.IDLE);
				talk("Yay! Now it's time for some rhythms!");
				PataController.me.control = false;
			} else if(schedule == 11){
				schedule = 12;
				pony.animate(PonyAnimator.CLIMBDOWN);
			} else if(schedule == 12){
				schedule = 13;
				pony.destroy();
				pony = null;
				Overlay.talkString = null;
			} else {
				// Covers schedules 1, 3 and 4: from 3 two idle completions reach 5, which then
				// starts the pointing animations. Schedule 9 stays put until step sees the keys.
				if(schedule != 9) schedule++;
				pony.animate(PonyAnimator.IDLE);
			}
		} else {
			pony.animate(PonyAnimator.IDLE);
		}
	}
	
	private void talk(String string) {
		Overlay.talk(string);
		if(pony != null)
			pony.talking = true;
	}

	/**
	 * Ignored when no tutorial is running.
	 */
	public static void beat(int index, int numValidMeasures) {
		if(me != null){
			me.beatInst(index, numValidMeasures);
		}
	}
	
	private void beatInst(int index, int numValidMeasures){

		// The ifs run in sequence, so reaching a bar start at index%4==0 also plays beat 0 in the
		// same call; the march demo is Whee Whee Whee Go on beats 0 to 3.
		if(schedule == 15 && Overlay.targetString == null){
			if(index % 4 == 0){
				schedule = 16;
			}
		}
		if(schedule == 16){
			String drum = "WheeHit";
			if(index % 4 == 3){
				drum = "GoHit";
			}
			Audio.get(drum).play();
			if(index % 4 == 3){
				schedule = 17;
				// After the demo, the player's march input is checked with validateUserInput set
				// to 2.
				PataController.marchEnabled = true;
				PataController.me.validateUserInput = 2;
				PataController.me.control = true;
			}
		}
		if(schedule == 19){
			if(index % 4 == 0){
				schedule = 20;
			}
		}
		// Attack demo: Go Go Whee Go, then alarm 4 fires 90 steps later.
		if(schedule == 20){
			String drum = "GoHit";
			if(index % 4 == 2){
				drum = "WheeHit";
			}
			Audio.get(drum).play();
			if(index % 4 == 3){
				schedule = 21;
				alarm[4] = 90;
			}
		}
		if(schedule == 22){
			if(index % 4 == 0){
				schedule = 23;
			}
		}
		// Defense demo: Hey Hey Whee Go, then alarm 5 fires 90 steps later.
		if(schedule == 23){
			String drum = "HeyHit";
			if(index % 4 == 2){
				drum = "WheeHit";
			}
			if(index % 4 == 3){
				drum = "GoHit";
			}
			Audio.get(drum).play();
			if(index % 4 == 3){
				schedule = 24;
				alarm[5] = 90;
			}
		}
	}
	
	public static void failInput(int type) {
		// Feedback is only given during schedule 17, while the player practises the march.
		if(me != null && me.schedule == 17){	
			String fail = null;
			if(type == 1){
				fail = "That's not on the beat at all!";
			} else if(type == 2){
				fail = "Don't hit the drum while I'm responding!";
			} else if(type == 3){
				fail = "Woah, that's too funky!";
			} else if(type == 0){
				fail = "You skipped a beat!";
			} else if(type == 4){
				// The turn-taking reminder is skipped while a line is still pending or while one
				// of the two reminders is already showing, so it does not repeat.
				if(Overlay.targetString == null && Overlay.talkString != null && !Overlay.talkString.startsWith("We'll take") && !Overlay.talkString.startsWith("It's you,")){
					if(Math.random() < 0.5){
						fail = "We'll take turns! Pata Pata Pata Pon!";
					} else {
						fail = "It's you, then me, then you again!";
					}
				}
			} else if(type == 5){
				fail = "Good, but you're playing the wrong song!";
			} else if(type == 6){
				fail = "You must start on the first beat!";
			}
			if(fail != null){
				me.talk(fail);
			}
		}
	}

	public static void spawnSymbols(int j) {
		// Spawn the patapon symbols
		for(int i = 0; i < 6; i++){
			String stamp = "pata";
			// Per row j, 0 spells pata pata pata pon = march, 1 spells pon pon pata pon = attack,
			// and 2 spells chaka chaka pata pon = defend; slot 4 is always the equals sign.
			if(j == 0 && i == 3 || j == 1 && i != 2 || j == 2 && i == 3) stamp = "pon";
			if(j == 2 && i <= 1) stamp = "chaka";
			if(i == 4) stamp = "equals";
			if(i == 5){
				if(j == 0){
					stamp = "march";
				} else if(j == 1){
					stamp = "attack";
				} else {
					stamp = "defend";
				}
			}
			// Six half-scale stamps per row at x=16+24i; each command gets its own row at
			// y=16+32j.
			Stamp s = new Stamp(new V3D(16 + 24*i,16 + 32*j,0), stamp);
			s.xScale = 0.5f;
			s.yScale = 0.5f;
			s.fade = false;
			s.followScreen = true;
		}
	}

	public static void successfulInput() {
		if(me != null){
			// Seven or more valid measures end the march lesson: control is taken back, the
			// counters are reset and alarm 2 fires 160 steps later.
			if(PataController.me.numValidMeasures >= 7){
				me.talk("Good job! That's the March of Mobility!");
				spawnSymbols(0);
				me.schedule = 18;
				me.alarm[2] = 160;
				PataController.me.control = false;
				PataController.me.validateUserInput = 0;
				PataController.me.numValidMeasures = 0;
				PataController.me.userInputValid = false;
				PataController.me.failing = true;
			} else if(PataController.me.numValidMeasures == 0){
				if(Math.random() < 0.5){
					me.talk("That's it! Keep it going after me!");
				} else {
					me.talk("That's it! Go for a 5X combo!");
				}
			} else {
				if(Math.random() < 0.5){
					me.talk("Pata Pata Pata Pon!");
				} else {
					me.talk("Now you're getting it right!");
				}
			}
		}
	}

}
