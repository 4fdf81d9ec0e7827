/*
 * Gilda is a boss enemy timed to the rhythm beat. Each frame, step() counts down timers and fires
 * any action scheduled for a beat. It also picks a new mode on certain IDLE beats and settles
 * contact with every Pinkie. Then it applies flight or fall physics, and anim() eases the leg
 * pose. tailUpdate() steers the tail before Entity.step() runs. mode decides where she heads and
 * anim decides her pose and how hits land. targetX, targetY and returnTargetX are shared by step,
 * hit and alarm.
 */
package game;

import audio.Audio;

import calc.Calc;
import calc.V3D;

import graphics.GFX;
import graphics.Tex;

import java.util.ArrayList;

import javax.media.opengl.GL2;

import mechanics.Entity;
import mechanics.Scene;

public class Gilda extends Entity implements TailParent, Enemy {
	/**
	 * Values for anim; they choose the pose in anim(), and hit() ignores JUMP and DEAD.
	 */
	static final int STAND = 0;
	static final int WALK  = 1;
	static final int JUMP  = 2;
	static final int RUN   = 3;
	static final int DUCK  = 4;
	static final int DEAD  = 5;

	/**
	 * Values for mode, the behaviour state advanced in step().
	 */
	static final int IDLE   = 0;
	static final int MARCH  = 1;
	static final int FLY    = 2;
	static final int ATTACK = 3;
	static final int DEFEND = 4;

	/**
	 * Latest constructed instance; destroy() sets it back to null.
	 */
	static Gilda me;

	final static double
		RADIUS = 29;

	double
		headImg = 0,
		bodyImg = 0,
		wingImg = 0,
		headRot = 0;

	int
		anim   = STAND,
		mode   = IDLE;

	// position of legs
	double
		bwalk = 0.18, fwalk = 0.32;
	/**
	 * Frames per walk cycle: bwalk and fwalk each advance 1/walkTime per frame.
	 */
	int
		walkTime = 20;
	/**
	 * Run cycle phase in [0,1), advanced 1/runTime per frame in anim().
	 */
	double
		runPhase = 0;
	int
		runTime = 15;

	// blink timer
	int
		blinkTimer = 30+(int)(90*Math.random());

	// pony height compensation
	double
		yPlus = 0;

	// static parts
	static Tex
		sB1 = GFX.tex("PonyThigh"),
		sB3 = GFX.tex("PonyRearHoof"),

		sF1 = GFX.tex("PonyElbow"),
		sF3 = GFX.tex("GildaClaw");

	/**
	 * walkSpeed = 32/20*1.2 = 1.92 and runSpeed = 1.92*3.2 = 6.144 px per step; walkTime must be
	 * declared above these initializers.
	 */
	final double
		walkAmplitude = 32,
		walkSpeed  = walkAmplitude/walkTime*1.2,
		runSpeed   = walkSpeed*3.2;

	/**
	 * Per leg, the hoof offset from the hip (x, y) and the hoof frame index (i); anim() rewrites
	 * them and renderLegs draws from them.
	 */
	double
		// back right
		BRx = 6.24, BRy = 0, BRi = 0,
		// back left
		BLx = 0.7599999999999998, BLy = 0, BLi = 0,
		// front right
		FRx = 3.24, FRy = 0, FRi = 0,
		// front left
		FLx =-2.24, FLy = 0, FLi = 0;

	// pony's tail
	Tail
		firstTail;

	// moves here etc
	double
		targetX, returnTargetX, targetY,
		yStart;

	private boolean
		headDown;

	/**
	 * life starts at 60; when it falls below lifeCheckpoint she retreats once and the checkpoint
	 * drops by 20.
	 */
	private int
		life, lifeCheckpoint;

	/**
	 * Alternates the IDLE choice between flying (true) and defending (false).
	 */
	private boolean
		attackSwitch = true;

	/**
	 * timeout drops by one per step and IDLE actions wait for zero; actionBeat is the beat after
	 * which a scheduled action fires, or -1 for none.
	 */
	private int
		timeout, // cooldown before next action
		actionBeat;

