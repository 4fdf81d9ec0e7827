/*
 * Pinkie is a marching unit in a rhythm game. The static all* methods walk the shared pinkies list
 * and pass each player command, beat, win or fail to every unit. The unit holding the flag reacts
 * at once. The others schedule an alarm with a random delay, so their replies come staggered.
 * step() moves each unit toward targetX and picks an animation from mode and position. anim() then
 * eases the leg, head and body pose, tailUpdate() anchors a nine-segment tail chain, and render()
 * draws the health bar, legs, body, head, flag and a textured tail strip.
 */
package game;

import audio.Audio;
import audio.StupidClip;

import calc.Calc;
import calc.V3D;

import graphics.GFX;
import graphics.Tex;

import java.util.ArrayList;

import javax.media.opengl.GL2;

import main.Main;

import mechanics.Entity;
import mechanics.Scene;

/**
 * Implements TailParent so that its Tail segments can read the facing (getXScale) and the twitch
 * state.
 */
public class Pinkie extends Entity implements TailParent {
	
	/**
	 * anim holds STAND to DEAD and mode holds IDLE to DEFEND.
	 */
	static final int STAND = 0;
	static final int WALK = 1;
	static final int JUMP = 2;
	static final int RUN = 3;
	static final int DUCK = 4;
	static final int DEAD = 5;
	static final int IDLE = 0;
	static final int MARCH = 1;
	static final int FLINCH = 2;
	static final int ATTACK = 3;
	static final int DEFEND = 4;
	
	/**
	 * Passed to every Tail segment when tailRegen builds the chain, and used again as the colour
	 * of the hair and tail drawing.
	 */
	float[] hairColor = new float[]{1,0.45f,0.75f,1};
	static final double RADIUS = 29;
	
	/**
	 * Frame index for the head and its hair, truncated to int in render. The code sets it to 0, 1
	 * or 2.
	 */
	double headImg = 0;
	double headRot = 0;
	/**
	 * Set with a 50% chance by alarm 4 and cleared by alarm 6 thirty ticks later. While set, STAND
	 * and WALK ease the head downward.
	 */
	private boolean headDown = false;
	
	/**
	 * Set back to 0 on each even beat by beat(). WALK bobs the body for its first 15 ticks, and
	 * the flag swings through one full sine period every 30 ticks.
	 */
	int beatTimer;
	
	/**
	 * Each leg has a hoof offset (x, y) from its hip and a hoof frame (i). BR/BL are the back legs
	 * and FR/FL the front legs. These starting values are the rest pose, which step and anim
	 * restore.
	 */
	double BRx = +6.24;
	double BRy = +0;
	double BRi = 0;
	
	double BLx = 0.7599999999999998;
	double BLy = 0;
	double BLi = 0;
	
	double FRx = 3.24;
	double FRy = 0;
	double FRi = 0;
	
	double FLx = -2.24;
	double FLy = 0;
	double FLi = 0;
	
	int anim = STAND;
	int mode = IDLE;
	/**
	 * Gait phases in [0,1) for the back and front legs. They start 0.14 apart, so the front pair
	 * runs ahead of the back pair in the cycle.
	 */
	double bwalk = 0.18;
	double fwalk = 0.32;
	/**
	 * Ticks per full walk cycle. walkSpeed is derived from it.
	 */
	int walkTime = 20;
	double runPhase = 0;
	int runTime = 15;
	/**
	 * Counts down 30 to 119 ticks between blinks. The eye shows frame 1 while the count is 2, 1
	 * and 0, which is three ticks, then the count is redrawn.
	 */
	int blinkTimer = 30 + (int)(Math.random()*90);
	/**
	 * Vertical offset added to the body drawing and to the tail anchor.
	 */
	double yPlus = 0;
	double eyeImg = 0;
	double bodyImg = 0;
	public boolean thrownFlag;
	private boolean twitching;
	double targetX;
	/**
	 * Ground height taken at construction. A jump ends when the unit falls back to it.
	 */
	double yStart;
	
	/**
	 * Head of a doubly linked chain of nine Tail segments with indices 0 to 8. tailRegen replaces
	 * the whole chain.
	 */
	Tail firstTail;
	
	/**
	 * A holdsFlag unit becomes the shared flagHolder, so the last one built wins. It gets depth
	 * -1, while the others get depth 0 or 1 at random. tailRegen runs last, after position, facing
	 * and hairColor are in place.
	 */
	public Pinkie(V3D pos, boolean holdsFlag) {
		super(pos);
		yStart = pos.y();
		thrownFlag = false;
		twitching = false;
		headDown = false;
		pinkies.add(this);
		targetX = pos.x();
		if (holdsFlag) {
			flagHolder = this;
			flagType = 0;
			setDepth(-1);
		} else if (Math.random()<0.5) {
			setDepth(1);
		} else {
			setDepth(0);
		}
		Calc.fill(color, 1,0.6f,0.85f, 1);
		Calc.fill(hairColor,1,0.45f,0.75f, 1);
		GFX.tex("PonyHead").origin.setLocation(11, 24);
		GFX.tex("PonyHead").setRepeating(0);
		GFX.tex("PonyEye").origin.setLocation(3, 11);
		GFX.tex("PonyEye").setRepeating(0);
		GFX.tex("PonyHair").origin.setLocation(19, 24);
		GFX.tex("PonyHair").setRepeating(0);
		GFX.tex("PonyBody").setRepeating(0);
		tailRegen();
	}

