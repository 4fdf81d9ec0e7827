/*
 * Falling hazard that starts above the view at the given x and gains 0.4 downward speed each step.
 * It explodes when it comes within 45 units of a pinkie other than the flag holder, or when it
 * passes the ground line. A pinkie it reaches takes a hit of 3 unless that pinkie is ducking.
 */
package game;

import audio.Audio;

import calc.V3D;

import graphics.GFX;

import mechanics.Entity;

public class FlowerPot extends Entity{
	
	public FlowerPot(int x){
		super(new V3D(x,-272,0));
		tex = GFX.tex("flower");
		Audio.get("fall").setGain(0.7);
		Audio.get("fall").play();
		orientation = -1;
	}
	
	public void step(){
		speed.add(0,0.4,0);
		super.step();
		Pinkie c = null;
		// If several pinkies are in range, the last one in the list is the one picked.
		for(Pinkie p : Pinkie.pinkies){
			if(p != Pinkie.flagHolder){
				if(pos.distance(p.pos) < 45){
					c = p;
				}
			}
		}
		if(c != null){
			new Explosion(pos.clone());
			destroy();
			// A ducking pinkie is spared, but the pot still explodes.
			if(c.anim != Pinkie.DUCK){
				c.hit(3);
			}		
		} else if(pos.y() > PataController.GND_Y){
			new Explosion(pos.clone());
			destroy();
		}
	}
}
