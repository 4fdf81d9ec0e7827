/*
 * One-shot explosion: plays one of two randomly chosen explode sounds at reduced gain, shows the
 * explo2 texture and destroys itself when its animation ends.
 */
package game;

import audio.Audio;
import audio.StupidClip;

import calc.V3D;

import graphics.GFX;

import mechanics.Entity;

public class Explosion extends Entity {
	
	public Explosion(V3D pos){
		super(pos);
		StupidClip c = Audio.get("explode" + (1+(int)(Math.random()*2)));
		c.setGain(0.66);
		c.play();
		tex = GFX.tex("explo2");
		setDepth(-50);
	}
	
	public void animationEnd(){
		destroy();
	}
}
