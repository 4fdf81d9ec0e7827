package game;

import calc.V3D;

import graphics.BlendMode;

import mechanics.Entity;

public class LevelController2 extends Entity{

	int eventX; //x coordinate of next planned event
	int eventIndex; //the number of the next planned event
	//0 - Gilda
	int nextEventBeat; //what beat events shall commence on
	boolean existed = false; //let me close shop if destroyed
	
	public LevelController2(V3D pos) {
		super(pos);
		PataController.setMusicName("McFest");
		PataController.goalX = Integer.MAX_VALUE;
		visible = false;
		
		int n = 3;
		for(int i = 0; i<n; i++)
		{
			Scenery s = Scenery.spawn(0, "FrontSky");
			s.orientation = 5;
			s.color[3] = 0.5f;
			s.bm = BlendMode.ADD;
			
			// Tiles sit side by side, one texture width apart, and stayInView spans all n of them.
			s.pos.p[0] = i * s.tex.getWidth();
			s.stayInView = s.tex.getWidth()*n;
			s.scaleX = false;
		}
		
		Scenery.spawnGrass();
		
		eventX = 256;
		eventIndex = -1;
		nextEventBeat = -1;
		
	}
	
	@Override
	public void step()
	{
		//change this when time signature changes
		int beatIndex = PataController.me.currentBeat%4 
		+ ((PataController.me.userInputOdd ^ (PataController.me.currentBeat%8 < 4))?0:4);
		
		//level specific stuff
		if(Gilda.me == null && existed)
		{
			//sequence broken
			PataController.goalX = (int)(View.x + View.width);
			// Reset so goalX is moved only once after Gilda is gone.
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
			// Clearing eventX makes Gilda appear once, on the first beat-4 step after the flag
			// holder passes 256.
			eventX = -1;
			eventIndex++;
			
			if(eventIndex == 0)
			{
				// Spawns 96 past the right edge and heads for a point 192 beyond the flag holder's
				// target.
				new Gilda(new V3D(View.x + View.width + 96, 179, 0));
				Gilda.me.targetX = Pinkie.flagHolder.targetX + 192;
				existed = true;
			}
			
		}
	}

	@Override
	public void alarm(int index) {
	}
}
