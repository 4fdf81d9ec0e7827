/*
 * Scrolling credits entity: it reads credits.dat line by line and moves upward at a constant speed
 * so that every line plus 240 more pixels passes by the time alarm 0 fires. That alarm switches
 * the fade to outward, and step destroys the entity once alpha drops below zero. Lines "$1" and
 * "$2" become blank rows whose indices place the two logos. Render draws a translucent box, the
 * logos and each line SEP pixels below the previous one, all relative to the scrolling position.
 */
package game;

import calc.V3D;

import graphics.GFX;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.media.opengl.GL2;

import mechanics.Entity;

public class Credits extends Entity{
	
	public static final int SEP = 20;
	public static final float X = 148;
	
	/**
	 * Static, so a file without a marker leaves the index from an earlier Credits in place.
	 */
	static int logoLine1, logoLine2;
	String[] credits;
	int fade;
	float alpha;
	
	public Credits(){
		super(new V3D(320,240,0));
		setDepth(Integer.MIN_VALUE+6);
		ArrayList<String> strs = new ArrayList<String>();
		alpha = 0;
		fade = 1;
		int i = 0;
		try {
			BufferedReader bi = new BufferedReader(new FileReader("credits.dat"));
			String s;
			while((s = bi.readLine()) != null){
				if(s.equals("$1")){
					logoLine1 = i;
					s = "";
				} else if(s.equals("$2")){
					logoLine2 = i;
					s = "";
				}
				strs.add(s);
				i++;
			}
			bi.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		credits = new String[strs.size()];
		strs.toArray(credits);
		alarm[0] = 1800;
		// Scroll up to the end at alarm[0] time
		speed.p[1] = -(credits.length*SEP+240)/(double)alarm[0];
	}
	
	public void step(){
		super.step();
		
		// Fade in
		if(fade == 1 && alpha < 1){
			alpha += 1/30f;
		} else if(fade == -1){
			alpha -= 1/30f;
			// Fading out also takes about 30 steps before the entity removes itself.
			if(alpha < 0){
				destroy();
			}
		} else {
			alpha = 1;
		}
		
	}
	
	public void alarm(int i){
		if(i == 0){
			fade = -1;
		}
	}
	
	public void destroy(){
		super.destroy();
	}
	
	public void render(){
		GL2 gl = GFX.gl;
		// Background Box
		gl.glColor4f(0f, 0f, 0f, 0.25f*alpha);
		GFX.drawRectangle(X,0,320,240);
	
		// Logo
		gl.glColor3f(1,1,1);
		GFX.drawTexture(GFX.tex("LogoPatapon"), 0, 160,(float)(pos.y()+SEP*logoLine1),0,3,1,1,0);
		GFX.drawTexture(GFX.tex("LogoPony"), 0, 160,(float)(pos.y()+SEP*logoLine2),0,3,1,1,0);

		Overlay.textBegin(Overlay.courierNew12);
		for(int i = 0; i < credits.length; i++) Overlay.textDraw(Overlay.courierNew12, (int)(X+5),(int)(pos.y()+i*SEP), credits[i]);
		Overlay.textEnd(Overlay.courierNew12);
	}

}