	/**
	 * Starts at 6. The health bar shows life/6.
	 */
	private int life = MAX_LIFE;
	private static final int MAX_LIFE = 6;
	/**
	 * hit sets it to 1 and each step lowers it by 1/90, so the bar lasts 90 ticks. Its alpha,
	 * min(1, 3t), stays full for 60 ticks and fades over the last 30.
	 */
	private double damageTimer;
	
	@Override
	public void destroy() {
		super.destroy();
	}
	
	@Override
	public void step() {
		beatTimer++;
		if (damageTimer > 0) {
			damageTimer -= 1.0/90;
		}
		if (anim == DEAD) {
			// A dead unit falls with gravity 0.25 per tick. Once below y 240 it explodes at ground
			// height, leaves the list and destroys every segment of its tail.
			speed.p[1] += 0.25; 
			if (pos.y() > 240) {
				new Explosion(pos.clone().y(PataController.GND_Y));
				destroy();
				pinkies.remove(this);
				for (Tail t = firstTail; t != null; t = t.next) t.destroy();
			}
		} else {
			if (anim == JUMP) {
				speed.p[1] += 0.25;
				// Landing: on reaching yStart the unit snaps back to it, stops, and returns to
				// STAND with a neutral face.
				if (pos.y() >= yStart) {
					speed.set(0,0,0);
					pos.y(yStart);
					anim = STAND;
					headImg = 0;
					eyeImg = 0;
				}
			}
			if (anim != JUMP) {
				// The threshold is runSpeed (6.144) even when walking. Within that distance the
				// unit stops instead of stepping past the target and turning back.
				if (Math.abs(targetX - pos.x()) > runSpeed) {
					if (mode == MARCH) {
						// Coming into WALK from another animation resets the legs and phases, so
						// every walk starts from the same point in the cycle.
						if (anim != WALK) {
							bwalk = 0.18;
							fwalk = 0.32;
							BRx = +6.24;
							BRy = +0;
							BRi = 0;
							BLx = 0.7599999999999998;
							BLy = 0;
							BLi = 0;
							FRx = 3.24;
							FRy = 0;
							FRi = 0;
							FLx = -2.24;
							FLy = 0;
							FLi = 0;
						}
						anim = WALK;
					} else {
						anim = RUN;
					}
					// Faces the direction of travel. A change of facing also rebuilds the tail
					// through setXScale.
					if (pos.x() > targetX) {
						setXScale(-1);
						pos.p[0] -= anim == RUN ? runSpeed : walkSpeed;
					} else {
						setXScale(1);
						pos.p[0] += anim == RUN ? runSpeed : walkSpeed;
					}
				} else {
					// An attack ends on arrival. The unit goes back to a spot near the flag holder
					// and becomes IDLE.
					if (mode == ATTACK) {
						eyeImg = 0;
						headImg = 0;
						// Picks a point from 128 px behind to 72 px ahead of the flag holder's
						// target.
						targetX = flagHolder.targetX - 128 + Math.random()*200;
						mode = IDLE;
					}
					if (anim == RUN) {
						eyeImg = 0;
						headImg = 0;
					}
					if (mode == DEFEND) {
						anim = DUCK;
					} else {
						anim = STAND;
					}
					setXScale(1);
				}
			}
			blinkTimer--;
			// Frame 2, the closed or scared eye set by other code, is left alone by blinking.
			if (eyeImg < 2) {
				eyeImg = blinkTimer < 3 ? 1 : 0;
			}
			if (blinkTimer <= 0) {
				blinkTimer = 30 + (int)(Math.random()*90);
			}
		}
		anim();
		tailUpdate();
		super.step();
	}
	
	/**
	 * Adds (-8, -6) to the current speed. From here step only applies gravity, and anim spins the
	 * body.
	 */
	private void die() {
		new Explosion(pos.clone());
		speed.add(-8,-6,0);
		anim = DEAD;
		headImg = 2;
		eyeImg = 2;
	}
	
	static Tex sB1;
	static Tex sB3;
	static Tex sF1;
	static Tex sF3;

	/**
	 * The tail is rebuilt only when the facing actually changes, because tailRegen lays out its
	 * segments by xScale.
	 */
	private void setXScale(int i) {
		boolean b = false;
		if (xScale != i)
			b = true;
		xScale = i;
		if (b)
			tailRegen();
	}

	static {
		GFX.tex("Flag").origin.setLocation(2,0);
		sB1 = GFX.tex("PonyThigh");
		sB1.origin.setLocation(4, 5);
		sB1.setRepeating(0);
		sB3 = GFX.tex("PonyRearHoof");
		sB3.origin.setLocation(13, 3);
		sB3.setRepeating(0);
		
		sF1 = GFX.tex("PonyElbow");
		sF1.origin.setLocation(4, 3);
		sF1.setRepeating(0);
		sF3 = GFX.tex("PonyFrontHoof");
		sF3.origin.setLocation(7, 3);
		sF3.setRepeating(0);
	}
	
