/*
 * Runs a boss enemy: a ball of up to 48 parasprites that orbit a rolling centre, driven each frame
 * by step() through a numbered phase machine (0 spawning, 1 idle, 2 squash, 3 rising, 4 falling, 5
 * bouncing, 6 flutter, 7 flutter charge, 8 rolling away). step() moves the centre, gives every
 * active parasprite a target point on its ring, then tests the swarm's average position against
 * each Pinkie; contacts either damage the pony or call hit(), which removes parasprites. alarm()
 * callbacks end the squash wait (index 0) and the dangerous window after a landing (index 1). The
 * static me points at the live instance from construction until destroy().
 */
package game;

import audio.Audio;
import audio.StupidClip;

import calc.Calc;
import calc.V3D;

import graphics.GFX;

import mechanics.Entity;
import mechanics.Scene;

/**
 * A swarm of evil flying sprites.
 */
public class ParaspriteSphere extends Entity implements Enemy {
	/**
	 * Sizes the array and ends spawning; half of it (24) triggers the one-time roll-away, and the
	 * sound gain is the active count divided by it.
	 */
	static final int MAX_PARASPRITES = 48;
	static ParaspriteSphere me;
	Parasprite[] parasprites;
	/** Amount currently active. */
	int numParasprites;
	/**
	 * Selects the branch of step(); see the phase numbers above.
	 */
	int phase;
	/** Whether the body is on the ground. */
	boolean ground;
	/**
	 * Grows by 1 per spawned parasprite and shrinks by 0.66 per lost one; it scales ring size,
	 * ground offset, rolling rate and the collision distance.
	 */
	double radius;
	/** Rotation angle in radians. */
	double dir;
	/**
	 * Damage absorbed before one parasprite is lost: 3 at first, then 2 after each loss.
	 */
	int life;
	/**
	 * Keeps the roll-away in hit() to a single occurrence.
	 */
	boolean rolledAway = false;
	int goalX;
	/** Whether touching the swarm damages the ponies. */
	boolean dangerous;

	/** Angle of the next parasprite on its ring. */
	double angle = 0.0;
	/** Relative distance of the current ring from the centre. */
	double ring = 0.0;

	/** Frames until the next attack may start. */
	int timeout;
	/** Progress of the squash animation. */
	double subPhase;
	/**
	 * Beat at which rising turns into falling (phase 3) or the flutter charge starts (phase 6),
	 * ten beats after the attack is chosen.
	 */
	int fallBeat;
	StupidClip sound;

	/**
	 * Constructor. Creates the body and the parasprite sound locator.
	 * @post me is set to this
	 */
	public ParaspriteSphere(V3D pos) {
		super(pos);
		this.visible = false;

		this.life = 3;

		// The looping clip starts silent; step() sets its gain, pan and frequency from the swarm
		// each frame.
		this.sound = Audio.get("parasprite");
		this.sound.setGain(0.0);
		this.sound.setLooping(true);
		this.sound.play();

		PataController.addEnemy(this);

		me = this;
		this.dangerous = false;
		this.timeout = 0;
		this.ground = true;

		this.parasprites = new Parasprite[MAX_PARASPRITES];
		this.numParasprites = 0;

		this.phase = 0;
		this.radius = 0.0;

		this.dir = 0.0;
	}

	@Override
	public void destroy() {
		super.destroy();
		// The clip loops, so it must be stopped here or it would keep playing after removal.
		this.sound.stop();
		me = null;
	}

