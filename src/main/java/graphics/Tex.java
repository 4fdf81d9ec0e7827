package graphics;

import com.jogamp.common.nio.Buffers;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.opengl.GL2;

/**
 * An image of one or more frames of equal width, laid side by side from left to right. The image
 * is read when the Tex is made, on any thread, and sent to GL the first time it is bound, which
 * must be on the GL thread.
 */
public class Tex {
	/** The point, in pixels from the frame's top-left corner, that drawTexture orientation 3 places and turns about. */
	public Point origin = new Point();
	/** Largest texture coordinates of the image: textures are not padded to powers of two. */
	public float xMult = 1, yMult = 1;
	private BufferedImage image;
	private int frames, width, height;
	private int id = -1;
	private int wrap = GL2.GL_REPEAT;
	private boolean wrapChanged;

	Tex(File file, int frames) {
		try {
			image = ImageIO.read(file);
		} catch (IOException e) {
			System.err.println("Texture loader fail: " + file);
			e.printStackTrace();
		}
		this.frames = frames;
		width = image.getWidth();
		height = image.getHeight();
	}

	/** Width of one frame in pixels. */
	public int getWidth() {
		return width / frames;
	}

	public int getHeight() {
		return height;
	}

	public int getFrames() {
		return frames;
	}

	/** 0 clamps texture coordinates to the edge; any other value repeats the image. */
	public void setRepeating(int mode) {
		wrap = mode == 0 ? GL2.GL_CLAMP_TO_EDGE : GL2.GL_REPEAT;
		wrapChanged = true;
	}

	/** Binds the texture on the given unit and enables GL_TEXTURE_2D there; the caller disables it. */
	public void enable(int unit) {
		GL2 gl = GFX.gl;
		gl.glActiveTexture(GL2.GL_TEXTURE0 + unit);
		bind();
		gl.glEnable(GL2.GL_TEXTURE_2D);
	}

	void bind() {
		GL2 gl = GFX.gl;
		if (id < 0) {
			int[] ids = new int[1];
			gl.glGenTextures(1, ids, 0);
			id = ids[0];
			gl.glBindTexture(GL2.GL_TEXTURE_2D, id);
			int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
			// Rows go up top first, so v = 0 is the top of the image.
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, width, height, 0, GL2.GL_BGRA,
					GL2.GL_UNSIGNED_INT_8_8_8_8_REV, Buffers.newDirectIntBuffer(argb));
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
			image = null;
			wrapChanged = true;
		} else {
			gl.glBindTexture(GL2.GL_TEXTURE_2D, id);
		}
		if (wrapChanged) {
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, wrap);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, wrap);
			wrapChanged = false;
		}
	}
}