	/**
	 * Most targets are eased in, not set. The form (old*2 + target)/3 closes a third of the gap
	 * each tick, and /2 closes half of it.
	 */
	private void anim() {
		if (anim == DEAD) {
			eyeImg = 2;
			bodyImg = 1;
			headImg = 2;
			// The form (x + a)/3 settles at a/2, so the head comes to rest at 30°, not 60°.
			// Likewise DUCK settles at -45°.
			headRot = (headRot + Calc.toRad(60))/3;
			// The body turns another 9° every tick while it falls.
			angle = (float)(angle + Calc.toRad(9));
			bwalk = 0.18;
			fwalk = 0.32;
			double up = -6;
			yPlus = (yPlus*2 - up)/3;
			up = -6;
			BRx = +6.24 - 8;
			BRy = (BRy*2 + up)/3;
			BRi = 2;
			BLx = 0.76 -8;
			BLy = (BLy*2 + up)/3;
			BLi = 2;
			up = -14;
			FRx = 3.24 - 2;
			// Front hooves settle at up + 8, that is -6 here.
			FRy = (FRy*2 + up + 8)/3;
			FRi = 3;
			FLx = -2.24;
			FLy = (FLy*2 + up + 8)/3;
			FLi = 3;
		} else if (anim == DUCK) {
			eyeImg = 2;
			bodyImg = 5;
			headImg = 2;
			headRot = (headRot + Calc.toRad(-90))/3;
			bwalk = 0.18;
			fwalk = 0.32;
			double up = -14;
			yPlus = (yPlus*2 - up)/3;
			BRx = +6.24 + 4;
			BRy = (BRy*2 + up)/3;
			BRi = 0;
			BLx = 0.76 + 4;
			BLy = (BLy*2 + up)/3;
			BLi = 0;
			FRx = 3.24 - 2;
			FRy = (FRy*2 + up + 8)/3;
			FRi = 3;
			FLx = -2.24;
			FLy = (FLy*2 + up + 8)/3;
			FLi = 3;
		} else if (anim == STAND) {
			yPlus = 0;
			if (headDown) {
				headRot = (headRot*2 + Calc.toRad(-30))/3;
			} else {
				headRot = headRot/3;
			}
			bwalk = 0.18;
			fwalk = 0.32;
			BRx = +6.24;
			BRy = +0;
			BRi = 0;
			BLx = 0.7599999999999998;
			BLy = 0;
			BLi = 0;
			FRx = 3.24;
			FRy = 0;
			FRi = 0;
			FLx = -2.24;
			FLy = 0;
			FLi = 0;
			bodyImg = 0;
		} else if (anim == WALK) {
			// The body rises 1 px for the first 15 ticks after each even beat.
			yPlus = beatTimer < 15 ? 1 : 0;
			if (headDown) {
				headRot = (headRot*2 + Calc.toRad(-20))/3;
			} else {
				headRot = headRot/3;
			}
			int weight = 1;
			int lift = 3;
			// The body frame follows the back gait: bwalk 0 to 0.999 gives frames 0 to 3.
			bodyImg = bwalk*4;
			bwalk += 1.0/walkTime;
			if (bwalk >= 1) bwalk -= 1;
			fwalk += 1.0/walkTime;
			if (fwalk >= 1) fwalk -= 1;
			int sign;
			double minusLift, plusLift;
			// In the first half of the cycle the left back hoof lifts (target -3, frame 1) while
			// the right one plants. Each leg moves 32/20 = 1.6 px per tick, which is 16 px per
			// half cycle.
			if (bwalk < 0.5) {
				sign = -1;
				minusLift = -lift;
				plusLift = 0;
				BLi = 1;
				BRi = 0;
			} else {
				sign = 1;
				plusLift = -lift;
				minusLift = 0;
				BLi = 0;
				BRi = 1;
			}
			BRx += sign*walkAmplitude/walkTime;
			BRy = (BRy*weight + plusLift)/(weight+1);
			BLx -= sign*walkAmplitude/walkTime;
			BLy = (BLy*weight + minusLift)/(weight+1);
			if (fwalk < 0.5) {
				sign = -1;
				minusLift = -lift;
				plusLift = 0;
				FLi = 0;
				FRi = 1;
			} else {
				sign = 1;
				plusLift = -lift;
				minusLift = 0;
				FLi = 1;
				FRi = 0;
			}
			FRx -= sign*walkAmplitude/walkTime;
			FRy = (FRy*weight + minusLift)/(weight+1);
			FLx += sign*walkAmplitude/walkTime;
			FLy = (FLy*weight + plusLift)/(weight+1);
		} else if (anim == JUMP) {
			yPlus = 0;
			bwalk = 0.18;
			fwalk = 0.32;
			// A rising jump (negative y speed) uses a tucked pose with hoof frame 1. Falling uses
			// an outstretched pose with frame 0.
			if (speed.p[1] < 0) {
				BRx = (BRx*1 + 3 + 2.24 + 1)/2;
				BRy = (BRy*1 + 2)/2;
				BLx = (BLx*1 + 3)/2;
				BLy = (BLy*1 + 3)/2;
				FRx = (FRx*1 + 8)/2;
				FRy = (FRy*1 + -5)/2;
				FLx = (FLx*1 + -2.24)/2;
				FLy = (FLy*1 + -3)/2;
				headRot = (headRot*1 + Calc.toRad(10))/2;
			} else {
				headRot = (headRot*2 - Calc.toRad(30))/3;
				BRx = (BRx*2 + 8)/3;
				BRy = (BRy*2 + -4)/3;
				BLx = (BLx*2 + 3)/3;
				BLy = (BLy*2 + 1)/3;
				FRx = (FRx*2 + 8)/3;
				FRy = (FRy*2 + 1)/3;
				FLx = (FLx*2 + -2.24)/3;
				FLy = (FLy*2 + 0)/3;
			}
			BRi = speed.p[1] < 0 ? 1 : 0;
			BLi = speed.p[1] < 0 ? 1 : 0;
			FRi = speed.p[1] < 0 ? 1 : 0;
			FLi = speed.p[1] < 0 ? 1 : 0;
		} else if (anim == RUN) {
			// Gallopish
			yPlus = 0;
			headImg = 2;
			headRot = (headRot*2 + Calc.toRad(runPhase > 0.5 ? -35 : -22))/3;
			
			// Gallop phase wraps modulo 1 and takes runTime ticks per cycle.
			runPhase += 1.0/runTime;
			
			runPhase %= 1;
			
			// Frames 4 and 5 also make render move the head to its forward spot.
			bodyImg = runPhase > 0.25 && runPhase < 0.75 ? 4 : 5;
			
			BLi = runPhase > 0.25 && runPhase < 0.75 ? +0 : +2;
			// Triangle wave: the back hooves go from -10.56 at phase 0 to 13.44 at 0.5, then back
			// to -10.56 at 1.
			if (runPhase < 0.5) {
				BLx = (0.03 + runPhase - 0.25)*48;
			} else {
				BLx = (0.78 - runPhase)*48;
			}
			BLy = (BLy + (runPhase > 0.5 && runPhase < 0.75 ? +0 : -3))/2;

			// BR and FR trail BL by 0.15 of a cycle and FL by 0.3, which gives the staggered
			// gallop footfall.
			double arunPhase = runPhase - 0.15;
			if (arunPhase < 0) arunPhase += 1;
			double brunPhase = runPhase - 0.3;
			if (brunPhase < 0) brunPhase += 1;
			
			BRi = arunPhase > 0.25 && arunPhase < 0.75 ? +0 : +2;
			if (arunPhase < 0.5) {
				BRx = (0.03 + arunPhase - 0.25)*48;
			} else {
				BRx = (0.78 - arunPhase)*48;
			}
			BRy = (BRy + (arunPhase > 0.5 && arunPhase < 0.75 ? +0 : -3))/2;
			
			FRi = arunPhase > 0.25 && arunPhase < 0.75 ? +0 : +2;
			if (arunPhase < 0.5) {
				// Front hooves follow the same wave shifted by -1.92, from -12.48 to 11.52.
				FRx = (-0.01 + arunPhase - 0.25)*48;
			} else {
				FRx = (0.74 - arunPhase)*48;
			}
			FRy = (FRy + (arunPhase > 0.5 && arunPhase < 0.75 ? +0 : -3))/2;
			
			FLi = brunPhase > 0.25 && brunPhase < 0.75 ? +0 : +2;
			if (brunPhase < 0.5) {
				FLx = (-0.01 + brunPhase - 0.25)*48;
			} else {
				FLx = (0.74 - brunPhase)*48;
			}
			FLy = (FLy + (brunPhase > 0.5 && brunPhase < 0.75 ? +0 : -3))/2;
		}
	}
	
