/*
 * Shows a portal that fades in a looping ambient sound while it lives and plays a shutdown sound
 * when destroyed. Each step raises the ambience volume, and render draws a texture and then a
 * depth shape covering a wide strip to its right.
 */
package game;

import audio.Audio;

import calc.V3D;

import graphics.GFX;

import javax.media.opengl.GL2;

import mechanics.Entity;
import mechanics.Scene;

public class Portal extends Entity {

	float vol;

	/**
	 * Latest portal, cleared again by destroy().
	 */
	public static Portal me;

	public Portal(V3D pos) {
		super(pos);
		me = this;
		vol = 0;
		setDepth(100);
		tex = GFX.tex("portal");
		Audio.get("ffAmb").setLooping(true);
		Audio.get("ffAmb").play();
		Audio.get("ffAmb").setGain(vol);

	}

	@Override
	public void destroy() {
		super.destroy();
		Audio.get("ffOff").play();
		Audio.get("ffAmb").stop();
		me = null;
	}

	@Override
	public void step() {
		super.step();
		if (vol < .8)
			vol += 1/90f;
		Audio.get("ffAmb").setGain(vol);
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		if (Scene.blink == 0) {
			GFX.drawTexture(tex, (int) image, (float) pos.x(), (float) pos.y(), 0, 6, 1, 1, 0);
		}
		gl.glCullFace(GL2.GL_BACK);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glDepthFunc(GL2.GL_LEQUAL);
		gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL2.GL_NICEST);
		gl.glClearDepth(1);
		// Cleared depth lets the strip below win every depth test against earlier draws.
		gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);
		gl.glColor4f(1, 1, 1, 0);

		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		int n = 12;
		for (int i = 0; i <= n; i++) {
			double a = i * Math.PI / n;
			// a goes from 0 to pi, so the left edge is a half ellipse 16 wide and 80 tall, from
			// pos.y up to pos.y - 80, joined to x + 480.
			gl.glVertex3d(pos.x() + 480, pos.y() - 40 + 40 * Math.cos(a), pos.z());
			gl.glVertex3d(pos.x() + 16 * Math.sin(a), pos.y() - 40 + 40 * Math.cos(a), pos.z());
		}
		gl.glEnd();
		// Restores opaque white and disables depth testing for later renders.
		gl.glColor4f(1, 1, 1, 1);
		gl.glDisable(GL2.GL_DEPTH_TEST);
	}
}
