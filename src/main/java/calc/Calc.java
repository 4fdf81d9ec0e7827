package calc;

/**
 * Static maths helpers. Angles are in radians; y points down on screen.
 */
public class Calc {

	public static double toRad(double deg) {
		return deg * Math.PI / 180;
	}

	public static double toDeg(double rad) {
		return rad * 180 / Math.PI;
	}

	public static void fill(float[] a, float... v) {
		System.arraycopy(v, 0, a, 0, v.length);
	}

	/** The square that keeps the sign of v. */
	public static double signSquare(double v) {
		return v * Math.abs(v);
	}

	/** The direction from point 1 to point 2, counter-clockwise on screen. */
	public static double dir(double x1, double y1, double x2, double y2) {
		return Math.atan2(y1 - y2, x2 - x1);
	}

	public static double dist(double x1, double y1, double x2, double y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}

	public static double limit(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	public static Object choose(Object... o) {
		return o[(int)(Math.random() * o.length)];
	}

	/** Stores a*b in a. */
	public static void matrixMultiply3OptFirst(float[][] a, float[][] b) {
		float[][] r = new float[3][3];
		for(int i = 0; i < 3; i++) {
			for(int j = 0; j < 3; j++) {
				r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
			}
		}
		for(int i = 0; i < 3; i++) {
			System.arraycopy(r[i], 0, a[i], 0, 3);
		}
	}

	/** Rotation about z by a radians. */
	public static float[][] makeZMatrix(float a) {
		float c = (float)Math.cos(a), s = (float)Math.sin(a);
		return new float[][] {{c, -s, 0}, {s, c, 0}, {0, 0, 1}};
	}

	public static float[][] transpose3(float[][] m) {
		float[][] r = new float[3][3];
		for(int i = 0; i < 3; i++) {
			for(int j = 0; j < 3; j++) {
				r[i][j] = m[j][i];
			}
		}
		return r;
	}

	/** Parses the floats of a line separated by spaces or tabs. */
	public static float[] getFloatArray(String line) {
		String[] s = line.trim().split("\\s+");
		float[] r = new float[s.length];
		for(int i = 0; i < s.length; i++) {
			r[i] = Float.parseFloat(s[i]);
		}
		return r;
	}
}
