package graphics;

import calc.Calc;
import calc.FaceKey;
import calc.V3D;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.opengl.GL2;

/**
 * A triangle mesh from a Wavefront OBJ file in res/models/ (v, vt, vn, f, mtllib and usemtl), or
 * built in code. With an armature, each vertex follows the bone whose rest head (the sum of the
 * OFFSETs down to it) is nearest: posed = bone position + bone units * (vertex - rest head).
 */
public class Model {
	private static HashMap<String, Model> models = new HashMap<String, Model>();
	public boolean useMaterials = true;
	private Armature armature;
	// x y z, normal x y z, u v of each vertex while building
	private ArrayList<float[]> verts = new ArrayList<float[]>();
	private ArrayList<Integer> triList = new ArrayList<Integer>();
	// Triangles from groupStart[g] on use groupMaterial[g]
	private ArrayList<Integer> groupStart = new ArrayList<Integer>();
	private ArrayList<MTL> groupMaterial = new ArrayList<MTL>();
	private float[] rest, restNormal, uv, pos, normal;
	private float[][] heads;
	private int[] bone, tris;

	private Model(Armature armature) {
		this.armature = armature;
		groupStart.add(0);
		groupMaterial.add(null);
	}

	/** One shared Model per file. */
	public static synchronized Model get(String file, Armature armature) {
		Model m = models.get(file);
		if (m == null) {
			m = new Model(armature);
			m.load(file);
			models.put(file, m);
		}
		return m;
	}