	/**
	 * While jumping or dead the unit ignores hits. A ducking unit loses no life but is still
	 * knocked back, and so is a hit with zero damage.
	 */
	public void hit(int damage) {
		if (anim == JUMP || anim == DEAD) return;
		if (damage > 0 && anim != DUCK) {
			life-=damage;
			damageTimer = 1;
			String s = "Hurt" + (1+(int)(Math.random() * 4));
			Audio.get(s).play();
			eyeImg = 0;
			headImg = 2;
			if (Math.random() < 0.5) {
				new SpeechBubble((String)Calc.choose(
						"Ouch!",
						"That hurt!",
						"We're under attack!",
						"Stop it!"
				), this);
			}
		}
		// The position moves at once so that y is above yStart. Otherwise the next step's landing
		// check would end the jump right away.
		speed.set(-4, -4, 0);
		pos.add(speed);
		anim = JUMP;
		targetX = flagHolder.targetX - 128 + Math.random()*200;
		// die runs after the knockback, so its extra speed adds to it, giving (-12,-10), and DEAD
		// replaces JUMP.
		if (life <= 0) {
			die();
		}
	}
	
	/**
	 * Acts only on a change of state, so repeated calls don't repeat the speech bubble.
	 */
	private void setTwitching(boolean twitch) {
		if (twitching != twitch) {
			if (twitch) {
				if (Math.random() < 0.5) {
					new SpeechBubble((String)Calc.choose(
							"Twitchy twitch!",
							"Something's gonna fall!",
							"Defend!",
							"Do something!"
					), this);
				}
				headImg = 2;
			} else {
				headImg = 0;
			}
			twitching = twitch;
		}
	}
	
