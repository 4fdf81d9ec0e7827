/*
 * A bubble that follows a Pinkie, reveals its text one character per step and moves talker.headImg
 * like a mouth. Each live bubble claims a vertical slot in the shared yOffTaken array so that
 * stacked bubbles sit at different heights, and destroy releases the slot. Once the text is
 * complete, alarm 0 destroys the bubble after a random delay.
 */
package game;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import mechanics.Entity;

public class SpeechBubble extends Entity {
	static ArrayList<SpeechBubble> bubbles = new ArrayList<SpeechBubble>();
	
	static final int INIT_YOFF = -80;
	static final int YOFF_MULT = -18;
	static final int NUM_YOFF = 12;
	static int numBubbles = 0;
	static boolean[] yOffTaken = new boolean[NUM_YOFF];
	int yOff = 0;
	
	String talkString;
	String targetString;
	int stringPos;
	int talkTimer;
	Pinkie talker;
	public Rectangle2D bounds;
	
	public SpeechBubble(String targetString, Pinkie talker) {
		super(talker.pos.clone());
		while(yOff<NUM_YOFF-1&&yOffTaken[yOff]) yOff++;
		numBubbles++;
		yOffTaken[yOff] = true;
		bubbles.add(this);
		this.targetString = targetString;
		stringPos = 0;
		talkTimer = 0;
		talkString = "";
		this.talker = talker;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		bubbles.remove(this);
		yOffTaken[yOff] = false;
		numBubbles--;
	}
	
	@Override
	public void alarm(int index) {
		if(index == 0) {
			destroy();
		}
	}
	
	@Override
	public void step() {
		super.step();
		if(talker!=null) {
			// Arguments are evaluated after the set, so pos.x() here is the talker's x. The bubble
			// sits 80 units above the talker plus 18 more per slot, pulled a quarter of the way
			// toward the view's horizontal center.
			pos.set(talker.pos).add((View.x+View.width/2.0-pos.x())/4,yOff*YOFF_MULT+INIT_YOFF,0);
			if(talker.headImg<2) talker.headImg = 0;
		}
		if(stringPos<targetString.length()) {
			// talkTimer cycles through 3, 6, 9, 12 and 0, all multiples of 3, so a character is
			// added every step. The mouth is open for 3 of every 5 steps. A headImg of 2 or more
			// is never touched.
			talkTimer+=3;
			if(talkTimer>=15) talkTimer = 0;
			if(talkTimer<7) {
				if(talker!=null&&talker.headImg<2) talker.headImg = 1;
			}
			if(talkTimer%3==0) {
				talkString+=targetString.charAt(stringPos++);	
				if(stringPos>=targetString.length()) {
					if(talker!=null&&talker.headImg<2) talker.headImg = 0;
					// After the last character the bubble stays for 10 to 39 more steps before
					// alarm 0 destroys it.
					alarm[0] = 10+(int)(Math.random()*30);
				}
			}
		}
	}

	public Point getPositionOnScreen(int screenW, int screenH) {
		// Maps the world position relative to the view onto a screen of the given size in pixels.
		return new Point((int)(screenW*(pos.x() - View.x) / View.width),(int)(screenH*(pos.y() - View.y) / View.height));
	}
}
