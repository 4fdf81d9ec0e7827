/*
 * Gives rocks that hurt any living pinkie touching them and fall loose when a running pinkie hits
 * them. rockPile stacks twelve rocks into a tapering heap at one x.
 */
package game;

import audio.Audio;

import calc.V3D;

import graphics.GFX;

import java.util.ArrayList;

import mechanics.Entity;

/**
 * A rock hurts pinkies it touches. A running pinkie knocks it loose, after which it falls and
 * stops colliding.
 */
public class Rock extends Entity implements Enemy {
	int radius;
	boolean falling;

	public Rock(V3D pos) {
		super(pos);
		PataController.addEnemy(this);
		tex = GFX.tex("rock32");
		radius = 12;
		falling = false;
	}

	@Override
	public void step() {
		if (falling) {
			// Gravity of 0.25 per step, added before super.step() applies the speed.
			speed.add(0, 0.25, 0);
			if (pos.y() > 240) {
				destroy();
			}
		}
		super.step();
		if (!falling) {
			ArrayList<Pinkie> ps = Pinkie.pinkies;
			for (int i = 0; i < ps.size(); i++) {
				Pinkie p = ps.get(i);
				// Each step in contact calls hit(0) again; dead pinkies are ignored.
				if (pos.distance(p.pos) < 29 + radius && p.anim != Pinkie.DEAD) {
					if (p.anim == Pinkie.RUN) {
						fall(p.speed);
					} else {
						Audio.get("rock1").play();
					}
					p.hit(0);
				}
			}
		}
	}

	private void fall(V3D impulse) {
		Audio.get("rock2").play();
		// Random drift of up to 2 in x and y, plus the impulse at factor 0.5.
		speed.set((Math.random() - 0.5) * 4, (Math.random() - 0.5) * 4, 0);
		speed.add(impulse, 0.5);
		falling = true;
	}

	static void rockPile(int x) {
		for (int j = 0; j < 4; j++) {
			// Layers get narrower: half-widths of 24, 12, 8 and 6 give 5, 3, 2 and 2 rocks, each
			// layer 12 higher and 5 further left.
			for (int i = x - 24 / (1 + j); i <= x + 24 / (1 + j); i += 12) {
				Rock r = new Rock(new V3D(i - 4 + (int) (Math.random() * 8) - j * 5, PataController.GND_Y - j * 12 - 2
						+ Math.random() * 4, 0));
				r.setDepth((int) Math.signum((Math.random() - 0.5)));
				// Integer division: layers 0 and 1 get scale 1, and layers 2 and 3 get 1/2, plus
				// up to 0.1.
				double m = 1d / (1 + j / 2) + Math.random() / 10D;
				r.xScale *= m;
				r.yScale *= m;
				// radius is an int, so it is truncated; 12 × 0.55 gives 6.
				r.radius *= m;
			}
		}

	}

	@Override
	public V3D getPosition() {
		return pos;
	}
}
