/*
 * Draws the HUD over the scene and types dialogue out letter by letter. talk() sets the shared
 * static strings, step() copies targetString into talkString one character at a time, and render()
 * draws talkString in the bottom bar. render() first draws bar backgrounds in view coordinates,
 * then switches to a fixed 320x240 top-left space through defineOverlayMatrix for the beat
 * indicator, speech bubbles, combo count and text, with each text block between textBegin and
 * textEnd. A full-screen flash driven by white is drawn last.
 */
package game;

import audio.Audio;

import calc.V3D;

import com.jogamp.opengl.util.awt.TextRenderer;

import graphics.BlendMode;
import graphics.GFX;

import java.awt.Font;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;
import javax.media.opengl.GL2;

import mechanics.Entity;
import mechanics.Scene;

public class Overlay extends Entity {

	/**
	 * targetString is the line being typed, talkString the part shown so far and stringPos the
	 * next index to copy; a finished line clears targetString but leaves talkString on screen.
	 */
	public static String targetString;
	static String talkString;
	public static int stringPos, talkTimer;
	static final int width=320, height=240;

	static TextRenderer courierNew12 = new TextRenderer(new Font("Courier New", Font.PLAIN, 12));
	static {
		courierNew12.setColor(1f,1f,1f,1f);
		courierNew12.setSmoothing(false);
	}

	static TextRenderer arialBlack16 = new TextRenderer(new Font("Arial Black", Font.PLAIN, 16));
	static {
		arialBlack16.setColor(1f,1f,1f,1f);
		arialBlack16.setSmoothing(false);
	}

	/**
	 * Flash strength: positive values brighten with ADD blending, negative ones darken with
	 * SUBTRACT, and magnitudes up to 0.01 draw nothing.
	 */
	static double white;

	public Overlay(V3D pos) {
		super(pos);

		white=0;
		setDepth(Integer.MIN_VALUE+9);
	}

	@Override
	public void render() {

		GL2 gl = GFX.gl;
		BlendMode.NORMAL.set();

		// In view coordinates, a strip fades from clear at y 144 to quarter-opaque black at y 208,
		// the top of the dialogue bar.
		float x1=(float)View.x, y1=240-32-64, x2=(float)(View.x+View.width), y2=240-32;
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		gl.glColor4f(0,0,0,0);
		gl.glVertex2f(x1, y1); gl.glVertex2f(x2,y1);
		gl.glColor4f(0,0,0,0.25f);
		gl.glVertex2f(x1, y2); gl.glVertex2f(x2,y2);
		gl.glColor4f(1,1,1,1);
		gl.glEnd();

		gl.glColor4fv(GFX.BLACK,0);
		GFX.drawRectangle((float)View.x,240-32,(float)(View.x+View.width),(float)(View.y+View.height+6.0));

		defineOverlayMatrix();

		float col;
		String str;

		if (talkString != null) GFX.drawRectangle(0,240-32,width,height);

		if (PataController.me.validateUserInput!=0) {

			// Fraction of the current 15-tick beat, e.g. beatTimer 20 gives 5/15, so the circle
			// shrinks and fades over each beat.
			col = (PataController.beatTimer % 15) / 15f;

			// The < binds before ^, so the indicator is green when userInputOdd differs from
			// whether the beat is in the first half of its 8-beat cycle, and red otherwise; the
			// beat number 1..4 is drawn only when green.
			if (PataController.me.userInputOdd ^ (PataController.me.currentBeat % 8)<4) gl.glColor4f(0, 1-col/2, 0, 1-col);
			else gl.glColor4f(1-col/2, 0, 0, 1-col);
			GFX.drawTexture(GFX.tex("circle64"), 0, width-8.0f, 8, 0, -1, 1-col/2, 1-col/2, 0);

			if (PataController.me.userInputOdd ^ (PataController.me.currentBeat % 8)<4) gl.glColor4f(0, 1-col/2, 0, 1);
			else gl.glColor4f(1-col/2, 0, 0, 1);
			GFX.drawTexture(GFX.tex("outline128"), 0, width-8.0f, 8, 0, -1, 0.0125f+(1-col/2)/2, 0.0125f+(1-col/2)/2, 0);

			gl.glColor4fv(GFX.WHITE,0);
			if (PataController.me.userInputOdd ^ (PataController.me.currentBeat % 8)<4) GFX.drawTexture(GFX.tex(String.valueOf(1+(PataController.me.currentBeat % 4))), 0, width-12.0f, 12, 0, -1, 1-col, 1-col, 0);

		}

		gl.glColor4fv(GFX.BLACK,0);

		// Bounds are stored here for the text loop below. They are measured from targetString
		// while that loop draws talkString, and the box gets 4 pixels of padding on each side.
		for (SpeechBubble b : SpeechBubble.bubbles) {
			b.bounds = courierNew12.getBounds(b.targetString);
			Rectangle2D bounds = b.bounds;
			Point p = b.getPositionOnScreen(width, height);
			GFX.drawRectangle((float)(p.x-bounds.getWidth()/2-4),(float)(p.y-bounds.getHeight()/2-4),(float)(p.x+bounds.getWidth()/2+4),(float)(p.y+bounds.getHeight()/2+4));
		}

		//^^ Render all backgrounds ^^

		textBegin(arialBlack16);

		// Half the valid measures rounded up, e.g. 3 gives X2; the result is right-aligned 6
		// pixels from the edge.
		str = "X" + ((PataController.me.numValidMeasures+1)/2);
		if (PataController.me.validateUserInput==2) str += "/5";
		textDraw(arialBlack16, (int)(width-6-arialBlack16.getBounds(str).getWidth()), 48, str);

		textEnd(arialBlack16);

		textBegin(courierNew12);


		if (talkString != null) textDraw(courierNew12, 8, 240-32+8, talkString);

		for (SpeechBubble b : SpeechBubble.bubbles) {
			Rectangle2D bounds = b.bounds;
			Point p = b.getPositionOnScreen(width, height);
			textDraw(courierNew12, (int)(p.x-bounds.getX()-bounds.getWidth()/2), (int)(p.y-bounds.getHeight()/2), b.talkString);
		}
		// A multiplier of 0 makes both the outline and the fill black.
		if (Root.badCount>1) textDraw(courierNew12, 0, 0,"BAD FRAMERATE: " + Root.frameRate,0);

		textEnd(courierNew12);

		float f=(float)Math.abs(white);
		if (f>0.01) {
			gl.glColor4f(f,f,f,1);
			if (white>0) BlendMode.ADD.set();
			else BlendMode.SUBTRACT.set();
			GFX.drawRectangle(0,0,width,height);
			BlendMode.NORMAL.set();
		}
	}