	/**
	 * (h, v) is the body's forward unit vector, mirrored by xScale, and (h2, v2) is perpendicular
	 * to it. The anchor sits 9 px behind the body and moves with yPlus. The push vector goes into
	 * the speed of the first four segments with weights 1, 1.2, 0.8 and 0.3.
	 */
	private void tailUpdate() {
		double h, v, h2, v2;
		h = Math.cos(angle);
		v = -Math.sin(angle);
		h2 = -v;
		v2 = h;
		h*=xScale;
		v*=xScale;
		firstTail.pos.p[0] = pos.x() + -9*h + (-2 + yPlus)*h2;
		firstTail.pos.p[1] = pos.y() + -9*v + (-2 + yPlus)*v2;
		firstTail.x = new V3D(-h*1.2 - h2*1.2, -v*1.2 - v2*1.2, 0);
		firstTail.speed.set(speed);
		firstTail.speed.p[0] += firstTail.x.x();
		firstTail.speed.p[1] += firstTail.x.y();
		// tailRegen calls this before the chain is linked, when next is still null. Once linked,
		// the chain must hold at least four segments.
		if (firstTail.next != null) {
			firstTail.next.speed.add(firstTail.x, 1.2);
			firstTail.next.next.speed.add(firstTail.x, 0.8);
			firstTail.next.next.next.speed.add(firstTail.x, 0.3);
		}
	}
	
	/**
	 * Destroys every Tail in the scene whose parent is this unit, then builds nine segments with
	 * depths -1 to -9. Each segment starts 1 px behind the previous one on the facing axis and 2
	 * px below it.
	 */
	private void tailRegen() {
		Entity[] es = Scene.getInstances();
		for (Entity e : es) {
			if (e instanceof Tail) {
				if (((Tail)e).parent == this) {
					e.destroy();
				}
			}
		}
		int depth = -1;
		firstTail = new Tail(new V3D(0,0,0), hairColor, true, this, 0, 9);
		firstTail.setDepth(depth);
		tailUpdate();
		Tail p = firstTail;
		for (int n = 1; n <= 8; n++) {
			depth--;
			Tail i = new Tail(new V3D(p.pos.x()-1*xScale,p.pos.y()+2,0), hairColor, false, this, n, 9);
			i.setDepth(depth);
			p.next = i;
			i.prev = p;
			p = i;
		}
	}

	@Override
	public void render() {
		
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		// Depth testing and depth-mask changes apply only while Portal.me exists. Both are undone
		// at the end.
		if (Portal.me != null) {
			gl.glEnable (GL2.GL_DEPTH_TEST);
			gl.glDepthMask (false);
		}
		
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		// The bar is drawn before rotation and scaling, so it stays upright and unmirrored. Its
		// colour runs from red to green: life 3 gives (0.5, 0.5, 0). Its width uses integer
		// division: life 5 gives 320/6 = 53 px.
		if (anim != DEAD && damageTimer > 0) {
			gl.glColor4f(0,0,0,(float)Math.min(1,damageTimer*3));
			GFX.drawRectangle(-32, -64, +32, -56);
			gl.glColor4f(1-life/(float)MAX_LIFE,life/(float)MAX_LIFE,0,(float)Math.min(1,damageTimer*3));
			GFX.drawRectangle(-32, -64, -32+64*life/MAX_LIFE, -56);
		}
			
		gl.glRotated(Calc.toDeg(angle), 0, 0, -1);
		gl.glScaled(xScale, 1, 1);
		
		gl.glTranslated(-12, -15 + yPlus, 0);
		
		// Both leg sides are first drawn at half brightness, shifted 1 px each way and behind the
		// body. Only the side drawn with right=false gets a full-colour copy over the body
		// afterwards.
		gl.glColor3f(color[0]/2, color[1]/2, color[2]/2);
		
		renderLegs(-1,0, false);
		renderLegs(+1,0, false);
		renderLegs(-1,0, true);
		renderLegs(+1,0, true);
		
		if (flagHolder == this && !thrownFlag) {
			gl.glColor4fv(GFX.WHITE, 0);
			// Flag types 0 and 2 swing with half the rotation of the others.
			GFX.drawTexture(
					GFX.tex("Flag"),
					flagType,
					12+4*xScale, 15, 0, 5,
					(float)(-Math.sin(2*Math.PI*beatTimer/30)), 1,
					(float) ((flagType == 0 || flagType == 2 ? 0.5 : 1) * Math.cos(2*Math.PI*beatTimer/30))
			);
		}
		
		gl.glColor4fv(color, 0);
		GFX.drawTexture(GFX.tex("PonyBody"), (int)bodyImg, 
				0, 0, 0, 3,
				1, 1, 0
		);

		renderLegs(0,0, false);
		
		// The head goes at (22, 0) for body frames 0 to 3 and at (33, 8) for frames 4 and 5.
		GFX.drawTexture(GFX.tex("PonyHead"), (int)headImg,
				(bodyImg < 4 ? 13 : 24) + 9,
				(bodyImg < 4 ? -17 : -9) + 17, 0, 3,
				1, 1, (float)headRot
		);
		
		gl.glColor4fv(GFX.WHITE, 0);
		
		GFX.drawTexture(
				GFX.tex("PinkieCutieMark"),
				0,
				0, 0, 0, 3,
				1, 1, 0
		);
		
		GFX.drawTexture(
				GFX.tex("PonyEye"),
				(int)eyeImg,
				(bodyImg < 4 ? 13 : 24) + 9,
				(bodyImg < 4 ? -17 : -9) + 17, 0, 3,
				1, 1, (float)headRot
		);
		
		gl.glColor4fv(hairColor, 0);
		
		GFX.drawTexture(
				GFX.tex("PonyHair"),
				0,
				(bodyImg < 4 ? 13 : 24) + 9,
				(bodyImg < 4 ? -17 : -9) + 17, 0, 3,
				1, 1, (float)headRot
		);
		
		// The tail is drawn after this pop because its segment positions are already in world
		// coordinates.
		gl.glPopMatrix();
		
		Tex ponyTail = GFX.tex("PonyTail");
		ponyTail.enable(0);
		
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		
		Tail curr = firstTail;
		double tailRadius = 7;
		// Nine segments give 18 vertices. Each segment adds two vertices 7 px to either side of
		// its direction. u runs from 1 at the base to 0 at the tip, and xScale swaps v so the
		// texture is mirrored with the body.
		for (int i = 0; i <= 8; i++) {
			double h,v;
			float cx;
			cx = 1 - i/8f;
			h = tailRadius*Math.cos(curr.dir + Math.PI/2);
			v = -tailRadius*Math.sin(curr.dir + Math.PI/2);
			gl.glTexCoord2f(ponyTail.xMult*cx, ponyTail.yMult*(0.5f + xScale/2f));
			gl.glVertex2d(curr.pos.x() + h, curr.pos.y() + v);
			
			gl.glTexCoord2f(ponyTail.xMult*cx, ponyTail.yMult*(0.5f - xScale/2f));
			gl.glVertex2d(curr.pos.x() - h, curr.pos.y() - v);
			
			curr = curr.next;
		}
		
		gl.glEnd();
		
		gl.glDisable(GL2.GL_TEXTURE_2D);
		
		if (Portal.me != null) {
			gl.glDisable (GL2.GL_DEPTH_TEST);
			gl.glDepthMask (true);
		}
		gl.glPopMatrix();
	}