	@Override
	public void step() {
		if(this.timeout > 0) {
			this.timeout--;
		}
		//Spawning.
		if(this.phase == 0 && Scene.fourstage == 0.0) {
			// Spawns within 160 units either side of the centre, well above the screen top, so new
			// parasprites fly down into place.
			V3D p = new V3D(this.pos.x() + (Math.random() - 0.5)*320.0, -272.0, 0.0);
			this.parasprites[this.numParasprites] = new Parasprite(p, this.angle + Math.random()/5.0, this.ring + (Math.random()/10.0 - 0.05));
			// The first parasprite sits at the centre (ring 0); later ones fill rings 0.2, 0.4 and
			// so on.
			if(this.ring == 0.0) {
				this.ring = 0.2;
			} else {
				int segments;
				// Ring sizes 3, 6, 9, 13 and 16; 1+3+6+9+13 = 32, so the last 16 fill ring 1.0
				// exactly. The 0.01 tolerance absorbs rounding from repeatedly adding 0.2.
				if(Math.abs(this.ring - 0.2) < 0.01) {
					segments = 3;
				} else if(Math.abs(this.ring - 0.4) < 0.01) {
					segments = 6;
				} else if(Math.abs(this.ring - 0.6) < 0.01) {
					segments = 9;
				} else if(Math.abs(this.ring - 0.8) < 0.01) {
					segments = 13;
				} else {
					segments = 16;
				}
				this.angle += 2.0*Math.PI/segments;
				// Summed steps can fall just short of 2π, so the tolerance ensures the ring still
				// advances.
				if(this.angle >= 2.0*Math.PI - 0.01) {
					this.angle = 0.0;
					this.ring += 0.2;
				}
			}
			this.numParasprites++;
			this.radius += 1.0;
			if(this.numParasprites >= MAX_PARASPRITES) {
				this.phase = 1;
				this.timeout = 120;
			}
		}
		if(this.phase == 0 || this.phase == 1) {
			// Keeps the centre 216 to 224 units ahead of the flag holder; changing dir by
			// distance/radius makes the ball look like it rolls.
			if(this.pos.x() < Pinkie.flagHolder.pos.x() + 216.0) {
				this.pos.p[0] += 4.0;
				if(this.radius > 0.0) {
					this.dir -= 4.0/this.radius;
				}
			}
			if(this.pos.x() > Pinkie.flagHolder.pos.x()+224.0) {
				this.pos.p[0] -= 4.0;
				if(this.radius > 0.0) {
					this.dir += 4.0/this.radius;
				}
			}

			//Changing.
			if(this.phase == 1 && this.timeout <= 0) {
				// Comparison binds tighter than ^, so the offset is 0 when userInputOdd differs
				// from (beat%8 < 4); r is 3 only on the last beat of such a bar.
				int r = PataController.me.currentBeat%4 + (PataController.me.userInputOdd ^ PataController.me.currentBeat%8 < 4 ? 0 : 4);
				if(r == 3) {
					if(Math.random() < 0.5) {
						this.subPhase = 0.0;
						this.phase = 2;
						// After 30 frames alarm(0) launches the jump into phase 3.
						this.alarm[0] = 30.0f;
						this.fallBeat = PataController.me.currentBeat + 10;
					} else {
						//Flutter
						this.subPhase = 0.0;
						this.phase = 6;
						this.speed.set(0.0, -3.0, 0.0);
						this.ground = false;
						this.fallBeat = PataController.me.currentBeat + 10;
					}
				}
			}
		} else if(this.phase == 2) {
			//Waiting.
			this.subPhase += 2.0/60.0;
			// subPhase reaches 1 after 30 frames; at 0.5 the ball is widest (xScale 1.5, yScale
			// 0.5).
			this.xScale = (float)(1.0 + Math.sin(Math.PI*this.subPhase)/2.0);
			this.yScale = (float)(1.0 - Math.sin(Math.PI*this.subPhase)/2.0);
		} else if(this.phase == 3) {
			//Flying upward.
			this.dir += Calc.toRad(3);

			// Stretches with vertical speed: at −16, xScale ≈ 0.33 and yScale = 2; the 0.5
			// per-frame rise brings the speed to 0 after 32 frames.
			this.xScale = (float)(1.0 + this.speed.y()/24.0);
			this.yScale = (float)(1.0 - this.speed.y()/16.0);

			if(this.speed.y() < 0) {
				this.speed.p[1] += 0.5;
			}

			//Centre on Applejack.
			if(this.pos.x() > Pinkie.flagHolder.pos.x()) {
				this.pos.p[0] -= 4.0;
				this.speed.p[0] -= 0.25;
			} else {
				this.pos.p[0] += 4.0;
				this.speed.p[0] += 0.25;
			}
			if(PataController.me.currentBeat >= this.fallBeat) {
				this.phase = 4;
				this.dangerous = true;
			}
		} else if(this.phase == 4) {
			//Falling downward.
			this.xScale = 0.5f;
			this.yScale = 0.5f;
			this.speed.p[1] += 0.45;

			// Past y 300 it snaps back to 176 and bounces; alarm 1 clears dangerous 15 frames
			// later.
			if(this.pos.y() > 300) {
				this.alarm[1] = 15;
				this.xScale = 0.5f;
				this.yScale = 2.0f;
				this.speed.set(4.0, -6.0, 0.0);
				this.phase = 5;
				for(int i = 0; i < this.numParasprites; i++) {
					this.parasprites[i].speed.add((Math.random()-0.5)*32.0, -Math.random()*16.0, 0.0);
				}
				this.pos.p[1] = 176;
				this.pos.p[0] += 32;
			}
		} else if(this.phase == 5) {
			//Bouncing.
			this.dir -= Calc.toRad(6);

			this.speed.p[1] += 0.18;
			// Each scale moves 0.05 per frame toward 1.
			if(this.xScale > 1.0) {
				this.xScale -= 0.05;
			}
			if(this.yScale < 1.0) {
				this.yScale += 0.05;
			}
			if(this.xScale < 1.0) {
				this.xScale += 0.05;
			}
			if(this.yScale > 1.0) {
				this.yScale -= 0.05;
			}

			// Lands once its scaled bottom reaches the ground while moving down, then waits 120
			// frames before another attack.
			if(this.pos.y() > PataController.GND_Y-this.radius*this.yScale && this.speed.y() > 0) {
				this.xScale = 1.0f;
				this.yScale = 1.0f;
				this.phase = 1;
				this.timeout = 120;
				this.ground = true;
				this.speed.set(0.0, 0.0, 0.0);
			}
		} else if(this.phase == 6) {
			//Flutter move.
			this.speed.p[1] += 0.2;
			if(this.pos.y() > PataController.GND_Y && this.speed.y() > 0) {
				this.speed.p[1] *= -1.0;
			}
			if(this.pos.x() < Pinkie.flagHolder.pos.x() + 316) {
				this.pos.p[0] += 4.0;
			} else {
				this.pos.p[0] += 2.0;
			}
			this.dir += 4.0/this.radius;

			//Is it time to use the flutter move?
			if(PataController.me.currentBeat >= this.fallBeat) {
				// The charge sweeps left across the ponies at 16 units per frame.
				this.speed.set(-16.0, 0.0, 0.0);
				this.phase = 7;
				this.pos.p[1] = 176;
				this.dangerous = true;
				this.ground = false;
				this.xScale = 2.0f;
				this.yScale = 2.0f;
			}
		} else if(this.phase == 7) {
			//Flutter leaving.
			this.dir += 10.0/this.radius;

			// Once 640 units past the left view edge, it reappears beyond the right edge with
			// every parasprite moved to the centre.
			if(this.pos.x() < View.x - 640) {
				this.phase = 1;
				this.timeout = 150;
				this.dangerous = false;
				this.ground = true;
				this.xScale = 1.0f;
				this.yScale = 1.0f;
				this.speed.set(0.0, 0.0, 0.0);
				this.pos.p[0] = View.x + View.width + 128;
				this.pos.p[1] = 176;
				for(int i = 0; i < this.numParasprites; i++) {
					this.parasprites[i].pos.set(this.pos);
				}
			}
		} else if(this.phase == 8) {
			//Rolling away.
			if(this.pos.x() < this.goalX) {
				this.pos.p[0] += 6.0;
				if(this.radius > 0) {
					this.dir -= 6.0/this.radius;
				}
			}

			//Resume once the flag holder comes close to the goal.
			if(Pinkie.flagHolder.pos.x() > this.goalX - 384) {
				this.phase = 0;
			}
		}

		if(this.ground) {
			// Rests the ball's scaled bottom on the ground line.
			this.pos.y(PataController.GND_Y-this.radius*this.yScale);
		}

		this.sound.setGain(this.numParasprites/(double)MAX_PARASPRITES);

		if(this.numParasprites > 0) {
			int accumX = 0;
			int accumY = 0;
			double accumH = 0;
			double accumV = 0;
			//Attempt to move to target positions.
			Parasprite p;
			for(int i = 0; i < this.numParasprites; i++) {
				p = this.parasprites[i];

				accumX += p.pos.x();
				accumY += p.pos.y();
				accumH += p.speed.x();
				accumV += p.speed.y();

				// Targets lie on an ellipse of radius sp·radius, stretched by the scales; y is
				// subtracted because screen y grows downward.
				p.targetX = this.pos.x() + this.xScale*p.sp*this.radius*Math.cos(this.dir + p.dir);
				p.targetY = this.pos.y() - this.yScale*p.sp*this.radius*Math.sin(this.dir + p.dir);
			}

			accumX /= this.numParasprites;
			accumY /= this.numParasprites;
			accumH /= this.numParasprites;
			accumV /= this.numParasprites;
			// Pan follows the mean horizontal speed (±8 maps to full left or right); pitch follows
			// mean vertical speed, limited to 0.2 to 1.6.
			this.sound.setPan(Calc.limit(accumH/8.0, -1.0, 1.0));
			this.sound.setFrequency(Calc.limit(1.0 + accumV/5.0, 0.2, 1.6));

			//Test collision against Applejacks.
			for(Pinkie p2 : Pinkie.pinkies) {
				// Contact range is 29 plus half the radius, e.g. 53 units with all 48 parasprites.
				if(Calc.dist(accumX, accumY, p2.pos.x(), p2.pos.y()) < 29.0+this.radius/2.0) {
					//They collided accumulatively.
					int hit = 0;
					int panim = p2.anim;

					// Jumping ponies and the flag holder are never touched, and nothing collides
					// while falling or spawning.
					if(!(panim == Pinkie.JUMP || this.phase == 4 || this.phase == 0 || p2 == Pinkie.flagHolder)) {
						if(this.dangerous && panim != Pinkie.DUCK) {
							//Damage them.
							hit++;

							// The charge deals 1 damage, other dangerous phases deal 2; ducking
							// avoids both.
							if(this.phase == 7) {
								//Flutterhit
								p2.hit(1);
							} else {
								p2.hit(2);
							}
						} else if(panim == Pinkie.RUN) {
							//Bop if stomped.
							hit++;

							// A running pony bumps the swarm, dealing 2 damage in fever and 1
							// otherwise.
							p2.hit(0);
							hit(PataController.me.isFever() ? 2 : 1);
						} else if(panim == Pinkie.DUCK && this.phase == 7) {
							//Reflect when flying towards.
							for(int i = 0; i < this.numParasprites; i++) {
								// Ducking under the charge throws everything to the right and ends
								// danger through a bounce.
								this.parasprites[i].speed.set(16.0 + 2.0*Math.random(), -3.0 - 5.0*Math.random(), 0.0);
							}
							this.speed.set(4.0, -4.0, 0.0);
							this.pos.x(p2.pos.x() + 128.0);
							this.dangerous = false;
							this.phase = 5;
							Audio.get("blow1").play();
						}
						if(hit != 0) {
							Audio.get("blow2").play();
						}
					}
				}
			}
		}

		super.step();
	}

