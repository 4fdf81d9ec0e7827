package graphics;

import java.io.File;
import java.util.HashMap;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

/**
 * Shared GL state and 2D drawing helpers. gl and glu are set by main.Main.
 */
public class GFX {
	public static GL2 gl;
	public static GLU glu;
	public static final float[] WHITE = {1, 1, 1, 1};
	public static final float[] BLACK = {0, 0, 0, 1};
	public static final Model unitCube = Model.cube();
	public static final Model unitSphere1 = Model.sphere(8, 6);
	public static final Model unitSphere2 = Model.sphere(24, 16);
	private static final HashMap<String, Tex> textures = new HashMap<String, Tex>();
	private static boolean frontCW;

	/**
	 * One shared Tex per name. res/textures/NAME.png holds one frame; res/textures/NAME_stripN.png
	 * holds N frames side by side.
	 */
	public static synchronized Tex tex(String name) {
		Tex t = textures.get(name);
		if (t == null) {
			File dir = new File("res/textures");
			File file = new File(dir, name + ".png");
			int frames = 1;
			String[] list = dir.list();
			if (!file.exists() && list != null) {
				for (String s : list) {
					if (s.startsWith(name + "_strip") && s.endsWith(".png")) {
						frames = Integer.parseInt(s.substring(name.length() + 6, s.length() - 4));
						file = new File(dir, s);
					}
				}
			}
			t = new Tex(file, frames);
			textures.put(name, t);
		}
		return t;
	}

	/**
	 * Draws frame image (wrapped into the frame count) at (x, y, z), scaled and then turned by angle
	 * radians, counter-clockwise on screen. Orientation picks the frame's anchor: 3 is t.origin, 5,
	 * 6 and 7 the bottom-left, bottom-centre and bottom-right corner, anything else (-1, 4) the centre.
	 */
	public static void drawTexture(Tex t, int image, float x, float y, float z, int orientation,
			float xScale, float yScale, float angle) {
		int n = t.getFrames(), w = t.getWidth(), h = t.getHeight();
		int k = image % n;
		if (k < 0) k += n;
		float ax = w / 2f, ay = h / 2f;
		if (orientation == 3) {
			ax = t.origin.x;
			ay = t.origin.y;
		} else if (orientation >= 5 && orientation <= 7) {
			ax = (orientation - 5) * w / 2f;
			ay = h;
		}
		gl.glPushMatrix();
		gl.glTranslatef(x, y, z);
		gl.glRotatef((float)Math.toDegrees(angle), 0, 0, -1);
		gl.glScalef(xScale, yScale, 1);
		t.enable(0);
		drawRectangle(-ax, -ay, w - ax, h - ay, t.xMult * k / n, 0, t.xMult * (k + 1) / n, t.yMult);
		gl.glDisable(GL2.GL_TEXTURE_2D);
		gl.glPopMatrix();
	}

	public static void drawRectangle(float x1, float y1, float x2, float y2) {
		gl.glBegin(GL2.GL_QUADS);
		gl.glVertex2f(x1, y1);
		gl.glVertex2f(x2, y1);
		gl.glVertex2f(x2, y2);
		gl.glVertex2f(x1, y2);
		gl.glEnd();
	}

	/** (u1, v1) goes with corner (x1, y1) and (u2, v2) with (x2, y2); the caller binds the texture. */
	public static void drawRectangle(float x1, float y1, float x2, float y2, float u1, float v1,
			float u2, float v2) {
		gl.glBegin(GL2.GL_QUADS);
		gl.glTexCoord2f(u1, v1);
		gl.glVertex2f(x1, y1);
		gl.glTexCoord2f(u2, v1);
		gl.glVertex2f(x2, y1);
		gl.glTexCoord2f(u2, v2);
		gl.glVertex2f(x2, y2);
		gl.glTexCoord2f(u1, v2);
		gl.glVertex2f(x1, y2);
		gl.glEnd();
	}

	/** Flips which winding counts as front; a second call restores it. */
	public static void swapCullFace() {
		frontCW = !frontCW;
		gl.glFrontFace(frontCW ? GL2.GL_CW : GL2.GL_CCW);
	}
}