	static {
		// these will never change
		sF3.origin.setLocation(7,3);
	}

	/**
	 * yStart records the ground height that ends every jump; the tail is built last because
	 * tailRegen reads color and pos.
	 */
	public Gilda(final V3D pos) {
		super(pos);
		PataController.addEnemy(this);

		life = 60;
		lifeCheckpoint = 40;

		actionBeat = -1;
		yStart = pos.y();
		headDown = false;
		me = this;
		this.targetX = pos.x();
		// targetY -1 means no hover height, so a jump falls under plain gravity.
		this.targetY = -1;
		this.timeout = 120;

		Calc.fill(color, 0.75f, 0.63f, 0.34f, 1.0f);

		GFX.tex("GildaHead").origin.setLocation(13, 24);

		GFX.tex("GildaWing").origin.setLocation(0, 10);

		// create tail
		tailRegen();
	}

	@Override
	public void destroy() {
		super.destroy();
		me = null;
	}

	/**
	 * returnTargetX only ratchets forward to flag holder x + 192. Outside ATTACK and FLY it is
	 * overwritten with targetX, so it keeps the spot to come back to only while she is away.
	 */
	@Override
	public void step() {
		// target pos
		if (Pinkie.flagHolder.pos.x()+192 > returnTargetX)
			returnTargetX = Pinkie.flagHolder.pos.x()+192;

		// keep return pos up to date
		if (mode != ATTACK && mode != FLY)
			returnTargetX = targetX;

		// timeout
		if (timeout > 0) timeout--;

		if (anim != DEAD) {
			// time to do action
			if (actionBeat != -1 &&
				PataController.me.currentBeat > actionBeat) {
				// Ends an 11-beat flight with a roar; alarm 0 later ends the flight, and alarm 1
				// re-arms itself in alarm() to keep roaring.
				if (mode == FLY) {
					// roar
					Audio.get("Roar").play();
					headImg = 3;
					alarm[0] = 45;
					new Roar(pos.clone().add(-30, 0, 0));
					alarm[1] = 5;
				} else if (mode == DEFEND) {
					// switch to attack
					headImg = 3;
					// A defence turns into a charge to 128 px left of the flag holder.
					mode = ATTACK;
					targetX = Pinkie.flagHolder.pos.x()-128;
				}
				actionBeat = -1;
			}

			if (mode == MARCH) {
				// MARCH ends within runSpeed+1 of the target, the band where ground movement below
				// stops.
				if (Math.abs(targetX-pos.x()) <
					runSpeed + 1) {
					// done
					mode = IDLE;
				}
			} else if (mode == IDLE){
				// For non-negative beats the sum is 3 only when currentBeat%4 is 3 and the XOR is
				// true. With userInputOdd false she acts on beats 3, 11, 19; with it true, on
				// beats 7, 15, 23.
				if (timeout <= 0
					&&
					(((PataController.me.currentBeat%4)
					+ ((PataController.me.userInputOdd
					^ ((PataController.me.currentBeat%8)<4))
					? 0 : 4)) == 3)) {

					// time to do something
					if (life < lifeCheckpoint) {
						// run away
						targetX += 320;
						// Example: life 38 under checkpoint 40 moves the target 320 right and sets
						// the checkpoint to 20, so the next retreat needs life below 20.
						lifeCheckpoint -= 20;
						mode = MARCH;
					}
					else if (attackSwitch
							|| (returnTargetX >
							Pinkie.flagHolder.pos.x()+256)) {
						// perform action
						speed.set(0, -4, 0);
						// Moving up at once puts pos above yStart, so the landing check below
						// cannot end the jump in this same step.
						pos.add(speed);

						anim = JUMP;
						mode = FLY;
						headImg = 0;
						targetY = 83;
						actionBeat = PataController.me.currentBeat+11;
						attackSwitch = false;
					} else {
						headImg = 0;
						mode = DEFEND;
						// She defends from 128 px right of the return spot and charges 10 beats
						// later.
						targetX = getReturnX()+128;
						actionBeat = PataController.me.currentBeat+10;
						attackSwitch = true;
					}
				}
			}

			// check for collision with pinkies
			ArrayList<Pinkie> ps = Pinkie.pinkies;
			for (int i=0; i<ps.size(); i++) {
				Pinkie p = ps.get(i);
				if (pos.distance(p.pos) < 58)
				{
					// Dead and jumping pinkies are skipped entirely.
					if (p.anim == Pinkie.DEAD) continue;

					// hit only chooses the sound below: blow1 when neither side was struck hard,
					// blow2 otherwise.
					int hit = 0;
					int panim = p.anim;
					if (panim == Pinkie.JUMP)
						continue;

					// ouch
					if (anim == RUN) {
						hit++;
						// A running Gilda deals 3 unless the pinky is running or attacking while
						// she is not in ATTACK, or the pinky holds the flag; other contacts call
						// hit(0).
						p.hit(((panim == Pinkie.RUN
								|| p.mode == Pinkie.ATTACK) && mode != ATTACK)
								|| (p == Pinkie.flagHolder) ? 0 : 3);
					} else
						p.hit(0);

					// Gilda is hurt when the pinky runs or she is attacking, never while
					// defending. Fever doubles the damage to 2.
					if ((panim == Pinkie.RUN || mode == ATTACK)
							&& mode != DEFEND) {
						// Her hit() switches anim to JUMP, so later pinkies in this loop get
						// hit(0) and cannot hurt her again this step.
						hit++;
						if (PataController.me.isFever())
							hit(2);
						else
							hit(1);
					}


					if (hit == 0) Audio.get("blow1").play();
					else Audio.get("blow2").play();
				}
			}
		}

		// if dead die and fall
		if (anim == DEAD) {
			// The corpse gains 0.25 downward speed per step; past y 240 it explodes at ground
			// level and is removed.
			speed.p[1] += 0.25;

			if (pos.y() > 240) {
				new Explosion(pos.clone().y(PataController.GND_Y));
				destroy();
			}
		} else {
			// if flying stuff
			if (anim == JUMP) {
				// targetY -1 gives a ballistic arc; otherwise she hovers toward targetY and 224 px
				// right of the flag holder.
				if (targetY == -1) {
					// regular flying
					wingImg = 0;
					speed.p[1] += 0.25;
				} else {
					// fly to point
					wingImg += 0.2;
					// Wing frames run 0, 1, 2 once, then loop between 1 and 2.
					if (wingImg >= 3)
						wingImg -= 2;

					targetX = Pinkie.flagHolder.pos.x()+224;

					// y moving
					if (pos.y() > targetY)
						speed.p[1] -= 0.25;
					else
						speed.p[1] += 0.25;

					// y speed correct
					if (Math.abs(pos.p[1]-targetY) < 4
							&& Math.abs(speed.p[1]) < 0.4)
						speed.p[1] = 0;

					// x moving
					if (pos.x() > targetX)
						speed.p[0] -= 0.2;
					if (pos.x() < targetX)
						speed.p[0] += 0.2;

					// Damping makes a steady push level off: 0.2/0.075 ≈ 2.67 in x and 0.25/0.1 =
					// 2.5 in y.
					speed.p[0] /= 1.075;
					speed.p[1] /= 1.1;
				}

				// land again
				if (pos.y() >= yStart) {
					// Landing snaps to yStart and stops all motion, which also ends a knockback
					// from hit().
					speed.set(0, 0, 0);
					pos.y(yStart);
					anim = STAND;
					headImg = 0;
				}
			}

			if (anim != JUMP) {
				wingImg = 0;
				// if not far enough from target move towards it
				if (Math.abs(targetX-pos.x()) >
					runSpeed) {

					// A chasing Gilda plays the RUN leg cycle and moves at runSpeed
					// (32/20*1.2*3.2 = 6.144 per step).
					anim = RUN;
					// Facing follows direction; setXScale rebuilds the tail on every flip.
					if (pos.x() > targetX) {
						setXScale(-1);
						pos.p[0] -= anim == RUN ? runSpeed : walkSpeed;
					} else {
						setXScale(1);
						pos.p[0] += anim == RUN ? runSpeed : walkSpeed;
					}
				} else {
					// back to return position
					if (mode == ATTACK) {
						// A finished charge heads back to the saved return spot and reopens IDLE.
						headImg = 0;
						targetX = getReturnX();
						mode = IDLE;
					}

					// flag holders
					if (mode == DEFEND)
						anim = DUCK;
					else
						anim = STAND;
					setXScale(-1);
				}
			}

			// animate head
			blinkTimer--;
			// Blink frame 1 shows for the last three steps of each countdown; frames 2 and up are
			// left as set.
			if (headImg < 2)
				headImg = blinkTimer < 3 ? 1 : 0;
			if (blinkTimer <= 0)
				blinkTimer = 30+(int)(90*Math.random());
		}

		// do animations
		anim();
		// The tail follows this step's pose before Entity.step() runs.
		tailUpdate();

		super.step();
	}

