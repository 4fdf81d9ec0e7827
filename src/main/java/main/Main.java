package main;

import calc.V3D;

import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureData;

import game.Root;

import graphics.GFX;

import io.IOH;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.ByteBuffer;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLProfile;
import javax.media.opengl.awt.GLCanvas;
import javax.media.opengl.glu.GLU;

import mechanics.Scene;

/**
 * The start: opens the window and runs the game at FPS steps per second. The first argument
 * picks the bloom mode: 0 none, 1 blurred glow, 2 glow shader.
 */
public class Main implements GLEventListener {

	public static int FPS = 60;
	public static int bloom = 0;
	public static GLCanvas canvas;

	public static void main(String[] args) {
		if(args.length > 0) bloom = Integer.parseInt(args[0]);
		canvas = new GLCanvas(new GLCapabilities(GLProfile.get(GLProfile.GL2)));
		canvas.setSize(640, 480);
		canvas.addGLEventListener(new Main());
		canvas.addKeyListener(new IOH());
		Frame frame = new Frame("Game");
		frame.add(canvas);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		canvas.requestFocus();
		long next = System.nanoTime();
		while(true) {
			canvas.display();
			next += 1000000000L / FPS;
			long wait = next - System.nanoTime();
			if(wait > 0) sleep(wait / 1000000);
			else next = System.nanoTime();
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void init(GLAutoDrawable drawable) {
		GFX.gl = drawable.getGL().getGL2();
		GFX.glu = new GLU();
		// The light PonyAnimator draws with; z is flipped by the scene's ortho on the modelview.
		GFX.gl.glEnable(GL2.GL_LIGHT0);
		GFX.gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, new float[] {0, 0, -1, 0}, 0);
		Scene.width = drawable.getWidth();
		Scene.height = drawable.getHeight();
		if(bloom != 0) {
			Scene.renderTexture = frameTexture(1);
			Scene.workTexture = frameTexture(2);
		}
		Scene.root = new Root(new V3D());
	}

	/**
	 * An empty texture for glCopyTexSubImage2D: the drawable's size rounded up to powers of two,
	 * divided by div. Root blurs a half-size copy of the frame in workTexture, addressed with
	 * renderTexture's texture coordinates, so workTexture is half as large.
	 */
	private static Texture frameTexture(int div) {
		int w = Integer.highestOneBit(Scene.width * 2 - 1) / div, h = Integer.highestOneBit(Scene.height * 2 - 1) / div;
		return new Texture(GFX.gl, new TextureData(GFX.gl.getGLProfile(), GL2.GL_RGBA, w, h, 0, GL2.GL_RGBA,
				GL2.GL_UNSIGNED_BYTE, false, false, false, ByteBuffer.allocateDirect(w * h * 4), null));
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		GFX.gl = drawable.getGL().getGL2();
		Scene.step();
		Scene.render();
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		Scene.width = width;
		Scene.height = height;
		if(bloom != 0 && (width > Scene.renderTexture.getWidth() || height > Scene.renderTexture.getHeight())) {
			Scene.renderTexture = frameTexture(1);
			Scene.workTexture = frameTexture(2);
		}
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {
	}
}
