/*
 * Shows the title menu: a scrolling orange backdrop, one framed button per entry, and a dancing
 * pony timed to two music clips, with the keyboard choosing an entry. Which entries are unlocked
 * comes from a static progress index, saved to progress.dat as that entry's name. Choosing a level
 * sets start; render then clears to black and sets redrawn. Only on the next step does the menu
 * stop its clips, tear itself down and create a PataController. soundStop keeps CC-1 looping while
 * soundAction retimes the dance once a second.
 */
package game;

import audio.Audio;
import audio.JavaSoundListener;
import audio.StupidClip;

import calc.Calc;
import calc.V3D;

import graphics.BlendMode;
import graphics.GFX;

import io.IOH;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.media.opengl.GL2;

import main.Main;

import mechanics.Entity;

public class Menu extends Entity implements AnimationListener, JavaSoundListener, KeyListener{
	
	PonyAnimator pony;
	int count = 0;
	float scroll = 0;
	final static String[] name = {"BASICS", "BASICS(no intro)","PARASPRITES", "GILDA GRIFFON", "END CREDITS", "QUIT"};
	final static int BUTTONS = name.length;
	
	private static int progress = 0;
	/**
	 * Only ever raises progress, and rewrites the file only then; prog indexes name, so it must be
	 * below BUTTONS.
	 */
	public static void setProgress(int prog){
		if(prog > progress){
			progress = prog;
			try {
				BufferedWriter b = new BufferedWriter(new FileWriter("progress.dat"));
				b.write(String.valueOf(name[progress]));
				b.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A first line that matches no name, or an empty file, leaves progress unchanged.
	 */
	public static void readProgress(){
		File f = new File("progress.dat");
		if(f.exists()){
			try {
				BufferedReader b = new BufferedReader(new FileReader("progress.dat"));
				String s = b.readLine();
				for(int i = 0; i<name.length; i++){
					if(name[i].equals(s)){
						progress = i;
						break;
					}
				}
				b.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
	}
	
	int selected = 0;
	private int start = -1;
	private boolean redrawn = false;
	
	public Menu(V3D pos) {
		super(pos);
		
		// alarm(0) starts the intro clip; the pony stays frozen until soundAction sees CC-0 pass
		// one second.
		alarm[0] = 2;
		PataController.setMusicName("CC");
		Audio.addJavaSoundListener(this);
		
		GFX.gl.glEnable(GL2.GL_BLEND);
		BlendMode.NORMAL.set();
		
		pony = new PonyAnimator(new V3D(256, 0, 0), true);
		pony.scale = 40;
		pony.pos.p[1] = 240 - 1.509 * pony.scale;
		pony.animate(PonyAnimator.DANCEBEGIN);
		pony.animate = false;
		pony.setAnimationListener(this);
		pony.mirror = true;
		
		IOH.addKeyListener(this);
		Calc.matrixMultiply3OptFirst(pony.master.postMatrix, Calc.makeZMatrix(-(float)Math.PI/3));
	}
	
	public void destroy()
	{
		super.destroy();
		Audio.removeJavaSoundListener(this);
		IOH.removeKeyListener(this);
	}
	
	@Override
	public void alarm(int index)
	{
		if(index == 0)
		{
			StupidClip c = Audio.get("CC-0");
			c.play();
			c.setPositionListener(this, c.getFrameRate());
		}
	}
	
	public void step()
	{
		super.step();
		
		scroll += 64.0f/30;
		// Resetting at 128 matches the 128 tile spacing in render, so the backdrop moves one tile
		// and repeats without a jump.
		if(scroll > 128) scroll = 0;
		
		// Waiting for redrawn makes sure render has drawn one black frame after the choice before
		// the level loads.
		if(start != -1 && redrawn)
		{
			Audio.get("CC-0").stop();
			Audio.get("CC-1").stop();
			destroy();
			pony.destroy();
			
			// Both BASICS entries map to level 0 and later entries shift down one, e.g. GILDA
			// GRIFFON (3) loads level 2.
			if(selected<2)
				PataController.levelIndex = 0;
			else
				PataController.levelIndex = selected-1;
			
			if(selected == 1)
				PataController.skipIntro = true;
			else
				PataController.skipIntro = false;
			
			new PataController(V3D.ZERO.clone());
		}
	}
	
	public void render()
	{
		GL2 gl = GFX.gl;
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
		
        gl.glLoadIdentity();
        // coordinates that will be at the left and right edges of the screen
        gl.glOrtho(0, 320, 240, 0, -80*80, +80*80);
		
        if(start == -1)
        {
			gl.glColor3f(1,1,1);
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glColor3f(1, 0.5f, 0);
			gl.glVertex2f(160, 0);
			
			gl.glVertex2f(320, 0);
			gl.glColor3f(0.95f, 0.77f, 0.3f);
			gl.glVertex2f(160, 240);
			
			gl.glVertex2f(320, 240);
			gl.glColor3f(1, 1, 1);
			gl.glEnd();
			
			gl.glColor4f(1, 1, 1, .33f);
			
			// Offsetting by scroll - 128 makes the 3 by 3 tile grid drift down and to the right.
			int x = (int)(160 + scroll - 128);
			int y = (int)(scroll - 128);
			for(int i = 0; i<3; i++)
			for(int j = 0; j<3; j++)
			GFX.drawTexture(GFX.tex("orange"), 0, x + 128*i, y + 128*j, 0, 3, 1, 1, 0);
			
			gl.glColor3f(1, 1, 1);
			GFX.drawTexture(GFX.tex("PataPony"), 0, 160, 0, 0, 3, 1, 1, 0);
			
			for(int i=0; i<BUTTONS; i++)
			{
				// Selected is white, locked entries above progress are black and the rest dark
				// grey; QUIT is never locked.
				if(i==selected)	gl.glColor3f(1, 1, 1);
				else if(i<BUTTONS-1 && i>progress) gl.glColor3f(0,0,0);
				else gl.glColor3f(0.2f, 0.2f, 0.2f);
				
				GFX.drawTexture(GFX.tex("buttonFrame"), 0, 0, i*40, 0, 3, 1,1, 0);
			}
			
			gl.glColor3f(1, 1, 1);
			
			x = 8;
			Overlay.textBegin(Overlay.arialBlack16);
			for(int i=0; i<BUTTONS; i++)
			{
				y = i*40 + 8;
				String str;
				
				// The newest unlocked level shows ??? instead of its name, except BASICS and QUIT;
				// locked entries get no text.
				if(i == progress && i != 0 && i != BUTTONS-1)
					str = "???";
				else if(i<BUTTONS-1 && i>progress)
					str = null;
				else
					str = name[i];
				
				if(str != null)
				{
					if(i==selected)	Overlay.textDraw(Overlay.arialBlack16, x, y, str, 1);
					else Overlay.textDraw(Overlay.arialBlack16, x,y, str, .5f);
				}
			}
			Overlay.textEnd(Overlay.arialBlack16);
        }
        else
        {
        	pony.visible = false;
        	redrawn = true;
        }
	}

	@Override
	public void ponyAnimatorAnimationComplete(int animationIndex) 
	{
		int i = 0;
		
		// count cycles 0 to 16, playing DANCEJUMP four times, UPSTART, UPLOOP twice, UPEND,
		// DANCEJUMP four times, BUTTSTART, BUTTLOOP three times, BUTTEND.
		if(count > 16) count = 0;
		
		if(count < 4) i = PonyAnimator.DANCEJUMP;
		else if(count == 4) i = PonyAnimator.UPSTART;
		else if(count < 7) i = PonyAnimator.UPLOOP;
		else if(count == 7) i = PonyAnimator.UPEND;
		else if(count < 12) i = PonyAnimator.DANCEJUMP;
		else if(count == 12) i = PonyAnimator.BUTTSTART;
		else if(count < 16) i = PonyAnimator.BUTTLOOP;
		else if(count == 16) i = PonyAnimator.BUTTEND;
		
		count++;
		
		pony.animate(i);
	}

	@Override
	public void soundStop(StupidClip c, int milliseconds) {
		// When either clip ends while the menu is open, CC-1 restarts with a one-second position
		// listener, so the music and its beat sync go on.
		if(start == -1 && (c.getName().equals("CC-0") || c.getName().equals("CC-1")))
		{
			StupidClip cc = Audio.get("CC-1");
			cc.setPositionListener(this, c.getFrameRate());
			cc.play();
		}
	}

	@Override
	public void soundAction(StupidClip c, int framePosition)
	{
		if(start == -1)
		{
			// Each second of CC-1 rounds the dance frame to the nearest 760 + 30k, e.g. 812
			// becomes 820, then re-arms the listener one second later.
			if( c.getName().equals("CC-1") )
			{
				//snap the animation frame to the beat grid
				pony.frame = 760 + 30*
				Math.round((pony.frame-760f)/30f);
				c.setPositionListener(this, framePosition + c.getFrameRate());
			}
			else if(c.getName().equals("CC-0"))
			{
				pony.animate = true;
			}
		}
	}

	@Override
	public void keyPressed(KeyEvent e) 
	{
		if(start == -1)
		{
			if(e.getKeyCode() == KeyEvent.VK_DOWN)
			{
				Audio.get("beep").play();
				selected++;
				
				// Moving down past the last unlocked entry jumps to QUIT, and past QUIT wraps to
				// 0; with progress 2, down from 2 gives 5, then 0.
				if(selected >= BUTTONS) selected = 0;
				else if(selected>progress) selected = BUTTONS-1;
			}
			else if(e.getKeyCode() == KeyEvent.VK_UP)
			{
				Audio.get("beep").play();
				selected--;
				
				// Moving up from QUIT skips locked entries back to progress; with progress 2, up
				// from 5 gives 2.
				if(selected < 0) selected = BUTTONS-1;
				else if(selected>progress) selected = progress;
			}
			else if(e.getKeyCode() == KeyEvent.VK_ENTER
					|| e.getKeyCode() == KeyEvent.VK_SPACE
					|| e.getKeyCode() == KeyEvent.VK_A
					|| e.getKeyCode() == KeyEvent.VK_S
					|| e.getKeyCode() == KeyEvent.VK_D)
			{
				Audio.get("WooHit").play();
				
				// QUIT exits at once; any other entry only records start, and step loads it after
				// the next render.
				if(selected == BUTTONS-1)
				{
					Main.sleep(150);
					quit();
				}
				else start = selected;
			}
			else if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				quit();
			}
		}
	}

	private void quit() {
		System.exit(0);
	}

	@Override
	public void keyReleased(KeyEvent e) 
	{
		
	}

	@Override
	public void keyTyped(KeyEvent e) 
	{
		
	}

}