	/**
	 * Called when the player damages the entity. Damage ranges 0-2.
	 * @post quantity of parasprites lowered, if fewer than 24 parasprites are left it rolls away
	 */
	private void hit(int damage) {
		// A hit within 32 units of the goal ends the roll early and resumes spawning.
		if(this.phase == 8 && this.pos.x() > this.goalX - 32) {
			//Stop rolling away when hit near the goal.
			this.phase = 0;
		} 

		//Make them recoil.
		for(int i = 0; i < this.numParasprites; i++) {
			Parasprite p = this.parasprites[i];
			// Recoil grows with damage: up to ±4 units of speed per damage point on each axis.
			p.speed.add(damage*8*(Math.random() - 0.5), damage*8*(Math.random() - 0.5), 0.0);
		}

		//Shrink the mass.
		this.life -= damage;
		// Example: life 3 and three 1-damage hits remove one parasprite. Removing the last slot
		// keeps active ones packed at 0..numParasprites−1.
		if(this.life <= 0 && this.numParasprites > 0) {
			this.parasprites[this.numParasprites-1].destroy();
			new Explosion(this.parasprites[this.numParasprites-1].pos.clone());
			this.parasprites[this.numParasprites-1] = null;

			this.numParasprites--;
			this.radius -= 0.66;
			this.life = 2;
		}

		//Roll away.
		if(this.numParasprites < MAX_PARASPRITES/2 && !this.rolledAway) {
			this.rolledAway = true;
			this.phase = 8;
			// A jump still pending from the crouch would override the roll-away.
			this.alarm[0] = 0;
			// Places the goal 960 units ahead, with rocks at 480 and a hill at 640 along the way.
			this.goalX = (int)this.pos.x() + 960;
			this.xScale = 1.0f;
			this.yScale = 1.0f;
			this.ground = true;
			this.speed.set(0.0, 0.0, 0.0);

			Rock.rockPile((int)this.pos.x() + 480);
			Scenery.spawn((int)this.pos.x() + 640, "hill");
		}

		//Delete if depleted.
		if(this.numParasprites == 0) {
			this.destroy();
		}
	}

	@Override
	public void alarm(int index) {
		// Ends the squash wait with an upward launch at 16 units per frame.
		if(index == 0) {
			//Jump up.
			this.ground = false;
			this.speed.set(0.0, -16.0, 0.0);
			this.phase = 3;
		} else if(index == 1) {
			//No longer dangerous.
			this.dangerous = false;
		}
	}
	
	@Override
	public V3D getPosition() {
		return this.pos;
	}

	@Override
	public void render() {
		GFX.unitSphere2.render(this.pos, 16);
	}
}
