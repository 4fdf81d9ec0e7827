/*
 * Builds a level with fixed scenery, a goal at x 3000 and either the intro or just its symbols,
 * then runs a flower-pot ambush. Once the flag holder passes x 1600 a warning shows. Each time it
 * passes potX on beat index 4, at most three times, potX moves 320 further, the pinkies twitch and
 * a drop is set for ten beats later. On that beat alarms are armed, and each alarm drops one pot.
 */
package game;

import calc.V3D;

import mechanics.Entity;

public class LevelController0 extends Entity{

	int potX;
	int potIndex;
	int nextPotBeat;
	
	public LevelController0(V3D pos) {
		super(pos);
		PataController.setMusicName("Freidus");
		visible = false;
		
		Scenery.spawn(0, "Tree1");
		Scenery.spawn(200, "Tree2");
		Rock.rockPile(960);
		Rock.rockPile(1120);
		Scenery.spawn(1120, "House1");
		Scenery.spawn(520, "Tree1");
		Scenery.spawn(600, "Tree3");
		Scenery.spawn(720, "Tree1");
		Scenery.spawn(832, "Tree2");
		Scenery.spawn(1680, "House3");
		Scenery.spawn(1500, "Tree1");
		Rock.rockPile(1600);
		Scenery.spawn(2000, "House1");
		Scenery.spawn(1900, "Tree1");
		Scenery.spawn(2100, "Tree1");
		Scenery.spawn(2280, "Tree2");
		Scenery.spawn(2400, "House2");
		Rock.rockPile(2300);
		Rock.rockPile(2600);
		
		PataController.goalX = 3000;
		potX = 1760;
		potIndex = -1;
		nextPotBeat = -1;
		Scenery.spawnGrass();
		
		if(!PataController.skipIntro)
		{
			new Intro(V3D.ZERO.clone());
		}
		else
		{
			Intro.spawnSymbols(0);
			Intro.spawnSymbols(1);
			Intro.spawnSymbols(2);
		}
		
	}
	
	@Override
	public void step()
	{
		//change this when time signature changes
		int beatIndex = PataController.me.currentBeat%4 + 
		((PataController.me.userInputOdd ^ (PataController.me.currentBeat%8 < 4))?0:4);
		
		
		//level specific stuff
		if(potIndex == -1 && Pinkie.flagHolder.pos.x() > potX - 160)
		{
			Overlay.talk("I feel strange, get ready to defend..");
			potIndex = 0;
		}
		if(PataController.me.currentBeat >= nextPotBeat && nextPotBeat != -1)
		{
			//schedule the pot drops
			Pinkie.allTwitch(false);
			// Waves grow 1, 3, 5 pots: potIndex 1 sets alarm[0] to 2; potIndex 2 sets alarms 1 to
			// 3 to 5, 8, 11; potIndex 3 sets alarms 2 to 6 to 8 through 20.
			for(int i = potIndex-1; i<potIndex + (potIndex-1)*2; i++)
			{
				alarm[i] = 2 + i*3;
			}
			nextPotBeat = -1;
		}
		
		//general level management
		super.step();
		
		//level logic again
		if(Pinkie.flagHolder.pos.x() > potX && potIndex < 3 && beatIndex == 4)
		{
			Overlay.talk(null);
			nextPotBeat = PataController.me.currentBeat + 10;
			potX += 320;
			potIndex++;
			Pinkie.allTwitch(true);
		}
		
	}
	
	@Override
	public void alarm(int index)
	{
		//drop random pot
		int ind = 1 + (int)(Math.random()*( Pinkie.pinkies.size() - 1));
		
		// ind runs from 1 to size-1, so pinkie 0 is never picked; with a single pinkie ind is 1
		// and no pot falls.
		if(ind < Pinkie.pinkies.size())
		{
			new FlowerPot((int)Pinkie.pinkies.get(ind).pos.x());
		}
	}
}