	/**
	 * The hips sit at (4, 15) for the back leg and (21, 15) for the front leg. Each thigh turns
	 * toward its hoof, which is 13 px below the hip plus the leg's offset, and the hoof is drawn
	 * there. The front leg translates from the outer frame, not from the back hip.
	 */
	private void renderLegs(int x, int y, boolean right) {
		
		double  bx,fx,dy,ox,oy;
		
		bx = -8;
		fx = 9;
		dy = 13;
		
		ox = 12;
		oy = 15;
		
		GL2 gl = GFX.gl;
		
		if (!right) {
			gl.glPushMatrix();
			
			gl.glTranslated(x,y,0);
			gl.glPushMatrix();
			gl.glTranslated(ox + bx, oy, 0);
			GFX.drawTexture(sB1, 0,
					0, 0, 0, 3, 1,
					1, (float)Calc.dir(0,0,BLx,BLy+dy)
			);
				gl.glTranslated(BLx,BLy + dy, 0);
				GFX.drawTexture(sB3, (int)BLi,
						0, 0, 0, 3, 1,
						1, 0
				);
			gl.glPopMatrix();
			gl.glTranslated(ox + fx, oy, 0);
			GFX.drawTexture(sF1, 0,
					0, 0, 0, 3, 1,
					1, (float)Calc.dir(0,0,FLx,FLy+dy)
			);
				gl.glTranslated(FLx,FLy + dy, 0);
				GFX.drawTexture(sF3, (int)FLi,
						0, 0, 0, 3, 1,
						1, 0
				);
			gl.glPopMatrix();
		} else  {
			gl.glPushMatrix();
			
			gl.glTranslated(x,y,0);
			gl.glPushMatrix();
			gl.glTranslated(ox + bx, oy, 0);
			GFX.drawTexture(sB1, 0,
					0, 0, 0, 3, 1,
					1, (float)Calc.dir(0,0,BRx,BRy+dy)
			);
				gl.glTranslated(BRx,BRy + dy, 0);
				GFX.drawTexture(sB3, (int)BRi,
						0, 0, 0, 3, 1,
						1, 0
				);
			gl.glPopMatrix();
			gl.glTranslated(ox + fx, oy, 0);
			GFX.drawTexture(sF1, 0,
					0, 0, 0, 3, 1,
					1, (float)Calc.dir(0,0,FRx,FRy+dy)
			);
				gl.glTranslated(FRx,FRy+ dy, 0);
				GFX.drawTexture(sF3, (int)FRi,
						0, 0, 0, 3, 1,
						1, 0
				);
			gl.glPopMatrix();
		}
	}

