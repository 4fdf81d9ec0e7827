package game;

import calc.V3D;

import mechanics.Entity;

public class LevelController1 extends Entity{

	int eventX; //x coordinate of next planned event
	int eventIndex; //the number of the next planned event
	//0 - first wave
	int nextEventBeat; //what beat events shall commence on
	boolean existed = false; //let me close shop if destroyed
	
	public LevelController1(V3D pos) {
		super(pos);
		PataController.setMusicName("Parasprite");
		// The level has no goal until the sphere is gone. goalX then moves to the right edge of
		// the view.
		PataController.goalX = Integer.MAX_VALUE;
		visible = false;
		Scenery.spawnGrass();
		
		eventX = 320;
		eventIndex = -1;
		nextEventBeat = -1;
		
		Scenery s = Scenery.spawn(640, "hill");
		s.scaleMultiplier = -1;
	}
	
	@Override
	public void step()
	{
		//change this when time signature changes
		int beatIndex = PataController.me.currentBeat%4 + 
		((PataController.me.userInputOdd ^ (PataController.me.currentBeat%8 < 4))?0:4);
		
		//level specific stuff
		if(ParaspriteSphere.me == null && existed)
		{
			//sequence broken
			PataController.goalX = (int)(View.x + View.width);
			// Reset so the goal is moved only once.
			existed = false;
		}
		
		//beat-synced events
		if(PataController.me.currentBeat >= nextEventBeat && nextEventBeat != -1)
		{		
			nextEventBeat = -1;
		}
		
		//general level management
		super.step();
		
		//level logic again
		if(eventX != -1 && Pinkie.flagHolder.pos.x() > eventX && beatIndex == 4)
		{
			//check here, all events on down beat
			
			nextEventBeat = PataController.me.currentBeat + 10;
			// Clearing eventX makes the event fire once, on the first beat-4 step after the flag
			// holder passes 320.
			eventX = -1;
			eventIndex++;
			
			if(eventIndex == 0)
			{
				new ParaspriteSphere(new V3D(View.x+View.width-96, PataController.GND_Y, 0));
				existed = true;
			}
			
		}
	}

	@Override
	public void alarm(int index) {
	}
}