	private double getReturnX() {
		return returnTargetX;
	}

	public void die() {
		// let's go
		new Explosion(pos.clone());
		// Adds (4,-4) to the current speed; step() then applies gravity until y passes 240.
		speed.add(4, -4, 0);
		anim = DEAD;
		headImg = 2;
	}

	/**
	 * Tail segments spawn offset by xScale, so only a change of facing rebuilds the tail.
	 */
	private void setXScale(int i) {
		boolean
			changed = false;
		if (xScale != i) changed = true;
		xScale = i;
		if (changed)
			tailRegen();
	}

	/**
	 * Most targets are eased as (old*2 + target)/3; e.g. BRy heading to -6 reads -2, then -3.33,
	 * then -4.22.
	 */
	private void anim() {
		if (anim == DEAD) {
			// dead
			bodyImg = 1;
			headImg = 2;
			// headRot settles at 30° ((h+60)/3 = h), while angle gains 9° per frame.
			headRot = (headRot + Calc.toRad(60))/3;
			angle = (float)(angle + Calc.toRad(9));

			bwalk = 0.18;
			fwalk = 0.32;

			double up = -6;
			// up is subtracted here, so yPlus moves toward +6.
			yPlus = (yPlus*2-up)/3;

			up = -6;
			BRx = 6.24 - 8;
			BRy = (BRy*2+up)/3;
			BRi = 2;
			BLx = -7.24;
			BLy = (BLy*2+up)/3;
			BLi = 2;

			up = -14;
			FRx = 3.24 - 2;
			FRy = (FRy*2+up+8)/3;
			FRi = 3;
			FLx = -2.24;
			FLy = (FLy*2+up+8)/3;
			FLi = 3;
		} else if (anim == DUCK) {
			// flag holding
			bodyImg = 5;
			headImg = 2;
			// headRot settles at -45°.
			headRot = (headRot + Calc.toRad(-90))/3;

			bwalk = 0.18;
			fwalk = 0.32;

			double up = -14;
			yPlus = (yPlus*2-up)/3;

			BRx = 10.24;
			BRy = (BRy*2+up)/3;
			BRi = 0;
			BLx = 4.76;
			BLy = (BLy*2+up)/3;
			BLi = 0;

			FRx = 3.24 - 2;
			FRy = (FRy*2+up+8)/3;
			FRi = 3;
			FLx = -2.24;
			FLy = (FLy*2+up+8)/3;
			FLi = 3;
		} else if (anim == STAND) {
			yPlus = 0;
			if (headDown)
				headRot = (headRot*2+Calc.toRad(-30))/3;
			else
				headRot = headRot/3;

			bwalk = 0.18;
			fwalk = 0.32;

			BRx = 6.24;  BRy = 0; BRi = 0;
			BLx = 0.7599999999999998;  BLy = 0; BLi = 0;
			FRx = 3.24;  FRy = 0; FRi = 0;
			FLx =-2.24;  FLy = 0; FLi = 0;

			bodyImg = 0;
		} else if (anim == WALK) {
			// Bobs 1 px while beatTimer is under 15.
			yPlus = PataController.beatTimer<15 ? 1:0;
			if (headDown)
				headRot = (headRot*2+Calc.toRad(-20))/3;
			else
				headRot = headRot/3;

			// bring legs down one by one
			double
				plusLift, minusLift;	// lift to next
			int sign, weight = 1; int lift = 3;

			// bwalk in [0,1) times 4 gives body frames 0 to 3.
			bodyImg = bwalk*4;

			// back
			bwalk += 1.0/walkTime;
			if (bwalk >= 1)
				bwalk -= 1;

			// front
			fwalk += 1.0/walkTime;
			if (fwalk >= 1)
				fwalk -= 1;

			// Each half cycle one leg of the pair moves +1.6 px per frame and is eased halfway
			// toward a lift of -3, while the other moves -1.6 and settles to 0.
			if (bwalk < 0.5) {
				sign = -1;
				minusLift = -lift; plusLift = 0;
				BLi = 1; BRi = 0;
			} else {
				sign = 1;
				plusLift = -lift; minusLift = 0;
				BLi = 0; BRi = 1;
			}

			// back right
			BRx += sign*(walkAmplitude/walkTime);
			BRy = (BRy*weight + plusLift)/(weight+1);
			// back left
			BLx -= sign*(walkAmplitude/walkTime);
			BLy = (BLy*weight + minusLift)/(weight+1);


			if (fwalk < 0.5) {
				sign = -1;
				minusLift = -lift; plusLift = 0;
				FLi = 0; FRi = 1;
			} else {
				sign = 1;
				plusLift = -lift; minusLift = 0;
				FLi = 1; FRi = 0;
			}

			// front right
			FRx -= sign*(walkAmplitude/walkTime);
			FRy = (FRy*weight + minusLift)/(weight+1);
			// front left
			FLx += sign*(walkAmplitude/walkTime);
			FLy = (FLy*weight + plusLift)/(weight+1);
		} else if (anim == JUMP) {
			yPlus = 0;
			bwalk = 0.18;
			fwalk = 0.32;

			// Rising faster than 0.1 eases halfway to a tucked pose; otherwise a third of the way
			// to the falling pose.
			if (speed.p[1] <= -0.1) {
				BRx = 
					(BRx*1+3+2.24+1)/2;
				BRy = (BRy*1+2)/2;
				BLx = (BLx*1+3)/2;
				BLy = (BLy*1+3)/2;

				FRx = (FRx*1+8)/2;
				FRy = (FRy*1+-5)/2;
				FLx = (FLx*1+-2.24)/2;
				FLy = (FLy*1+-3)/2;

				headRot = (headRot*1+Calc.toRad(10))/2;
			} else {
				headRot = (headRot*2-Calc.toRad(30))/3;

				// back right
				BRx = (BRx*2+8)/3;
				BRy = (BRy*2+-4)/3;
				// back left
				BLx = (BLx*2+3)/3;
				BLy = (BLy*2+1)/3;

				FRx = (FRx*2+8)/3;
				FRy = (FRy*2+1)/3;
				FLx = (FLx*2+-2.24)/3;
				FLy = (FLy*2+0)/3;
			}

			// Hooves use frame 1 while moving up.
			BRi = FRi = speed.p[1] < 0 ? 1 : 0;
			BLi = FLi = speed.p[1] < 0 ? 1 : 0;
		} else if (anim == RUN) {
			yPlus = 0;
			headRot = (headRot*2+Calc.toRad( runPhase > 0.5 ? -35:-22 ))/3;

			runPhase += 1.0/runTime;
			runPhase %= 1;

			bodyImg = (runPhase > 0.25 && runPhase < 0.75) ? 4:5;

			// back left
			BLi = (runPhase > 0.25 && runPhase < 0.75) ? 0:2;
			// x is a continuous triangle wave: 48*(phase-0.22) climbs from -10.56 at 0 to 13.44 at
			// 0.5, then 48*(0.78-phase) returns to -10.56 at 1.
			if (runPhase < 0.5)
				BLx = (48)*((0.03+runPhase) - 0.25);
			else
				BLx = (48)*(0.78 - runPhase);

			// The hoof lifts to -3 except between 0.5 and 0.75, when it eases to 0; y moves
			// halfway per frame.
			double dropY = -3;
			if (runPhase > 0.5 && runPhase < 0.75)
				dropY = 0;
			BLy = (BLy + dropY)/2;

			// back right
			double arunPhase = runPhase - 0.15;
			if (arunPhase < 0) arunPhase += 1;

			double brunPhase = runPhase - 0.3;
			if (brunPhase < 0) brunPhase += 1;

			BRi = (arunPhase > 0.25 && arunPhase < 0.75) ? 0:2;
			if (arunPhase < 0.5)
				BRx = (48)*((0.03+arunPhase) - 0.25);
			else
				BRx = (48)*(0.78 - arunPhase);

			dropY = -3;
			if (arunPhase > 0.5 && arunPhase < 0.75)
				dropY = 0;
			BRy = (BRy + dropY)/2;


			FRi = (arunPhase > 0.25 && arunPhase < 0.75) ? 0:2;
			// Front legs use -0.01 and 0.74, giving a range of -12.48 to 11.52.
			if (arunPhase < 0.5)
				FRx = (48)*((-0.01+arunPhase) - 0.25);
			else
				FRx = (48)*(0.74 - arunPhase);

			dropY = -3;
			if (arunPhase > 0.5 && arunPhase < 0.75)
				dropY = 0;
			FRy = (FRy + dropY)/2;

			FLi = (brunPhase > 0.25 && brunPhase < 0.75) ? 0:2;
			if (brunPhase < 0.5)
				FLx = (48)*((-0.01+brunPhase) - 0.25);
			else
				FLx = (48)*(0.74 - brunPhase);

			dropY = -3;
			if (brunPhase > 0.5 && brunPhase < 0.75)
				dropY = 0;
			FLy = (FLy + dropY)/2;
		}
	}

