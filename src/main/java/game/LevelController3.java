/*
 * Runs the final level as a scripted scene. A pony trots in from the left once the flag holder
 * starts marching, which also creates Credits. Its animation-complete callback and the numbered
 * alarms hand control back and forth, pacing it through two stops, a count, a turn and a run. The
 * static portal() starts the ending, whose chained alarms spawn a portal, throw a flag, scatter
 * and then remove the pinkies, and finally end the level. The static me ties portal() to the live
 * instance and is cleared on destroy.
 */
package game;

import calc.Calc;
import calc.V3D;

import mechanics.Entity;

public class LevelController3 extends Entity implements AnimationListener{

	int nextEventBeat; //what beat events shall commence on
	static LevelController3 me;
	final double STD = 1/3.0;
	boolean existed;
	boolean started;
	int trotStops = 0;
	
	PonyAnimator pony;
	
	public LevelController3(V3D pos) {
		super(pos);
		me = this;
		started = false;
		existed = false;
		PataController.drums[1] = "AbbrHit";
		PataController.setMusicName("Tar");
		PataController.me.validateUserInput = 3;
		PataController.goalX = Integer.MAX_VALUE;
		visible = false;
		Scenery.spawnGrass();
		
		pony = new PonyAnimator(new V3D(-128, 0, 0), true);
		pony.scale = 48;
		pony.pos.p[1] = 240 - 1.509 * pony.scale;
		pony.animate(PonyAnimator.STANDTROT);
		pony.animate = false;
		pony.setAnimationListener(this);
		Calc.matrixMultiply3OptFirst(pony.master.postMatrix, Calc.makeZMatrix((float)Math.PI/2));
		
		nextEventBeat = -1;
	}
	
	public void destroy()
	{
		super.destroy();
		me = null;
	}
	
	public void step()
	{
		// Runs once, on the first step the flag holder marches.
		if(Pinkie.flagHolder.mode == Pinkie.MARCH && !started)
		{
			pony.animate(PonyAnimator.STANDTROT);
			pony.animate = true;
			pony.speed.p[0] = STD;
			
			started = true;
			new Credits();
		}
		
		super.step();
	}
	
	/**
	 * Ending chain: 10 places the portal 480 ahead of the flag holder and locks input. 3 throws
	 * the flag, gives each pinkie a small random target and arms 4 at 240. 4 removes the portal
	 * and every pinkie and arms 5 at 160, which ends the level.
	 */
	public void alarm(int index)
	{
		if(index == 0)
		{
			pony.animate(PonyAnimator.TURN);
			pony.animate = true;
		}
		else if(index == 1)
		{
			Calc.matrixMultiply3OptFirst(pony.master.postMatrix, Calc.makeZMatrix((float)Math.PI));
			pony.flipVision = false;
			pony.animate(PonyAnimator.RUN);
			pony.speed.p[0] = +9;
			pony.animate = true;
		}
		else if(index == 2)
		{
			pony.animate(PonyAnimator.COUNT);
			pony.animate = true;
		}
		else if(index == 3)
		{
			new ThrownFlag();
			
			for(Pinkie p : Pinkie.pinkies)
			{
				p.targetX = p.pos.x() + Math.random()*48.0;
				p.alarm[10] = 90 + (int)(Math.random()*30);
			}
			
			me.alarm[4] = 240;
		}
		else if(index == 4)
		{
			Portal.me.destroy();
			
			for(Pinkie p : Pinkie.pinkies)
			{
				p.destroy();
			}
			
			me.alarm[5] = 240-80;
		}
		else if(index == 5)
		{
			PataController.me.endLevel(PataController.END_FINAL);
		}
		else if(index == 10)
		{
			new Portal(new V3D(Pinkie.flagHolder.pos.x() + 480.0, PataController.GND_Y, 10));
			PataController.me.control = false;
			PataController.me.validateUserInput = 0;
			PataController.goalX = (int)Portal.me.pos.x();
		}
	}

	/**
	 * Branch order matters. The flipVision check on TROT comes before the two stops, and trotStops
	 * only goes 0 to 1 to 2, so each stop happens once.
	 */
	public void ponyAnimatorAnimationComplete(int animationIndex)
	{
		if(animationIndex == PonyAnimator.COUNT)
		{
			pony.animate(PonyAnimator.STANDTROT);
			pony.speed.p[0] = STD;
		}
		else if(animationIndex == PonyAnimator.RUNTROT)
		{
			pony.speed.p[0] = STD;
			pony.animate(PonyAnimator.TROT);
		}
		else if(animationIndex == PonyAnimator.RUN)
		{
			// Repeats RUN until x reaches 640, then plays RUNTROT.
			if(pony.pos.x() < 16.0*40)
			{
				pony.animate(animationIndex);
			}
			else
			{
				pony.animate(PonyAnimator.RUNTROT);
			}
		}
		else if(pony.flipVision && animationIndex == PonyAnimator.TROT && pony.pos.x() < -2*64)
		{
			pony.animate = false;
			pony.speed.set(0,0,0);
			alarm[1] = 50;
		}
		else if(animationIndex == PonyAnimator.TURN)
		{
			Calc.matrixMultiply3OptFirst(pony.master.postMatrix, Calc.makeZMatrix((float)Math.PI));
			pony.animate(PonyAnimator.TROT);
			pony.speed.p[0] = -5;
		}
		else if(pony.pos.x() > 8*16 + 8 && trotStops == 0)
		{
			// Past x 136 the pony halts on frame 0 for the first stop; alarm 2 then plays COUNT,
			// whose completion resumes trotting at STD.
			pony.animate(PonyAnimator.STANDTROT);
			pony.animate = false;
			pony.interp = 0;
			alarm[2] = 30;
			
			pony.speed.p[0] = -1;
			trotStops = 1;
		}
		else if(pony.pos.x() > 12*16 && trotStops == 1)
		{
			// Past x 192 the second stop arms alarm 0, which plays TURN; when TURN completes the
			// pony is rotated and trots left at -5.
			pony.animate(PonyAnimator.STANDTROT);
			pony.animate = false;
			pony.interp = 0;
			alarm[0] = 30;
			
			pony.speed.p[0] = -1;
			trotStops = 2;
		}
		else
		{
			pony.animate(PonyAnimator.TROT);
		}
	}
	
	/**
	 * Needs a live instance, since me is null after destroy; input is locked here and again when
	 * alarm 10 fires.
	 */
	public static void portal()
	{
		me.alarm[10] = 1;
		me.alarm[3] = 180/2;
		PataController.me.control = false;
		PataController.me.validateUserInput = 0;
	}
}
