/*
 * A small flier with random colors: a dark body, light wings and pale eyes. It steers toward
 * targetX/targetY, flaps through four wing steps and blinks at random intervals. step() updates
 * the timers and velocity before super.step(), and render() layers wings, then body, then eyes.
 */
package game;

import calc.Calc;
import calc.V3D;

import graphics.GFX;
import graphics.Tex;

import javax.media.opengl.GL2;

import mechanics.Entity;
import mechanics.Scene;

public class Parasprite extends Entity {

	static Tex eyeTex = GFX.tex("ParaspriteEyes");
	static Tex wingTex = GFX.tex("ParaspriteWings");
	static {
		wingTex.origin.setLocation(16,24);
	}

	float[] wingColor = new float[4], eyeColor = new float[4];
	int fourstage, blinkTimer;
	double dir, sp;
	public double targetX, targetY;

	public Parasprite(V3D pos, double dir, double sp) {
		super(pos);
		targetX = pos.x();
		targetY = pos.y();
		setDepth(1);
		// A random start phase, so parasprites spawned together flap out of step.
		fourstage = (int)(4*Math.random());
		this.dir=dir;
		this.sp=sp;
		tex=GFX.tex("ParaspriteBody");
		orientation=-1;
		Calc.fill(color, (float)Math.random()*0.4f,(float)Math.random()*0.4f,(float)Math.random()*0.4f,1);
		Calc.fill(wingColor, 0.4f + (float)Math.random()*0.6f,0.4f + (float)Math.random()*0.6f,0.4f + (float)Math.random()*0.6f,1);
		Calc.fill(eyeColor, 0.6f + (float)Math.random()*0.4f,0.6f + (float)Math.random()*0.4f,0.6f + (float)Math.random()*0.4f,1);
	}

	@Override
	public void step() {
		blinkTimer--;
		if (blinkTimer<=0) {
			// The timer resets to 30..119 ticks; the eyes use frame 1 while it is 1 or 2.
			blinkTimer=30+(int)(Math.random()*90);
		}
		fourstage++;
		if (fourstage>=4) fourstage=0;

		// Pulls toward the target, damped by speed*96 and scaled by 1/5120; the drag passed to
		// accelerate grows with squared speed.
		speed.add((Calc.signSquare(targetX-pos.x())-speed.x()*96)/(5*1024),(Calc.signSquare(targetY-pos.y())-speed.y()*96)/(5*1024),0);
		speed.accelerate(-speed.sqLen()/128);

		if (speed.x()>0) xScale=1;
		else xScale=-1;

		// Past GND_Y and still moving further past it: bounce back with two thirds of the speed,
		// e.g. 0.3 becomes -0.198.
		if (pos.y()>PataController.GND_Y && speed.y()>0) speed.y(speed.y()*-0.66);

		super.step();
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;

		if (Scene.blink<1) {
			gl.glColor4fv(wingColor,0);
			// fourstage/2 gives wing frames 0, 0, 1, 1.
			GFX.drawTexture(wingTex, fourstage/2, (float)pos.x(), (float)pos.y(), (float)pos.z(), 3, xScale, 1, 0);
		}
		gl.glColor4fv(color,0);
		GFX.drawTexture(tex, 0, (float)pos.x(), (float)pos.y(), (float)pos.z(), orientation, xScale, 1, 0);
		gl.glColor4fv(eyeColor,0);
		GFX.drawTexture(eyeTex, blinkTimer<3?1:0, (float)pos.x(), (float)pos.y(), (float)pos.z(), orientation, xScale, 1, 0);

	}

}