	/**
	 * Returns early while airborne or dead, so a knockback cannot be stacked. Damage counts only
	 * when positive and not ducking. Any accepted call launches her at (2,-3) into JUMP and
	 * retargets the return spot.
	 */
	public void hit(int damage) {
		if (anim == JUMP
			|| anim == DEAD) return;

		if (damage > 0 && anim != DUCK) {
			this.life -= damage;
			Audio.get("GildaHurt"+(1+(int)(2*Math.random())))
				.play();
		}

		speed.set(2, -3, 0);
		pos.add(speed);
		anim = JUMP;
		headImg = 2;
		targetX = getReturnX();

		// Death is checked after the knockback, so die() adds (4,-4) to (2,-3), giving (6,-7).
		if (life <= 0) die();
	}

	/**
	 * (dx,dy) is the body axis from angle mirrored by xScale, and (px,py) is its normal. The root
	 * sits 9 px back along the axis and -2+yPlus along the normal.
	 */
	private void tailUpdate() {
		double
			dx = Math.cos(angle), dy = -Math.sin(angle),
			px = -dy, py = dx;
		dx *= xScale;
		dy *= xScale;

		// tail base relative to body position
		firstTail.pos.p[0] = pos.x()+
			(-9)*dx + (-2+yPlus)*px;
		firstTail.pos.p[1] = pos.y()+
			(-9)*dy + (-2+yPlus)*py;

		// set speed of this to steer tail
		firstTail.x = new V3D(
			-1.2*dx - 1.2*px,
			-1.2*dy - 1.2*py, 0);
		// The root's speed is body speed plus the steering vector; the next three links get it at
		// weights 1.2, 0.8 and 0.3 to curl the tail.
		firstTail.speed.set(speed);
		firstTail.speed.p[0] += firstTail.x.x();
		firstTail.speed.p[1] += firstTail.x.y();

		// next is null during tailRegen's first call; once linked, at least three more links are
		// assumed.
		if (firstTail.next != null) {
			// give some curl to tail
			firstTail.next.speed.add(firstTail.x, 1.2);
			firstTail.next.next.speed.add(firstTail.x, 0.8);
			firstTail.next.next.next.speed.add(firstTail.x, 0.3);
		}
	}

