/*
 * Writes a one-bone BVH and a square OBJ under res, loads them as an Armature and a Model bound to
 * it, and renders the model on the shared canvas. Pixels along the horizontal middle line show
 * where the square is. The bone moves from x 0 in frame 0 to x 3 in frame 1, and the square must
 * follow it. Both files are deleted in the finally block, even if an assertion fails.
 */
package graphics;

import static org.junit.Assert.assertArrayEquals;

import game.Game;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLRunnable;

import main.Main;

import org.junit.Test;

/** Wavefront OBJ models, drawn posed on their armature. */
public class ModelTest {

	/** Draws the model alone in x, y from -4 to 4 and says which of the points are covered. */
	static boolean[] covered(final Model m, final float... xs) throws Exception {
		final boolean[] result = new boolean[xs.length];
		// With true, JOGL's invoke waits until run has finished, so result is filled before it is
		// returned.
		Main.canvas.invoke(true, new GLRunnable() {
			public boolean run(GLAutoDrawable d) {
				GL2 gl = d.getGL().getGL2();
				gl.glMatrixMode(GL2.GL_PROJECTION);
				gl.glPushMatrix();
				gl.glLoadIdentity();
				gl.glMatrixMode(GL2.GL_MODELVIEW);
				gl.glPushMatrix();
				gl.glLoadIdentity();
				// Both matrices start as identity, so this maps x and y from -4 to 4 onto the
				// whole viewport. The pushes let the caller's matrices be restored afterwards.
				gl.glOrtho(-4, 4, -4, 4, -10, 10);
				gl.glClearColor(0, 0, 0, 1);
				gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
				gl.glColor3f(1, 1, 1);
				// Materials are off so that the plain white colour alone decides the pixel test.
				m.useMaterials = false;
				m.render();
				ByteBuffer pixel = ByteBuffer.allocateDirect(4);
				for(int i = 0; i < xs.length; i++) {
					// The column is width * (x + 4) / 8; on an 800 pixel wide canvas, x = 0.5
					// gives 450. The row is the middle of the canvas, which is y = 0.
					gl.glReadPixels((int)(d.getWidth() * (xs[i] + 4) / 8), d.getHeight() / 2, 1, 1, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, pixel);
					// The mask removes the sign of the byte, and a red value above 128 counts as
					// covered.
					result[i] = (pixel.get(0) & 0xff) > 128;
				}
				gl.glPopMatrix();
				gl.glMatrixMode(GL2.GL_PROJECTION);
				gl.glPopMatrix();
				gl.glMatrixMode(GL2.GL_MODELVIEW);
				return true;
			}
		});
		return result;
	}

	@Test
	public void objIsLoadedAndFollowsItsBone() throws Exception {
		Game.start();
		File bvh = new File("res/armature/test-model.bvh"), obj = new File("res/models/test-model.obj");
		try {
			FileWriter w = new FileWriter(bvh);
			w.write("HIERARCHY\nROOT Body\n{\nOFFSET 0 0 0\nCHANNELS 6 Xposition Yposition Zposition Xrotation Yrotation Zrotation\n}\nMOTION\nFrames: 2\nFrame Time: 0.04\n0 0 0 0 0 0\n3 0 0 0 0 0\n");
			w.close();
			// A unit square around the origin: one quad sharing a normal, one texture corner each.
			w = new FileWriter(obj);
			w.write("# square\nv -1 -1 0\nv 1 -1 0\nv 1 1 0\nv -1 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvn 0 0 1\nf 1/1/1 2/2/1 3/3/1 4/4/1\n");
			w.close();
			Armature a = Armature.get("test-model.bvh");
			Model m = Model.get("test-model.obj", a);
			a.computeFrame(0, 1, false);
			m.updateToArmature();
			// In frame 0 the square spans x from -1 to 1, so only 0.5 is covered.
			assertArrayEquals(new boolean[] {true, false, false}, covered(m, 0.5f, 1.5f, 3));
			a.computeFrame(1, 1, false);
			m.updateToArmature();
			// In frame 1 the bone sits at x 3 and the square spans 2 to 4, so 0.5 is empty while
			// 2.5 and 3.5 are covered.
			assertArrayEquals(new boolean[] {false, true, true}, covered(m, 0.5f, 2.5f, 3.5f));
		} finally {
			bvh.delete();
			obj.delete();
		}
	}
}
