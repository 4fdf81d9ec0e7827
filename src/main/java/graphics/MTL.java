package graphics;

import calc.Calc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import javax.media.opengl.GL2;

/**
 * A material from a Wavefront MTL file in res/models/: its colour (Kd, alpha d) and optional
 * texture (map_Kd, a file beside the MTL).
 */
public class MTL {
	private static HashMap<String, MTL> materials = new HashMap<String, MTL>();
	private static HashSet<String> files = new HashSet<String>();
	private static final float[] DEFAULT_AMBIENT = {0.2f, 0.2f, 0.2f, 1}, DEFAULT_DIFFUSE = {0.8f, 0.8f, 0.8f, 1};
	public String name;
	float[] color = {1, 1, 1, 1};
	Tex map;

	MTL(String name) {
		this.name = name;
	}

	/**
	 * Trims the line, turns each run of spaces and tabs into one space and drops the first n
	 * words.
	 */
	public static String strip(String line, int n) {
		line = line.trim().replaceAll("\\s+", " ");
		for (int i = 0; i < n && line.indexOf(' ') >= 0; i++) {
			line = line.substring(line.indexOf(' ') + 1);
		}
		return line;
	}

	/** The named material of the file, loading the file once. */
	public static synchronized MTL getMaterial(String file, String name) {
		if (files.add(file)) load(file);
		return materials.get(file + "/" + name);
	}

	private static void load(String file) {
		MTL m = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader("res/models/" + file));
			String line;
			while ((line = br.readLine()) != null) {
				line = strip(line, 0);
				if (line.startsWith("newmtl ")) {
					m = new MTL(strip(line, 1));
					materials.put(file + "/" + m.name, m);
				} else if (m != null && line.startsWith("Kd ")) {
					System.arraycopy(Calc.getFloatArray(strip(line, 1)), 0, m.color, 0, 3);
				} else if (m != null && line.startsWith("d ")) {
					m.color[3] = Float.parseFloat(strip(line, 1));
				} else if (m != null && line.startsWith("map_Kd ")) {
					m.map = new Tex(new File("res/models/" + strip(line, 1)), 1);
				}
			}
			br.close();
		} catch (IOException e) {
			System.err.println("Material loader fail: " + file);
			e.printStackTrace();
		}
	}

	/** Sets the colour for lit and unlit drawing and binds the texture, if any, on that unit. */
	public void enable(int unit) {
		GL2 gl = GFX.gl;
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE, color, 0);
		gl.glColor4fv(color, 0);
		if (map != null) map.enable(unit);
	}

	/** Restores GL's default material and turns the texture off again. */
	public void disable() {
		GL2 gl = GFX.gl;
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, DEFAULT_AMBIENT, 0);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, DEFAULT_DIFFUSE, 0);
		if (map != null) {
			gl.glDisable(GL2.GL_TEXTURE_2D);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
		}
	}
}