	@Override
	public void step() {

		if (targetString != null) {

			Pinkie.flagHolder.headImg=0;
			if (Intro.me!=null && Intro.me.pony != null) talkTimer = Intro.me.pony.talkTimer;
			else {
				// Without an Intro pony, talkTimer cycles 0, 3, 6, 9, 12, and headImg is 1 at 0, 3
				// and 6.
				talkTimer+=3;
				if (talkTimer>=15) talkTimer=0;
				if (talkTimer<7) Pinkie.flagHolder.headImg=1;
			}

			// Multiples of 6 play talk1 and reveal one character, while the other multiples of 3
			// play talk2; the self-driven cycle 3, 6, 9, 12, 0 reveals three characters every five
			// steps.
			if (talkTimer % 3 == 0) {

				if (talkTimer % 6 == 0) {
					Audio.get("talk1").play();
					talkString+=targetString.charAt(stringPos);
					stringPos++;
					if (stringPos>=targetString.length()) {
						if (Intro.me!=null && Intro.me.pony != null) {
							Intro.me.pony.talking = false;
							Intro.me.pony.talkTimer=0;
						}
						talkTimer=0;
						targetString=null;
						Pinkie.flagHolder.headImg=0;
					}
				} else Audio.get("talk2").play();

			}

		}

	}

	/**
	 * Null clears both strings so the bar disappears; any other string restarts typing from an
	 * empty talkString.
	 */
	public static void talk(String string) {

		if (string==null) {
			talkString = targetString = null;
			stringPos = 0;
		} else {
			targetString=string;
			talkString="";
			stringPos=0;
		}
	}

	public static void textDraw(TextRenderer renderer, int x, int y, String string) {
		textDraw(renderer, x, y, string, 1);
	}

	/**
	 * y is the top of the text: adding the font size moves it to the baseline, and it is negated
	 * to match the flip in textBegin. Pink copies one pixel left and right outline the white text,
	 * and every color is scaled by colorMultiplier.
	 */
	public static void textDraw(TextRenderer renderer, int x, int y, String string, float colorMultiplier) {
		y+=renderer.getFont().getSize();
		renderer.setColor(1f*colorMultiplier,0.6f*colorMultiplier,0.85f*colorMultiplier,1);
		renderer.draw3D(string, x+1, -y, 0, 1);
		renderer.draw3D(string, x-1, -y, 0, 1);
		renderer.setColor(colorMultiplier,colorMultiplier,colorMultiplier,1);
		renderer.draw3D(string, x, -y, 0, 1f);
	}

	/**
	 * Pair with textEnd on the same renderer; textEnd pops the flipped modelview and the
	 * projection saved here around begin3DRendering.
	 */
	public static void textBegin(TextRenderer renderer) {
		GFX.gl.glPushMatrix();
		GFX.gl.glScaled(1,-1,1);
		GFX.gl.glMatrixMode(GL2.GL_PROJECTION);
		GFX.gl.glPushMatrix();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		renderer.begin3DRendering();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
	}

	public static void textEnd(TextRenderer renderer) {
		renderer.end3DRendering();
		GFX.gl.glMatrixMode(GL2.GL_PROJECTION);
		GFX.gl.glPopMatrix();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		GFX.gl.glPopMatrix();
	}

	/**
	 * Multiplies an ortho projection into the modelview, mapping 320x240 with y pointing down and
	 * depth ±6400.
	 */
	public static void defineOverlayMatrix () {
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		GFX.gl.glLoadIdentity();
		GFX.gl.glOrthof(0,width,height,0,-100*64,100*64);
	}

	/**
	 * Saves the back buffer to out.png. GL rows start at the bottom, so rows are filled from the
	 * last one upward to flip the image. I/O errors are only printed.
	 */
	void screenshot() {

		GL2 gl = GFX.gl;

		gl.glReadBuffer(GL2.GL_BACK);
		ByteBuffer pixels = ByteBuffer.allocateDirect(Scene.width*Scene.height*4);
		gl.glReadPixels(0, 0, Scene.width, Scene.height, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, pixels);
		BufferedImage bi = new BufferedImage(Scene.width, Scene.height, BufferedImage.TYPE_4BYTE_ABGR);
		pixels.rewind();
		byte[] data = new byte[Scene.width*Scene.height*4];
		for (int j=Scene.height-1;j>=0;j--) for (int i=0;i<Scene.width;i++) {
			data[(j*Scene.width+i)*4+0] = pixels.get();
			data[(j*Scene.width+i)*4+1] = pixels.get();
			data[(j*Scene.width+i)*4+2] = pixels.get();
			data[(j*Scene.width+i)*4+3] = pixels.get();
		}
		bi.getRaster().setDataElements(0, 0, Scene.width, Scene.height, data);
		try {
			ImageIO.write(bi, "PNG", new File("out.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