	/**
	 * Removes each Tail whose parent is this, then builds nine links. Index 0 sits at depth -1 and
	 * indices 1..8 at depths -2..-9. Each spawns 1 px behind (by xScale) and 2 px below the last,
	 * linked both ways.
	 */
	private void tailRegen() {
		// destroy old tail
		Entity[] es = Scene.getInstances();
		for (Entity e: es) {
			if (e instanceof Tail
				&&
				((Tail) e).parent == this) {
				e.destroy();
			}
		}

		// and create new one
		int depth = -1;
		firstTail = new Tail(
			new V3D(0,0,0),
			color, true, this, 0, 9);
		firstTail.setDepth(depth);

		// Places the root before the other links spawn from it.
		tailUpdate();

		// +tail depth
		Tail p = firstTail;
		for (int n=1;n<=8;n++) {
			depth--;
			Tail i = new Tail(
				new V3D(p.pos.x()-1f*xScale,p.pos.y()+2,0),
				color, false, this, n, 9);
			i.setDepth(depth);
			p.next = i;
			i.prev = p;
			p = i;
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		// The inner push holds the body transform and is popped before the tail, whose vertices
		// use the links' world positions.
		gl.glPushMatrix();
			gl.glPushMatrix();
			{
				// move to object position
				gl.glTranslated(pos.x(), pos.y(), pos.z());
				gl.glRotated(Calc.toDeg(angle),0,0,-1);
				gl.glScaled(xScale, 1, 1);
				gl.glTranslated(-12, -15+yPlus, 0);

				// Half-shaded legs offset by -1 and +1 go behind the body; the left pair is drawn
				// again at full shade after it.
				renderLegs(-1, 0, false, 0.5f);
				renderLegs(1, 0, false, 0.5f);

				renderLegs(-1, 0, true, 0.5f);
				renderLegs(1, 0, true, 0.5f);

				// body
				gl.glColor4fv(color,0);
				GFX.drawTexture(GFX.tex("PonyBody"),
					(int)bodyImg, 0, 0, 0, 3, 1, 1, 0f);

				renderLegs(0, 0, false, 1);

				// head
				gl.glColor4fv(GFX.WHITE,0);
				// Body frames 4 and 5 move the head origin to (33, 8) instead of (22, 0).
				GFX.drawTexture(GFX.tex("GildaHead"), (int)headImg,
					9+(bodyImg < 4 ? 13:24),
					17+(bodyImg<4?-17:-9), 0, 3, 1, 1, (float)headRot);

				// wing
				gl.glColor4fv(color,0);
				GFX.drawTexture(GFX.tex("GildaWing"), (int)wingImg,
						0,0,0,3,1,1,0f);
			}
			gl.glPopMatrix();

			// tail
			gl.glColor4fv(color,0);
			{
				Tex gildaTail = GFX.tex("GildaTail");
				gildaTail.enable(0);
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);

				Tail
					curr = firstTail;
				double
					tailRadius = 7;
				int i = 0;
				// Walks nine links through next, placing two vertices 7 px either side of each
				// link's direction; u runs from 1 at the root to 0 at the tip.
				for (;i<=8; i++) {
					float cx = 1 - i/8.0f;
					double
					dx = tailRadius*Math.cos(curr.dir
						+ Math.PI/2),
					dy = -tailRadius*Math.sin(curr.dir
						+ Math.PI/2);

					// v swaps with xScale so the strip's texture side matches the facing.
					gl.glTexCoord2f(gildaTail.xMult*cx, gildaTail.yMult*(0.5f+(xScale/2f)));
					gl.glVertex2d(curr.pos.x()+dx,
							curr.pos.y()+dy);
					gl.glTexCoord2f(gildaTail.xMult*cx, gildaTail.yMult*(0.5f-(xScale/2f)));
					gl.glVertex2d(curr.pos.x()-dx,
							curr.pos.y()-dy);

					curr = curr.next;
				}

				gl.glEnd();
				gl.glDisable(GL2.GL_TEXTURE_2D);
			}
		gl.glPopMatrix();
	}

