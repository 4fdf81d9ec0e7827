package calc;

import java.util.Arrays;

/**
 * A 3-vector. Mutators change this vector and return it, so calls can be chained.
 */
public class V3D implements Cloneable {

	public static final V3D ZERO = new V3D();
	public static final V3D Y = new V3D(0, 1, 0);

	public double[] p;

	public V3D() {
		p = new double[3];
	}

	public V3D(double x, double y, double z) {
		p = new double[] {x, y, z};
	}

	@Override
	public V3D clone() {
		return new V3D(p[0], p[1], p[2]);
	}

	public double x() {
		return p[0];
	}

	public double y() {
		return p[1];
	}

	public double z() {
		return p[2];
	}

	public V3D x(double x) {
		p[0] = x;
		return this;
	}

	public V3D y(double y) {
		p[1] = y;
		return this;
	}

	public V3D z(double z) {
		p[2] = z;
		return this;
	}

	public V3D set(double x, double y, double z) {
		p[0] = x;
		p[1] = y;
		p[2] = z;
		return this;
	}

	public V3D set(V3D o) {
		return set(o.p[0], o.p[1], o.p[2]);
	}

	public V3D add(double x, double y, double z) {
		return set(p[0] + x, p[1] + y, p[2] + z);
	}

	public V3D add(V3D o) {
		return add(o, 1);
	}

	public V3D add(V3D o, double m) {
		return add(o.p[0] * m, o.p[1] * m, o.p[2] * m);
	}

	public V3D sub(V3D o) {
		return add(o, -1);
	}

	public V3D multiply(double m) {
		return set(p[0] * m, p[1] * m, p[2] * m);
	}

	/** A zero vector stays zero. */
	public V3D normalize() {
		double l = len();
		if(l > 0) multiply(1 / l);
		return this;
	}

	public V3D setCross(V3D a, V3D b) {
		return set(a.p[1] * b.p[2] - a.p[2] * b.p[1], a.p[2] * b.p[0] - a.p[0] * b.p[2], a.p[0] * b.p[1] - a.p[1] * b.p[0]);
	}

	/** Changes the length by a, keeping the direction. Drag stops at zero length. */
	public V3D accelerate(double a) {
		double l = len();
		if(l > 0) multiply(Math.max(0, l + a) / l);
		return this;
	}

	/** Moves w of the way towards t. */
	public V3D makeAverage(V3D t, double w) {
		return makeAverage(t.p[0], t.p[1], t.p[2], w);
	}

	public V3D makeAverage(double x, double y, double z, double w) {
		return set(p[0] + (x - p[0]) * w, p[1] + (y - p[1]) * w, p[2] + (z - p[2]) * w);
	}

	public double len() {
		return Math.sqrt(sqLen());
	}

	public double sqLen() {
		return dot(this);
	}

	public double dot(V3D o) {
		return p[0] * o.p[0] + p[1] * o.p[1] + p[2] * o.p[2];
	}

	public double distance(V3D o) {
		return clone().sub(o).len();
	}

	/** The unsigned angle between the two vectors, in radians. */
	public double angle(V3D o) {
		double l = len() * o.len();
		if(l == 0) return 0;
		return Math.acos(Math.max(-1, Math.min(1, dot(o) / l)));
	}

	/** True when the vectors are parallel: their cross product vanishes. */
	public boolean isMultipleOf(V3D o) {
		return new V3D().setCross(this, o).sqLen() == 0;
	}

	public float[] toFloat() {
		return new float[] {(float)p[0], (float)p[1], (float)p[2]};
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof V3D && Arrays.equals(p, ((V3D)o).p);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(p);
	}
}
