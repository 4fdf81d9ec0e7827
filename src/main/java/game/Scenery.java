/*
 * A ground-level sprite that squashes and stretches with the beat once PataController has at least
 * 10 valid measures, and otherwise holds its scale at scaleMultiplier. The spawn helpers place
 * plain props, or randomly sized and flipped decals. Decals jump by 2048 whenever they leave the
 * view, so a strip of grass and stones stays around the camera.
 */
package game;

import calc.V3D;

import graphics.GFX;
import graphics.Tex;

import mechanics.Entity;

public class Scenery extends Entity {
	boolean scaleX;
	int stayInView;
	public double scaleMultiplier = 1;
	
	public Scenery(V3D pos, Tex tex) {
		super(pos);
		this.tex = tex;
		setDepth(100);
		orientation = 6;
		scaleX = true;
		stayInView = -1;
	}
	
	@Override
	public void step() {
		if(PataController.me.numValidMeasures>=10) {
			// The beat repeats every 30 ticks of beatTimer, and x and y move in opposite
			// directions by up to 1/16. At a quarter period xScale is 15/16 and yScale is 17/16,
			// both times the multiplier. yScale uses the absolute value, so a negative multiplier
			// mirrors the sprite only horizontally.
			if(scaleX)xScale = (1-(float)Math.sin(Math.PI*2*PataController.beatTimer/30)/16)*(float)scaleMultiplier;
			yScale = (1+(float)Math.sin(Math.PI*2*PataController.beatTimer/30)/16)*(float)Math.abs(scaleMultiplier);
		} else {
			xScale = (float)scaleMultiplier;
			yScale = (float)Math.abs(scaleMultiplier);
		}
		
		// When stayInView is -1 there is no wrapping. Otherwise a sprite a full texture width left
		// of the view jumps right by stayInView, and one past the right edge jumps left by the
		// same amount.
		if(stayInView!=-1) if(pos.x()<View.x-tex.getWidth()) pos.p[0]+=stayInView;
		if(stayInView!=-1) if(pos.x()>View.x+View.width) pos.p[0]-=stayInView;
	}

	public static Scenery spawn(int x,String texName) {
		return new Scenery(new V3D(x,PataController.GND_Y,0),GFX.tex(texName));
	}
	
	public static Scenery spawnDecal(int x,String texName) {
		Scenery s = new Scenery(new V3D(x,PataController.GND_Y,0),GFX.tex(texName));
		// The product of two random numbers leans toward 0, so the scale runs from 0.33 to 1.0 and
		// is usually small.
		s.scaleMultiplier = .33+.67*Math.random()*Math.random();
		s.orientation = 5;
		if(Math.random()<.5) {
			s.scaleMultiplier*=-1;
			s.orientation = 7;
		}
		s.scaleX = false;
		s.stayInView = 2048;
		s.setDepth(-1000);
		return s;
	}
	
	public static void spawnGrass() {
		// The slots are x = 0, 160, and so on up to 1920, thirteen in all, each jittered by up to
		// 128. Each slot gets grass half the time, stone a quarter of the time and nothing
		// otherwise.
		for(int i = 0;i<2048;i+=160) {
			if(Math.random()<.5) spawnDecal(i+(int)(Math.random()*128),"grass"+(1+(int)(Math.random()*3)));
			else if(Math.random()<.5) spawnDecal(i+(int)(Math.random()*128),"stone"+(1+(int)(Math.random()*3)));
		}
	}
}