	/**
	 * right picks the BR/FR pair, otherwise BL/FL. Each thigh is rotated toward its hoof at (X,
	 * Y+13) from the hip, and the hoof frame is drawn there. The back leg has its own push so the
	 * front leg restarts from the pair origin.
	 */
	private void renderLegs(int x, int y, boolean right, float shade) {
		double
			bx = -8, fx = 9,
			dy = 13, ox = 12, oy = 15;
		GFX.gl.glColor3f(color[0]*shade, color[1]*shade, color[2]*shade);
		GL2 gl = GFX.gl;
		if (right) {
			// pony back right leg
			gl.glPushMatrix();
			{
				gl.glTranslated(x, y, 0);

				// thigh
				gl.glPushMatrix();
				{
					gl.glTranslated(ox + bx, oy, 0);

					// ponyWalk thigh
					GFX.drawTexture(sB1, 0, 0,0,0,
						3, 1, 1, (float)Calc.dir(0,0,BRx, BRy+dy));
					gl.glTranslated(BRx, BRy+dy, 0);
					GFX.drawTexture(sB3, (int)BRi, 0,0,0,
						3, 1, 1, 0f);
				}
				gl.glPopMatrix();

				// front leg
				gl.glTranslated(ox + fx, oy, 0);
				GFX.drawTexture(sF1, 0, 0,0,0,
						3, 1, 1, (float)Calc.dir(0,0,FRx, FRy+dy));
				gl.glTranslated(FRx, FRy+dy, 0);
				// Claws get a grey tint at the current shade instead of the coat colour.
				GFX.gl.glColor3f(1*shade, 1*shade, 1*shade);
				GFX.drawTexture(sF3, (int)FRi, 0,0,0,
					3, 1, 1, 0f);
			}
			gl.glPopMatrix();
		} else {
			// pony back left leg
			gl.glPushMatrix();
			{
				gl.glTranslated(x, y, 0);

				// thigh
				gl.glPushMatrix();
				{
					gl.glTranslated(ox + bx, oy, 0);

					// ponyWalk thigh
					GFX.drawTexture(sB1, 0, 0,0,0,
						3, 1, 1, (float)Calc.dir(0,0, BLx, BLy+dy));
					gl.glTranslated(BLx, BLy+dy, 0);
					GFX.drawTexture(sB3, (int)BLi, 0,0,0,
						3, 1, 1, 0f);
				}
				gl.glPopMatrix();

				// front leg
				gl.glTranslated(ox + fx, oy, 0);
				GFX.drawTexture(sF1, 0, 0,0,0,
						3, 1, 1, (float)Calc.dir(0,0, FLx, FLy+dy));
				gl.glTranslated(FLx, FLy+dy, 0);
				GFX.gl.glColor3f(1*shade, 1*shade, 1*shade);
				GFX.drawTexture(sF3, (int)FLi, 0,0,0,
					3, 1, 1, 0f);
			}
			gl.glPopMatrix();
		}
	}

	@Override
	public void alarm(int n) {
		// Alarm 0 ends the flight: gravity resumes, she moves right at 4 and heads to
		// returnTargetX. IDLE actions then wait 180 steps.
		if (n == 0) {
			targetY = -1;
			speed.set(4, 0, 0);
			headImg = 0;
			this.mode = IDLE;
			timeout = 180;
			targetX = returnTargetX;
			alarm[1] = 0;
		} else if (n == 1) {
			// Re-arms itself at 5, each time spawning a Roar 30 px left of her.
			new Roar(pos.clone().add(-30, 0, 0));
			alarm[1] = 5;
		}

		if (n == 6) {
			headImg = 0;
			headDown = false;
		}
	}

	@Override
	public V3D getPosition() {
		// Returns the live pos vector, not a copy.
		return pos;
	}

	@Override
	public double getXScale() {
		return xScale;
	}

	@Override
	public boolean isTwitching() {
		return false;
	}
}