	private void load(String file) {
		ArrayList<float[]> v = new ArrayList<float[]>(), vt = new ArrayList<float[]>(), vn = new ArrayList<float[]>();
		HashMap<FaceKey, Integer> keys = new HashMap<FaceKey, Integer>();
		String lib = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader("res/models/" + file));
			String line;
			while ((line = br.readLine()) != null) {
				line = MTL.strip(line, 0);
				if (line.startsWith("v ")) v.add(Calc.getFloatArray(MTL.strip(line, 1)));
				else if (line.startsWith("vt ")) vt.add(Calc.getFloatArray(MTL.strip(line, 1)));
				else if (line.startsWith("vn ")) vn.add(Calc.getFloatArray(MTL.strip(line, 1)));
				else if (line.startsWith("mtllib ")) lib = MTL.strip(line, 1);
				else if (line.startsWith("usemtl ") && lib != null) {
					groupStart.add(triList.size() / 3);
					groupMaterial.add(MTL.getMaterial(lib, MTL.strip(line, 1)));
				} else if (line.startsWith("f ")) {
					String[] w = MTL.strip(line, 1).split(" ");
					int[] face = new int[w.length];
					for (int j = 0; j < w.length; j++) {
						String[] s = w[j].split("/");
						int vi = Integer.parseInt(s[0]) - 1;
						int ti = s.length > 1 && s[1].length() > 0 ? Integer.parseInt(s[1]) - 1 : -1;
						int ni = s.length > 2 ? Integer.parseInt(s[2]) - 1 : -1;
						FaceKey k = new FaceKey(vi, ni, ti);
						Integer id = keys.get(k);
						if (id == null) {
							float[] p = v.get(vi), n = ni < 0 ? new float[3] : vn.get(ni), t = ti < 0 ? new float[2] : vt.get(ti);
							// OBJ v runs up from the bottom of the image; Tex rows start at the top.
							id = vertex(p[0], p[1], p[2], n[0], n[1], n[2], t[0], 1 - t[1]);
							keys.put(k, id);
						}
						face[j] = id;
					}
					for (int j = 2; j < face.length; j++) {
						triangle(face[0], face[j - 1], face[j]);
					}
				}
			}
			br.close();
		} catch (IOException e) {
			System.err.println("Model loader fail: " + file);
			e.printStackTrace();
		}
		finish();
	}

	private int vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v) {
		verts.add(new float[]{x, y, z, nx, ny, nz, u, v});
		return verts.size() - 1;
	}

	private void triangle(int a, int b, int c) {
		triList.add(a);
		triList.add(b);
		triList.add(c);
	}

	private void finish() {
		int n = verts.size();
		rest = new float[n * 3];
		restNormal = new float[n * 3];
		uv = new float[n * 2];
		for (int i = 0; i < n; i++) {
			float[] d = verts.get(i);
			System.arraycopy(d, 0, rest, i * 3, 3);
			System.arraycopy(d, 3, restNormal, i * 3, 3);
			System.arraycopy(d, 6, uv, i * 2, 2);
		}
		pos = rest.clone();
		normal = restNormal.clone();
		tris = new int[triList.size()];
		for (int i = 0; i < tris.length; i++) {
			tris[i] = triList.get(i);
		}
		verts = null;
		triList = null;
		if (armature == null) return;
		Bone[] bones = armature.bones;
		heads = new float[bones.length][3];
		for (int b = 0; b < bones.length; b++) {
			for (int r = 0; r < 3; r++) {
				heads[b][r] = bones[b].offsetFromParent[r] + (bones[b].parent == null ? 0 : heads[bones[b].parent.index][r]);
			}
		}
		bone = new int[n];
		for (int i = 0; i < n; i++) {
			double best = Double.MAX_VALUE;
			for (int b = 0; b < bones.length; b++) {
				double dx = rest[i * 3] - heads[b][0], dy = rest[i * 3 + 1] - heads[b][1], dz = rest[i * 3 + 2] - heads[b][2];
				if (dx * dx + dy * dy + dz * dz < best) {
					best = dx * dx + dy * dy + dz * dz;
					bone[i] = b;
				}
			}
		}
	}

	/** Poses the vertices on the armature's current bone positions and axes. */
	public void updateToArmature() {
		if (armature == null) return;
		for (int i = 0; i < bone.length; i++) {
			Bone b = armature.bones[bone[i]];
			float[] h = heads[bone[i]];
			float dx = rest[i * 3] - h[0], dy = rest[i * 3 + 1] - h[1], dz = rest[i * 3 + 2] - h[2];
			float nx = restNormal[i * 3], ny = restNormal[i * 3 + 1], nz = restNormal[i * 3 + 2];
			for (int r = 0; r < 3; r++) {
				float[] u = b.units[r];
				pos[i * 3 + r] = b.currentPosition[r] + u[0] * dx + u[1] * dy + u[2] * dz;
				normal[i * 3 + r] = u[0] * nx + u[1] * ny + u[2] * nz;
			}
		}
	}

	/** Draws the mesh in the current transform, with its materials if useMaterials is set. */
	public void render() {
		GL2 gl = GFX.gl;
		gl.glEnable(GL2.GL_NORMALIZE);
		for (int g = 0; g < groupStart.size(); g++) {
			int end = g + 1 < groupStart.size() ? groupStart.get(g + 1) * 3 : tris.length;
			MTL m = useMaterials ? groupMaterial.get(g) : null;
			if (m != null) m.enable(0);
			gl.glBegin(GL2.GL_TRIANGLES);
			for (int t = groupStart.get(g) * 3; t < end; t++) {
				int i = tris[t];
				gl.glNormal3f(normal[i * 3], normal[i * 3 + 1], normal[i * 3 + 2]);
				gl.glTexCoord2f(uv[i * 2], uv[i * 2 + 1]);
				gl.glVertex3f(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]);
			}
			gl.glEnd();
			if (m != null) m.disable();
		}
	}

	/** Draws the mesh at pos, scaled by scale. */
	public void render(V3D pos, double scale) {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScaled(scale, scale, scale);
		render();
		gl.glPopMatrix();
	}

	/** A cube from -0.5 to 0.5 on each axis, wound counter-clockwise seen from outside. */
	static Model cube() {
		Model m = new Model(null);
		for (int a = 0; a < 3; a++) {
			int b = (a + 1) % 3, c = (a + 2) % 3;
			for (int s = -1; s <= 1; s += 2) {
				int first = m.verts.size();
				for (int k = 0; k < 4; k++) {
					float[] p = new float[3], n = new float[3];
					p[a] = s * 0.5f;
					p[b] = k == 1 || k == 2 ? 0.5f : -0.5f;
					p[c] = k >= 2 ? 0.5f : -0.5f;
					n[a] = s;
					m.vertex(p[0], p[1], p[2], n[0], n[1], n[2], k == 1 || k == 2 ? 1 : 0, k >= 2 ? 1 : 0);
				}
				// The corners turn counter-clockwise around +a, so the -a face takes them reversed.
				if (s > 0) {
					m.triangle(first, first + 1, first + 2);
					m.triangle(first, first + 2, first + 3);
				} else {
					m.triangle(first, first + 2, first + 1);
					m.triangle(first, first + 3, first + 2);
				}
			}
		}
		m.finish();
		return m;
	}

	/** A sphere of radius 1 around the origin, u around z and v from +z down to -z. */
	static Model sphere(int slices, int stacks) {
		Model m = new Model(null);
		for (int i = 0; i <= stacks; i++) {
			for (int j = 0; j <= slices; j++) {
				double lat = Math.PI * i / stacks, lon = 2 * Math.PI * j / slices;
				float x = (float)(Math.sin(lat) * Math.cos(lon)), y = (float)(Math.sin(lat) * Math.sin(lon)), z = (float)Math.cos(lat);
				m.vertex(x, y, z, x, y, z, (float)j / slices, (float)i / stacks);
			}
		}
		for (int i = 0; i < stacks; i++) {
			for (int j = 0; j < slices; j++) {
				int a = i * (slices + 1) + j, b = a + slices + 1;
				m.triangle(a, b, a + 1);
				m.triangle(a + 1, b, b + 1);
			}
		}
		m.finish();
		return m;
	}
}