	@Override
	public void alarm(int n) {
		if (n == 0) {
			if (Math.random() < 0.15) {
				new SpeechBubble((String)Calc.choose(
						"Let's go!",
						"Pata Pata Pata Pon!",
						"Onward March!",
						"Where are we going?!"
				), this);
			}
			eyeImg = 0;
			headImg = 0;
			mode = MARCH;
			targetX = flagHolder.targetX - 128 + Math.random()*200;
		} else if (n == 1) {
			if (Math.random() < 0.15) {
				new SpeechBubble((String)Calc.choose(
						"Attack!!",
						"Pon Pon Pata Pon!",
						"Nopony breaks a Pinkie Promise!",
						"Grr!"
				), this);
			}
			eyeImg = 2;
			headImg = 2;
			mode = ATTACK;
			// The charge ends 160 px ahead of the flag target, or 320 px after ten valid measures,
			// plus up to 64 px.
			targetX = flagHolder.targetX + (PataController.me.numValidMeasures >= 10 ? 320 : 160) + Math.random()*64;
		} else if (n == 2) {
			if (Math.random() < 0.15) {
				new SpeechBubble((String)Calc.choose(
						"Hide!",
						"Clop Clop Pata Pon!",
						"Scared!",
						"Ducking!"
				), this);
			}
			mode = DEFEND;
			// Stopping in place puts the unit within the threshold, so step shows DUCK.
			targetX = pos.x();
		} else if (n == 3) {
			// Nothing to do
		} else if (n == 4) {
			// Fail
			if (Math.random() < 0.15) {
				new SpeechBubble((String)Calc.choose(
						"Fail",
						"What in the hay?",
						"???",
						"????",
						"Make it stop!",
						"What?"
				), this);
			}
			if (Math.random() < 0.5) {
				eyeImg = 2;
			}
			if (Math.random() < 0.5) {
				headDown = true;
			}
			headImg = 2;
			alarm[6] = 30;
		} else if (n == 5) {
			eyeImg = 0;
			headImg = 0;
			setFlagType(0);
		} else if (n == 6) {
			eyeImg = 0;
			headImg = 0;
			headDown = false;
		} else if (n == 7) {
			setTwitching(true);
		} else if (n == 8) {
			if (Math.random() < 0.5) {
				new SpeechBubble((String)Calc.choose(
						"Did we win?",
						"Woohoo!!",
						"I knew you could do it!",
						"I still don't see what's going on..."
				), this);
			}
			StupidClip c;
			int i = (int)(Math.random()*4);
			if (i < 2) {
				c = Audio.get("Woohoo" + (1 + (int)(Math.random()*3)));
			} else if (i == 2) {
				c = Audio.get("Whee" + (1 + (int)(Math.random()*2)));
			} else {
				c = Audio.get("Woo" + (1 + (int)(Math.random()*2)));
			}
			c.play();
			c.setGain(1);
			// The hop adds walkSpeed forward and -4 up. Moving at once puts y above yStart, so the
			// jump isn't cancelled on the next step.
			speed.add(walkSpeed, -4, 0);
			pos.add(speed);
			anim = JUMP;
		} else if (n == 9) {
			StupidClip c;
			int i = (int)(Math.random()*4);
			if (i < 2) {
				c = Audio.get("Woohoo" + (1 + (int)(Math.random()*3)));
			} else if (i == 2) {
				c = Audio.get("Whee" + (1 + (int)(Math.random()*2)));
			} else {
				c = Audio.get("Woo" + (1 + (int)(Math.random()*2)));
			}
			c.play();
			c.setGain(0.75);
			speed.add(walkSpeed, -4, 0);
			pos.add(speed);
			anim = JUMP;
		} else if (n == 10) {
			// The pony runs forward without ever arriving.
			targetX = Integer.MAX_VALUE;
			mode = ATTACK;
		}
	}
	
	/**
	 * beatTimer ends up counting ticks since the last even beat.
	 */
	private void beat(int beatIndex, int numValidMeasures) {
		if (beatIndex%2 == 0) {
			beatTimer = 0;
		}
	}

	/**
	 * The holder stops and shows flag 2. Followers react through alarm 4 after 1 to 60 ticks.
	 */
	private void unknown() {
		if (flagHolder == this) {
			targetX = pos.x();
			setFlagType(2);
			mode = IDLE;
		} else {
			alarm[4] = 1+(int)(Math.random()*60);
		}
	}
	final double walkAmplitude = 32;
	/**
	 * walkSpeed = 32/20*1.2 = 1.92 and runSpeed = 6.144. Fields initialise in the order they are
	 * declared, so walkTime is already 20 when this is read.
	 */
	final double walkSpeed = walkAmplitude/walkTime*1.2;
	final double runSpeed = walkSpeed*3.2;
	private void march() {
		if (flagHolder == this) {
			// The holder's target moves ahead by walkSpeed times beatTime*FPS*7/1000 ticks.
			targetX +=walkSpeed*(PataController.me.beatTime*Main.FPS*7/1000);
			setFlagType(1);
			mode = MARCH;
		} else {
			alarm[0] = 1+(int)(Math.random()*30);
		}
	}
	private void attack() {
		if (flagHolder == this) {
			targetX = pos.x();
			setFlagType(3);
			mode = IDLE;
		} else {
			alarm[1] = 1+(int)(Math.random()*30);
		}
	}
	
