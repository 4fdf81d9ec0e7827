package graphics;

import calc.Calc;

import java.util.Arrays;

import javax.media.opengl.GL2;

/**
 * One BVH joint and its motion. A frame's block of values is, in this order and each as x y z:
 * position (if enabled), rotation in degrees (if enabled), scale (if enabled); BVH channel names
 * are ignored. The local rotation is Rx * Ry * Rz and the local translation is OFFSET + position.
 * Posed: currentPosition = parent position + parent units * translation, and units = parent units
 * * postMatrix (if usePostMatrix) * local rotation * scale, so the post matrix turns this bone's
 * axes and everything below it but not its own position. The rest pose has every bone's axes
 * equal to the BVH axes.
 */
public class Bone {
	public String name;
	public Bone parent;
	public float[] offsetFromParent = new float[3];
	public float[] currentPosition = new float[3];
	public float[][] units = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
	public boolean usePostMatrix;
	public float[][] postMatrix = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
	Armature armature;
	int index;
	Bone mirror;
	private boolean rotData, posData, scaData;
	private int dataFrame;
	// Per frame x y z, allocated for every bone so set*Data works without channels.
	private float[] pos, rot, sca;
	// The blended channels of the last compute: position, rotation, scale.
	private float[] state = {0, 0, 0, 0, 0, 0, 1, 1, 1};

	public Bone(Armature armature, Bone parent, String name, int index) {
		this.armature = armature;
		this.parent = parent;
		this.name = name;
		this.index = index;
	}

	/** A copy that shares the motion data but poses on its own. The parent is left unset. */
	public Bone(Armature armature, Bone source) {
		this(armature, null, source.name, source.index);
		offsetFromParent = source.offsetFromParent.clone();
		usePostMatrix = source.usePostMatrix;
		copyPostMatrix(source.postMatrix);
		rotData = source.rotData;
		posData = source.posData;
		scaData = source.scaData;
		pos = source.pos;
		rot = source.rot;
		sca = source.sca;
	}

	void enableRotData() {
		rotData = true;
	}

	void enablePosData() {
		posData = true;
	}

	void enableScaData() {
		scaData = true;
	}

	/** Pairs NAME.L with NAME.R and the other way round. */
	void findMirror() {
		if (name.endsWith(".L")) mirror = armature.getBone(name.substring(0, name.length() - 1) + "R");
		else if (name.endsWith(".R")) mirror = armature.getBone(name.substring(0, name.length() - 1) + "L");
	}

	void setFrameNumber(int frames) {
		pos = new float[frames * 3];
		rot = new float[frames * 3];
		sca = new float[frames * 3];
		Arrays.fill(sca, 1);
	}

	void setOffsetFromParent(float[] offset) {
		System.arraycopy(offset, 0, offsetFromParent, 0, 3);
	}

	/** Reads the next frame's block from data, starting at position. */
	void addData(float[] data, int position) {
		int i = dataFrame * 3;
		if (posData) {
			System.arraycopy(data, position, pos, i, 3);
			position += 3;
		}
		if (rotData) {
			System.arraycopy(data, position, rot, i, 3);
			position += 3;
		}
		if (scaData) System.arraycopy(data, position, sca, i, 3);
		dataFrame++;
	}

	int getBlockSize() {
		return ((rotData ? 1 : 0) + (posData ? 1 : 0) + (scaData ? 1 : 0)) * 3;
	}

	void setParent(Bone parent) {
		this.parent = parent;
	}

	/**
	 * Poses the bone at frame, moving its channels the interpolate share of the way from the last
	 * pose. Mirror takes the .L/.R partner's channels reflected in the x = 0 plane. The parent
	 * must be computed first.
	 */
	void compute(int frame, float interpolate, boolean mirror) {
		Bone src = mirror && this.mirror != null ? this.mirror : this;
		float m = mirror ? -1 : 1;
		int i = frame * 3;
		float[] target = {m * src.pos[i], src.pos[i + 1], src.pos[i + 2],
				src.rot[i], m * src.rot[i + 1], m * src.rot[i + 2],
				src.sca[i], src.sca[i + 1], src.sca[i + 2]};
		for (int j = 0; j < 9; j++) {
			state[j] += (target[j] - state[j]) * interpolate;
		}
		float[][] u = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
		float[] p = new float[3];
		if (parent != null) {
			u = copy(parent.units);
			p = parent.currentPosition.clone();
		}
		float[] t = {offsetFromParent[0] + state[0], offsetFromParent[1] + state[1], offsetFromParent[2] + state[2]};
		for (int r = 0; r < 3; r++) {
			currentPosition[r] = p[r] + u[r][0] * t[0] + u[r][1] * t[1] + u[r][2] * t[2];
		}
		if (usePostMatrix) Calc.matrixMultiply3OptFirst(u, postMatrix);
		for (int a = 0; a < 3; a++) {
			float ang = (float)Calc.toRad(state[3 + a]);
			float c = (float)Math.cos(ang), s = (float)Math.sin(ang);
			int b = (a + 1) % 3, d = (a + 2) % 3;
			// Rotation about axis a
			float[][] r = new float[3][3];
			r[a][a] = 1;
			r[b][b] = c;
			r[b][d] = -s;
			r[d][b] = s;
			r[d][d] = c;
			Calc.matrixMultiply3OptFirst(u, r);
		}
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				units[r][c] = u[r][c] * state[6 + c];
			}
		}
	}

	public void setPositionData(int frame, float x, float y, float z) {
		pos[frame * 3] = x;
		pos[frame * 3 + 1] = y;
		pos[frame * 3 + 2] = z;
	}

	public void setRotationData(int frame, float x, float y, float z) {
		rot[frame * 3] = x;
		rot[frame * 3 + 1] = y;
		rot[frame * 3 + 2] = z;
	}

	/** Position channels of a frame. */
	public float getX(int frame) {
		return pos[frame * 3];
	}

	public float getY(int frame) {
		return pos[frame * 3 + 1];
	}

	public float getZ(int frame) {
		return pos[frame * 3 + 2];
	}

	public void copyPostMatrix(float[][] m) {
		postMatrix = copy(m);
	}

	/** Multiplies the GL matrix by the bone's pose, then moves to p given in the bone's axes. */
	public void transformTo(float[] p) {
		GL2 gl = GFX.gl;
		gl.glTranslatef(currentPosition[0], currentPosition[1], currentPosition[2]);
		gl.glMultMatrixf(new float[]{
				units[0][0], units[1][0], units[2][0], 0,
				units[0][1], units[1][1], units[2][1], 0,
				units[0][2], units[1][2], units[2][2], 0,
				0, 0, 0, 1}, 0);
		gl.glTranslatef(p[0], p[1], p[2]);
	}

	private static float[][] copy(float[][] m) {
		return new float[][]{m[0].clone(), m[1].clone(), m[2].clone()};
	}

	@Override
	public String toString() {
		return name + " ";
	}
}
