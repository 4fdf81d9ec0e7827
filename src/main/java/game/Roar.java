/*
 * Moves a roar effect diagonally down-left toward the ground while it grows vertically, splashing
 * and hitting pinkies near where it meets the ground. It destroys itself once it passes below the
 * ground.
 */
package game;

import audio.Audio;

import calc.Calc;
import calc.V3D;

import graphics.BlendMode;
import graphics.GFX;

import mechanics.Entity;
import mechanics.Scene;

public class Roar extends Entity {

	boolean dangerous = true;

	public Roar(V3D pos) {
		super(pos);
		tex = GFX.tex("Roar");
		angle = (float) Calc.toRad(30);
		double s = 12;
		// Speed 12 at 30 degrees, leftward and downward.
		speed.set(-Math.cos(angle) * s, Math.sin(angle) * s, 0);
		orientation = -1;
		yScale = 0;
		setDepth(-50);
		bm = BlendMode.ADD;
	}

	@Override
	public void step() {
		super.step();
		// Each step closes 1/16 of the gap to 1: 0, 1/16, 31/256, and so on.
		yScale = (yScale * 15 + 1) / 16;
		if (pos.y() > PataController.GND_Y - 56 * yScale) {
			if (Scene.fourstage == 0) {
				Audio.get("splashStep").play();
				Audio.get("splashStep").setGain(0.75);
			}

			if (pos.y() > PataController.GND_Y + 64 * yScale) {
				destroy();
			} else if (dangerous) {
				// Shifts x by 0.35 per pixel above the ground line to find where it meets the
				// ground.
				double pX = pos.x()+0.35 * (PataController.GND_Y - pos.y());
				for (Pinkie p : Pinkie.pinkies) {
					// The flag holder and ducking pinkies are never hit.
					if (p != Pinkie.flagHolder && p.anim != Pinkie.DUCK) {
						if (Math.abs(pX - p.pos.x()) < 24) {
							p.hit(1);
						}
					}
				}
			}
		}
	}

}
