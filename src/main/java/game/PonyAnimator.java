/*
 * Plays clips from one skeletal animation on a character and draws it with hair, tail and moving
 * eyes. Each step picks a gaze target from the current frame, plays sounds and places stamps at
 * fixed frames, opens and closes the jaw while talking, poses the armature, then moves the hair
 * and tail chains of TailLink objects and pushes them out of spheres set along the body. The
 * listener hears when a clip reaches the next clip's start frame. step must run before render,
 * because render reads the bone positions and eye angles that step computes.
 */
package game;

import audio.Audio;

import calc.Calc;
import calc.V3D;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.MTL;
import graphics.Model;

import javax.media.opengl.GL2;

public class PonyAnimator extends SphereEntity{
	/**
	 * Start frame of each clip, indexed by the animation constants; clip i runs from FRAMES[i] up
	 * to FRAMES[i + 1], so LOOKBACK covers 81 to 150. Slot 0 stays 0 for CLIMBUP, and slot 23
	 * holds only the end frame of BUTTEND.
	 */
	static final int[] FRAMES = new int[24];
	static{
		FRAMES[1] = 81;
		FRAMES[2] = 151;
		FRAMES[3] = 181;
		FRAMES[4] = 241;
		FRAMES[5] = 301;
		FRAMES[6] = 361;
		FRAMES[7] = 440;
		FRAMES[8] = 470;
		FRAMES[9] = 500;
		FRAMES[10] = 530;
		FRAMES[11] = 547;
		FRAMES[12] = 578;
		FRAMES[13] = 668;
		FRAMES[14] = 758;
		FRAMES[15] = 760;
		FRAMES[16] = 790;
		FRAMES[17] = 820;
		FRAMES[18] = 850;
		FRAMES[19] = 880;
		FRAMES[20] = 910;
		FRAMES[21] = 920;
		FRAMES[22] = 950;
		FRAMES[23] = 970;
	}
	static{						//Moves the master bone's vertical offset onto its child bones
		int i, j;
		Armature armature = Armature.get("pinkieClimb.bvh");
		Bone master = armature.getBone("IK.Master");
		for(i = 0; i < armature.frames; i++){
			// First takes offsetFromParent off every frame of the master bone. Any vertical part
			// left over is then moved to the master's direct children: if the master's y is 0.3 at
			// a frame, it becomes 0 and each child gains 0.3 there.
			master.setPositionData(i, master.getX(i) - master.offsetFromParent[0], master.getY(i) - master.offsetFromParent[1], master.getZ(i) - master.offsetFromParent[2]);
			float dy = master.getY(i);
			if(dy != 0){
				master.setPositionData(i, master.getX(i), 0, master.getZ(i));
				for(j = 0; j < armature.bones.length; j++){
					Bone b = armature.bones[j];
					if(b.parent == master){
						b.setPositionData(i, b.getX(i), b.getY(i) + dy, b.getZ(i));
					}
				}
			}
		}
	}
	Armature armature, hairArmature, tailArmature;
	Model model, blinkModel, hairModel, tailModel, pupilModel;
	protected Bone
		hip, crossBack, back, neck,
		master,
		shoulderL, shoulderR,
		footL, footR, handL, handR,
		head, headExt;
	private Bone
		hairMaster, frontHair0,  frontHair1,
		jaw;
	private float lastHairZ;
	private float hairDir, hairDirSp;
	/**
	 * frame is the playback position, a float. lastFrame holds its value from before the last
	 * advance, and framePassed compares the two.
	 */
	float frame, lastFrame;
	int animationIndex;
	static final int CLIMBUP = 0;
	static final int LOOKBACK = 1;
	static final int IDLE = 2;
	static final int POINTLEFT = 3;
	static final int POINTRIGHT = 4;
	static final int POINTUP = 5;
	static final int CLIMBDOWN = 6;
	static final int STANDTROT = 7;
	static final int TROT = 8;
	static final int RUN = 9;
	static final int RUNTROT = 10;
	static final int TURN = 11;
	static final int JUMP = 12;
	static final int COUNT = 13;
	static final int COUNTEND = 14;
	static final int DANCEBEGIN = 15;
	static final int DANCEJUMP = 16;
	static final int UPSTART = 17;
	static final int UPLOOP = 18;
	static final int UPEND = 19;
	static final int BUTTSTART = 20;
	static final int BUTTLOOP = 21;
	static final int BUTTEND = 22;
	/**
	 * Reused scratch centres for the collision spheres, so no new vectors are built each step.
	 */
	V3D c0 = new V3D(), c1 = new V3D(), c2 = new V3D(), c3 = new V3D(), c4 = new V3D();
	private TailLink[] tail, hair;
	protected float
		eyeAngleXL = 0, eyeAngleXR = 0,
		eyeAngleZL = 0, eyeAngleZR = 0;
	private int blinkTimer = 0;
	private V3D lookAt;
	boolean talking, animate;
	int talkTimer;
	private float jawX, jawY, jawZ;
	private AnimationListener listener;
	/**
	 * Blend weight passed to computeFrame. When lowered below 1 it climbs by 0.125 per step, so
	 * from 0 it is back to 1 after eight steps.
	 */
	float interp = 1;
	boolean flipVision = false;
	public boolean mirror = false;
	public PonyAnimator(V3D pos, boolean minDepth){
		super(pos);
		// Puts the entity near the lowest possible depth.
		if(minDepth)setDepth(Integer.MIN_VALUE + 7);
		scale = 80;
		animate = true;
		talking = false;
		gravity = new V3D(0, 0, 0);
		z = V3D.Y.clone().multiply(-1);
		// Raises the position by 1.92 model units, which is 153.6 at scale 80.
		pos.add(0, scale * 1.92, 0);
		armature = Armature.get("pinkieClimb.bvh");
		hairArmature = Armature.get("pinkieHair.bvh");
		tailArmature = Armature.get("pinkieTail.bvh");
		model = Model.get("pinkie.obj", armature);
		blinkModel = Model.get("pinkieBlink.obj", armature);
		hairModel = Model.get("pinkieHair.obj", hairArmature);
		tailModel = Model.get("pinkieTail.obj", tailArmature);
		pupilModel = Model.get("pinkieEye.obj", null);
		master = armature.getBone("IK.Master");
		master.usePostMatrix = true;
		// Post matrix that swaps the Y and Z axes and negates both, so the master's frame matches
		// this scene's axes.
		master.postMatrix = new float[][]{{1, 0, 0}, {0, 0, -1}, {0, -1, 0}};
		this.hip = armature.getBone("Hip");
		crossBack = armature.getBone("CrossBack");
		back = armature.getBone("Back");
		this.neck = armature.getBone("Neck");
		footL = armature.getBone("Foot.L");
		footR = armature.getBone("Foot.R");
		handL = armature.getBone("Hand.L");
		handR = armature.getBone("Hand.R");
		this.shoulderL = armature.getBone("Shoulder.L");
		this.shoulderR = armature.getBone("Shoulder.R");
		this.head = armature.getBone("Head");
		this.headExt = armature.getBone("HeadExt");
		jaw = armature.getBone("Jaw");
		jawX = this.jaw.getX(0);
		jawY = this.jaw.getY(0);
		jawZ = this.jaw.getZ(0);
		hairMaster = hairArmature.getBone("HairMaster");
		hairMaster.usePostMatrix = true;
		// Places the hair root at the head extension plus 0.08 along the head's third axis, in
		// model units (pos divided by scale).
		hairMaster.setPositionData(0, (float)(pos.p[0] / scale + (headExt.currentPosition[0] + head.units[0][2] * 0.08)), (float)(pos.p[1] / scale + (headExt.currentPosition[1] + head.units[1][2] * 0.08)), (float)(pos.p[2] / scale + (headExt.currentPosition[2] + head.units[2][2] * 0.08)));
		frontHair1 = hairArmature.getBone("FrontHair1");
		frontHair0 = hairArmature.getBone("FrontHair0");
		tail = new TailLink[6];
		// The tail chain gets the array, index 0, and a link length of (int)(4 * 80) / 16 = 20 at
		// scale 80. The loop below touches all six slots, so every slot must be filled by then.
		new TailLink(pos.clone().add(1, 1, 32), 0, tail, getDepth() - 1, (int)(4 * scale) / 16, tailArmature, 0, this).prev = this;
		for(TailLink t : tail){
			t.distTolerance = 0;
			t.collisionHardness = 1;
		}
		hair = new TailLink[6];
		// The hair chain is built the same way, with a length of 15 at scale 80.
		new TailLink(pos.clone().add(1, -16, 48), 0, hair, getDepth() - 1, (int)(3 * scale) / 16, hairArmature, 3, this).prev = this;
		// Computes frame 0 of each armature so currentPosition and units hold values before the
		// first step reads them, starting with lastHairZ just below.
		tailArmature.computeFrame(0, 1, false);
		hairArmature.computeFrame(0, 1, false);
		armature.computeFrame(0, 1, false);
		lastHairZ = headExt.currentPosition[1];
		hairDir = 0;
		hairDirSp = 0;
		frame = 0;
		// -1 means no clip is playing: frame does not advance and no end check runs.
		animationIndex = -1;
		lastFrame = frame;
		lookAt = new V3D(5 * 32, -3.75f * 32, 20 * 32);
	}
	/**
	 * Jumps straight to the clip's start but leaves lastFrame as it was. Any framePassed target
	 * between the old and new frame therefore fires on the next step, so a jump from 0 to 181
	 * plays the clop targets at 28, 45 and 52.
	 */
	public void animate(int index){
		frame = FRAMES[index];
		animationIndex = index;
	}
	public void step(){
		// The first matching frame window wins. Each branch eases lookAt toward a point using a
		// factor of 0.25.
		if(frame > 90 && frame < 145){
			lookAt.makeAverage(pos.x() + 15 * 32, pos.y(), -20 * 32, 0.25);
		}else if(frame > 190 && frame < 220){
			lookAt.makeAverage(pos.x() - 5 * 32, pos.y() - 120 * 32, 10 * 32, .25);
		}else if(frame > 250 && frame < 280){
			lookAt.makeAverage(pos.x() + 5 * 32, pos.y() - 120 * 32, 10 * 32, .25);
		}else if(frame > 310 && frame < 355){
			lookAt.makeAverage(pos.x(), pos.y() - 120 * 32, 10 * 32, 0.25);
		}else if(frame < 440){
			lookAt.makeAverage(pos.x(), pos.y() - 3.75 * 32, 20 * 32, .25);			
		}else if(frame >= 694 && frame < 739){
			lookAt.makeAverage(pos.x(), pos.y() - 3.75 * 32, 20 * 32, .25);
			talking = true;
			talkTimer = 0;
			alarm[0] = 2; 
		}else if(flipVision){
			lookAt.makeAverage(pos.x() - 10 * 32, pos.y() - 2 * 32, 0, .25);
		}else if(frame < 760){
			lookAt.makeAverage(pos.x() + 10 * 32, pos.y() - 2.5 * 32, 0, .25);
		}else if(frame >= 822 && frame < 906){
			lookAt.makeAverage(0, pos.y(), 2 * 32, .25);
		}else{
			lookAt.makeAverage(5 * 32, pos.y() - 3.75 * 32, 20 * 32, .25);			
		}if(animationIndex == BUTTLOOP
		|| animationIndex == DANCEJUMP){
			talking = true;
			talkTimer = 0;
			alarm[0] = 2; 
		}
		// The blink mesh shows while blinkTimer is below 3. When the timer drops under 0 it is
		// pushed forward by 75 to 150 steps.
		blinkTimer--;
		if(blinkTimer < 0){
			blinkTimer += 75 + (float)(Math.random() * 75);
		}
		// framePassed is edge-triggered, so each sound or stamp fires once per crossing and only
		// during the named clip.
		if(framePassed(553) && animationIndex == TURN){
			flipVision = true;
		}
		if(framePassed(28) || framePassed(45) || framePassed(52)){
			Audio.get("clop").play();
		}
		if(framePassed(194) && animationIndex == POINTLEFT){
			Audio.get("GoHit").play();
			new Stamp(new V3D(1.5 * 32, -6.5 * 32, 0), "aKey");
			new Stamp(new V3D(1.5 * 32, -5 * 32, 0), "pon");
		}
		if(framePassed(314) && animationIndex == POINTUP){
			Audio.get("WheeHit").play();
			new Stamp(new V3D(5 * 32, -7 * 32, 0), "sKey");
			new Stamp(new V3D(5 * 32, -5.5 * 32, 0), "pata");
		}
		if(framePassed(253) && animationIndex == POINTRIGHT){
			Audio.get("HeyHit").play();
			new Stamp(new V3D(8.5 * 32, -6.5 * 32, 0), "dKey");
			new Stamp(new V3D(8.5 * 32, -5 * 32, 0), "chaka");
		}
		// The clip ends when frame reaches the next clip's start. animationIndex is reset before
		// the callback so the listener can start another clip with animate.
		if(animationIndex != -1 && framePassed(FRAMES[animationIndex + 1])){
			int completed = animationIndex;
			animationIndex = -1;
			listener.ponyAnimatorAnimationComplete(completed);
		}
		// Clamps to the last keyframe so frames past the armature's length reuse its final pose.
		int floorFrame = (int)Math.min(frame, armature.frames - 1);
		// The jaw is open while talkTimer is below 7. The else branch zeroes the counter, so with
		// talking set it opens for counts 1 to 6 and closes at 7. The windows that zero talkTimer
		// every step keep it open the whole time.
		talkTimer++;
		if(talkTimer >= 15)talkTimer = 0;
		if(talking && talkTimer < 7){
			// Writes the jaw pose into the keyframe data of the current frame, replacing whatever
			// the clip had there.
			jaw.setPositionData(floorFrame, jawX + 0, jawY + .185f, jawZ + -.109f);
			jaw.setRotationData(floorFrame, 2.622f, 0, 0);
		}else{
			talkTimer = 0;
			jaw.setPositionData(floorFrame, jawX, jawY, jawZ);
			jaw.setRotationData(floorFrame, 0, 0, 0);
		}
		if(interp < 1){
			interp += 0.125f;
		}else interp = 1;
		// Poses the frame before advancing, so the bones show the frame that framePassed just
		// checked.
		armature.computeFrame(floorFrame, interp, mirror);
		lastFrame = frame;
		// RUN moves two frames per step; when animate is false the clip freezes.
		if(animationIndex != -1 && animate)frame += animationIndex == RUN? 2: 1;
		// Order matters: the body moves first, then the hair and tail roots are pinned to the new
		// bone positions, collisions push links out, and the eye angles used by render are updated
		// last.
		super.step();
		stepHairTailUpdate();
		stepHairTailCollisions();
		lookAt(lookAt);
	}
	/**
	 * Returns true only on the step where frame first reaches target. With RUN's step of 2, going
	 * from 552 to 554 still triggers 553.
	 */
	boolean framePassed(int target){
		if(frame >= target && lastFrame < target)return true;
		return false;
	}
	public void alarm(int index){
		if(index == 0){
			talking = false;
		}
	}
	public void destroy(){
		super.destroy();
		for(TailLink t : tail)t.destroy();
		for(TailLink t : hair)t.destroy();
	}
	/**
	 * The root of each chain is pinned to a bone and a few links are nudged along bone axes. The
	 * two front hair bones swing on a damped spring driven by the head's vertical motion.
	 */
	protected void stepHairTailUpdate(){		
			hairMaster.setPositionData(0, headExt.currentPosition[0],
										   headExt.currentPosition[1],
										   headExt.currentPosition[2]);
			hairMaster.copyPostMatrix(headExt.units);
			frontHair0.setRotationData(0, 10 + hairDir / 4, 0, 0); 
			// The swing speed is clamped to ±1.6, pulled back by a thirty-second of the angle, and
			// damped by 0.95. Head motion then adds eight times its vertical change, so rising
			// 0.01 adds 0.08.
			if(hairDirSp > 1.6f){
				hairDirSp = 1.6f;
			}else if(hairDirSp < -1.6f){
				hairDirSp = -1.6f;
			}
			hairDirSp -= hairDir / 32;
			hairDirSp *= 0.95;
			hairDir += hairDirSp;
			hairDirSp += (headExt.currentPosition[1] - lastHairZ) * 8; 
			lastHairZ = headExt.currentPosition[1];
			frontHair1.setRotationData(0, hairDir + 5, 0, 0);
			hairArmature.computeFrame(0, 1, false);
			// The hair root sits 0.04 along the head extension's third axis, converted from model
			// units to world units by scale and pos.
			hair[0].updatePosition(pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][2] * 0.04) * scale,
			                 	   pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][2] * 0.04) * scale,
			                 	   pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][2] * 0.04) * scale);
			double a = 0.5, b = -0.4;
			// Steady pushes along the head's second and third axes set the direction the hair
			// links rest in; they get weaker further down the chain.
			hair[1].speed.add(headExt.units[0][1] * a + headExt.units[0][2] * b, 
							  headExt.units[1][1] * a + headExt.units[1][2] * b, 
							  headExt.units[2][1] * a + headExt.units[2][2] * b);
			a = 0.2; b = -0.1;
			hair[2].speed.add(headExt.units[0][1] * a + headExt.units[0][2] * b, 
							  headExt.units[1][1] * a + headExt.units[1][2] * b, 
							  headExt.units[2][1] * a + headExt.units[2][2] * b);
			a = 0.1;
			hair[3].speed.add(headExt.units[0][1] * a, 
							  headExt.units[1][1] * a, 
							  headExt.units[2][1] * a);
			a = 0.43; b = 0.14;
			// The tail root sits 0.43 along the hip's second axis and 0.14 along its third.
			tail[0].updatePosition(pos.p[0] + (hip.currentPosition[0] + hip.units[0][1] * a + hip.units[0][2] * b) * scale,
				                   pos.p[1] + (hip.currentPosition[1] + hip.units[1][1] * a + hip.units[1][2] * b) * scale,
				    	           pos.p[2] + (hip.currentPosition[2] + hip.units[2][1] * a + hip.units[2][2] * b) * scale);
			a = 0.6; b = 1.4;
			tail[1].speed.add(hip.units[0][1] * a + hip.units[0][2] * b, 
						  	  hip.units[1][1] * a + hip.units[1][2] * b, 
						   	  hip.units[2][1] * a + hip.units[2][2] * b);
			a = 0.6; b = 0.6;
			tail[2].speed.add(hip.units[0][1] * a + hip.units[0][2] * b, 
							  hip.units[1][1] * a + hip.units[1][2] * b, 
							  hip.units[2][1] * a + hip.units[2][2] * b);
	}
	/**
	 * Sphere centres are bone points in model units times scale plus pos, and radii are in
	 * sixteenths of scale, so r1 is 90.16 at scale 80. Link 0 is skipped because it is pinned to
	 * its bone.
	 */
	protected void stepHairTailCollisions(){
		c1.set(pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][1] * -0.82 + headExt.units[0][2] * -0.15) * scale,
		 	   pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][1] * -0.82 + headExt.units[1][2] * -0.15) * scale,
		 	   pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][1] * -0.82 + headExt.units[2][2] * -0.15) * scale);
		c2.set(pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * -0.48 + crossBack.units[0][2] * -0.3) * scale,
			   pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * -0.48 + crossBack.units[1][2] * -0.3) * scale,
	       	   pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * -0.48 + crossBack.units[2][2] * -0.3) * scale);
		c3.set(pos.p[0] + (hip.currentPosition[0] + hip.units[0][2] * -0.3) * scale,
			   pos.p[1] + (hip.currentPosition[1] + hip.units[1][2] * -0.3) * scale,
								    	      pos.p[2] + (hip.currentPosition[2] + hip.units[2][2] * -0.3) * scale);
		c4.set(pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * -0.7 + crossBack.units[0][2] * 0.18) * scale,
		       pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * -0.7 + crossBack.units[1][2] * 0.18) * scale,
		       pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * -0.7 + crossBack.units[2][2] * 0.18) * scale);
		double r1 = 18.032 * scale / 16, r2 = 10 * scale / 16, r3 = 11 * scale / 16, r4 = 9 * scale / 16;
		for(int i = 1; i < hair.length; i++){	//Hair doesn't collide with the first link
			hair[i].collisionBall(c1, r1, speed, 0.5, false);
			hair[i].collisionBall(c2, r2, speed, 0.5, false);
			hair[i].collisionBall(c3, r3, speed, 0.5, false);
			hair[i].collisionBall(c4, r4, speed, 0.5, false);
		}
		// The same four scratch vectors are reused for the tail's spheres: one behind the hip, one
		// at each foot, and one at the back.
		c1.set(pos.p[0] + (hip.currentPosition[0] + hip.units[0][2] * -0.75) * scale,
			   pos.p[1] + (hip.currentPosition[1] + hip.units[1][2] * -0.75) * scale,
				               				  pos.p[2] + (hip.currentPosition[2] + hip.units[2][2] * -0.75) * scale);
		c2.set(pos.p[0] + footL.currentPosition[0] * scale,
			   pos.p[1] + footL.currentPosition[1] * scale,
					   	 	  pos.p[2] + footL.currentPosition[2] * scale);
		c3.set(pos.p[0] + footR.currentPosition[0] * scale,
			   pos.p[1] + footR.currentPosition[1] * scale,
				 		      pos.p[2] + footR.currentPosition[2] * scale);
		c4.set(pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * -0.48 + crossBack.units[0][2] * -0.3) * scale,
			   pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * -0.48 + crossBack.units[1][2] * -0.3) * scale,
		       pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * -0.48 + crossBack.units[2][2] * -0.3) * scale);
		r1 = 12 * scale / 16;
		r2 = 6 * scale / 16;
		r3 = 6 * scale / 16;
		r4 = 10 * scale / 16;
		for(int i = 1; i < tail.length; i++){	//Tail doesn't collide with the first link

			tail[i].collisionBall(c1, r1, speed, 0.5, false);
			tail[i].collisionBall(c2, r2, speed, 0.5, false);
			tail[i].collisionBall(c3, r3, speed, 0.5, false);
			tail[i].collisionBall(c4, r4, speed, 0.5, false);
		}
	}
	/**
	 * The head-to-target vector is projected onto the plane normal to the head's third axis. Yaw
	 * is its angle from the negated second axis, signed by the negated first axis, and pitch is
	 * the angle from the negated third axis minus 90. Cubic curves turn these degrees into eye
	 * rotations, and the right eye negates both input and output. At yaw 0 the eyes get ±36.7, and
	 * at pitch 0 they get 90.
	 */
	protected void lookAt(V3D target){
		V3D headUp = new V3D(), diffVector = new V3D(), flat = new V3D();
		headUp.set(head.units[0][2], head.units[1][2], head.units[2][2]).normalize();
		diffVector.set(target).add(
				   - head.currentPosition[0] * scale - pos.p[0],
				   - head.currentPosition[1] * scale - pos.p[1],
				   - head.currentPosition[2] * scale - pos.p[2]);
		double d2 = headUp.dot(diffVector);
		flat.set(target).add(headUp, -d2).add(- head.currentPosition[0] * scale - pos.p[0],
		   - head.currentPosition[1] * scale - pos.p[1],
		   - head.currentPosition[2] * scale - pos.p[2]);
		double diff = (new V3D(-head.units[0][1], -head.units[1][1], -head.units[2][1])).angle(flat) * Math.signum((new V3D(-head.units[0][0], -head.units[1][0], -head.units[2][0])).dot(flat));
		double diff2 = (new V3D(-head.units[0][2], -head.units[1][2], -head.units[2][2])).angle(diffVector);
		diff = Calc.toDeg(diff);
		diff2 = Calc.toDeg(diff2) - 90;
    	eyeAngleZL = (float)(36.7 + 0.2755 * diff + 0.000478 * Math.pow(diff, 2) - 1.856e-6 * Math.pow(diff, 3));
    	eyeAngleZR = -(float)(36.7 + 0.2755 * -diff + 0.000478 * Math.pow(-diff, 2) - 1.856e-6 * Math.pow(-diff, 3));
    	eyeAngleXL = (float)(90 - 0.1852 * diff2 - 1.828e-5 * Math.pow(diff2, 3));
    	//90 -0.1852x-1.828e-5x^3 
    	eyeAngleXR = eyeAngleXL;
	}
	/**
	 * The models are drawn in model units, after translating to pos and scaling.
	 */
	public void render(){
		model.updateToArmature();
		if(blinkModel != null)blinkModel.updateToArmature();
		if(hairModel != null)hairModel.updateToArmature();
		if(tailModel != null)tailModel.updateToArmature();
		GL2 gl = GFX.gl;
		gl.glColor3f(1, 1, 1);
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScaled(scale, scale, scale);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glCullFace(GL2.GL_BACK);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glDepthFunc(GL2.GL_LEQUAL);
		gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL2.GL_NICEST);
		gl.glClearDepth(1f);     
		// Clearing the depth buffer here means the character is depth-tested only against itself.
		gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);
		renderModels(true);
		gl.glPopMatrix();
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glColor3f(1, 1, 1);
	}
	/**
	 * The blink mesh replaces the pupils while blinkTimer is below 3; otherwise two pupils and an
	 * eye sphere are drawn at a point in the head bone's frame.
	 */
	protected void renderModels(boolean useMaterials){
		GL2 gl = GFX.gl;
		model.useMaterials = useMaterials;
		if(blinkModel != null)blinkModel.useMaterials = useMaterials;
		if(pupilModel != null)pupilModel.useMaterials = useMaterials;
		if(hairModel != null)hairModel.useMaterials = useMaterials;
		if(tailModel != null)tailModel.useMaterials = useMaterials;
		model.render();
		if(hairModel != null)hairModel.render();
		if(tailModel != null)tailModel.render();
		if(blinkModel != null && blinkTimer < 3)blinkModel.render();
		if(blinkTimer >= 3 && pupilModel != null){
			gl.glPushMatrix();
			head.transformTo(new float[]{0, -0.8136f, 2.5323298f});
			gl.glPushMatrix();{
				gl.glRotatef(eyeAngleZL, 0f, 0f, -1f);
				gl.glRotatef(eyeAngleXL, 1f, 0f, 0f);
				gl.glScalef(0.2176f, 0.2816f, 0.1984f);
				pupilModel.render();
			}gl.glPopMatrix();
			gl.glPushMatrix();{
				gl.glRotatef(eyeAngleZR, 0f, 0f, -1f);
				gl.glRotatef(eyeAngleXR, 1f, 0f, 0f);
				// The negative x scale mirrors the right pupil. That reverses triangle winding, so
				// the cull face is swapped for this draw and then restored.
				gl.glScalef(-0.2176f, 0.2816f, 0.1984f);
				GFX.swapCullFace();
				pupilModel.render();
				GFX.swapCullFace();
			}gl.glPopMatrix();
			if(useMaterials){
				// With materials on, the sphere is drawn at 0.417 with z flipped and the eye
				// texture bound. Without them it is drawn at 0.447 unflipped.
				gl.glScalef(0.417f, 0.417f, -0.417f);
				MTL.getMaterial("pinkie.mtl", "eye_dash.png").enable(0);
			}else gl.glScalef(0.447f, 0.447f, 0.447f);
			GFX.unitSphere2.render();
			if(useMaterials)MTL.getMaterial("pinkie.mtl", "eye_dash.png").disable();
			gl.glPopMatrix();
		}
	}
	/**
	 * Must be called before any clip ends, because step calls the listener without a null check.
	 */
	public void setAnimationListener(AnimationListener listener) {
		this.listener = listener;
	}
}