	/**
	 * Head frame 1 shows for any flag but type 0. Alarm 5 calls this again with 0 and so schedules
	 * itself: the reset repeats every 60 ticks.
	 */
	private void setFlagType(int type) {
		if (type == 0) {
			headImg = 0;
		} else {
			headImg = 1;
		}
		flagType = type;
		alarm[5] = 60;
	}
	
	private void defend() {
		if (flagHolder == this) {
			targetX = pos.x();
			setFlagType(4);
			mode = IDLE;
		} else {
			alarm[2] = 1+(int)(Math.random()*30);
		}
	}
	/**
	 * A marching follower never sets a target behind itself. An attacking one returns near the
	 * holder's actual position. Every unit then reacts through alarm 4 within 1 to 15 ticks.
	 */
	private void fail() {
		if (flagHolder == this) {
			targetX = pos.x();
		} else {
			if (mode == MARCH) {
				targetX = Math.max(pos.x(), flagHolder.pos.x() - 128 + Math.random()*200);
			} else if (mode == ATTACK) {
				targetX = flagHolder.pos.x() - 128 + Math.random()*200;
			}
			mode = MARCH;
		}
		
		alarm[4] = 1+(int)(Math.random()*15);
	}
	
	public static void allWin() {
		for (Pinkie p : pinkies) {
			p.win();
		}
	}
	
	/**
	 * The unit marches 1024 px past the goal and hops after 2 to 91 ticks.
	 */
	private void win() {
		if (flagHolder == this) {
			setFlagType(2);
		}
		targetX = PataController.goalX + 1024;
		mode = MARCH;
		eyeImg = 0;
		headImg = 1;
		alarm[8] = 2+(int)(Math.random()*90);
	}
	
	public static void allParty() {
		View.targetScale = 2;
		for (Pinkie p : pinkies) {
			p.party();
		}
	}
	
	/**
	 * The unit marches to the goal itself and hops after 2 to 65 ticks.
	 */
	private void party() {
		if (flagHolder == this) {
			setFlagType(2);
		}
		targetX = PataController.goalX;
		mode = MARCH;
		eyeImg = 0;
		headImg = 1;
		alarm[9] = 2+(int)(Math.random()*64);
	}
	
	/**
	 * Turning twitching on plays one sound and spreads the start over 0 to 59 ticks. Turning it
	 * off applies at once.
	 */
	public static void allTwitch(boolean b) {
		if (b) {
			Audio.get("Twitch").play();
		}
		for (Pinkie p : pinkies) {
			if (b) {
				p.alarm[7] = (int)(Math.random()*60);
			} else {
				p.setTwitching(false);
			}
		}
	}
	
	public static void allBeat(int beatIndex, int numValidMeasures) {
		for (Pinkie p : pinkies) {
			p.beat(beatIndex, numValidMeasures);
		}
	}
	
	/**
	 * Followers read flagHolder when commanded, hit or failed, so a unit built with holdsFlag must
	 * exist first. flagType is a single shared value that render shows for the holder.
	 */
	static Pinkie flagHolder;
	static int flagType = 0;
	
	/**
	 * Reads the first four entries. (0,0,1,0) means attack, (1,1,1,0) march and (2,2,1,0) defend;
	 * any other pattern is unknown. Zoom is 1.5, or 2 when an enemy is near, and a march always
	 * zooms to 2.
	 */
	public static void allInputPattern(int[] userInput) {
		View.targetScale = 1.5+(isEnemyClose() ? 0.5 : 0);
		if (userInput[0] == 0 && userInput[1] == 0 && userInput[2] == 1 && userInput[3] == 0) {
			for (Pinkie p : pinkies) {
				p.attack();
			}
		} else if (userInput[0] == 1 && userInput[1] == 1 && userInput[2] == 1 && userInput[3] == 0) {
			View.targetScale = 2;
			for (Pinkie p : pinkies) {
				p.march();
			}
		} else if (userInput[0] == 2 && userInput[1] == 2 && userInput[2] == 1 && userInput[3] == 0) {
			for (Pinkie p : pinkies) {
				p.defend();
			}
		} else {
			for (Pinkie p : pinkies) {
				p.unknown();
			}
		}
	}
	
	
	
	/**
	 * Shared registry of units. Each constructor adds to it, and only a dead unit that has fallen
	 * out of view leaves it.
	 */
	static ArrayList<Pinkie> pinkies = new ArrayList<Pinkie>();
	public static void allFail() {
		View.targetScale = 1+(isEnemyClose() ? 0.5 : 0);
		for (Pinkie p : pinkies) {
			p.fail();
		}
	}
	/**
	 * An enemy counts as close when its x lies strictly between View.x and View.x + 640.
	 */
	private static boolean isEnemyClose() {
		ArrayList<Enemy> list = PataController.getEnemyList();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getPosition().x() > View.x && list.get(i).getPosition().x() < View.x+640) {
				return true;
			}
		}
		return false;
	}

	@Override
	public double getXScale() {
		return xScale;
	}

	@Override
	public boolean isTwitching() {
		return twitching;
	}
}
