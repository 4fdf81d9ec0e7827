/*
 * A sprite at depth -100 that fades by 1/60 of alpha per step through color[3] and destroys itself
 * once alpha drops below 0, which is 61 steps from full. Alarm 0 switches fading on. followScreen
 * shifts the drawing by the view position so the stamp keeps its place on screen.
 */
package game;

import calc.V3D;

import graphics.GFX;

import mechanics.Entity;

public class Stamp extends Entity {

	float alpha;
	boolean fade;
	boolean followScreen;
	
	public Stamp(V3D pos,String tex) {
		super(pos);
		setDepth(-100);
		alpha = 1;
		fade = true;
		followScreen = false;
		this.tex = GFX.tex(tex);
		orientation = -1;
	}
	
	@Override
	public void alarm(int index) {
		if(index==0) {
			fade = true;
		}
	}
	
	@Override
	public void step() {
		if(fade) {
			alpha-=1.0f/60f;
			color[3] = alpha;
			if(alpha<0) {
				destroy();
			}
		}
	}
	
	@Override
	public void render() {
		GFX.gl.glPushMatrix();
		if(followScreen) GFX.gl.glTranslated(View.x, View.y,0);
		super.render();
		GFX.gl.glPopMatrix();
	}
	
}
