package jp.co.alnevo;

/**
 * A 2D vector. offset, normalize and mul change this vector and return it; sub returns a new one.
 */
public class Vector2D {
	public float x;
	public float y;

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vector2D(Vector2D v) {
		this(v.x, v.y);
	}

	/** Pairs of x, y in the array become vectors. */
	public static Vector2D[] getArray(float[] pts) {
		Vector2D[] array = new Vector2D[pts.length / 2];
		for (int i = 0; i < array.length; i++) {
			array[i] = new Vector2D(pts[i * 2], pts[i * 2 + 1]);
		}
		return array;
	}

	public float length() {
		return (float) Math.hypot(x, y);
	}

	public float distance(Vector2D v) {
		return (float) Math.hypot(x - v.x, y - v.y);
	}

	/** Cosine of the angle between the two vectors. */
	public float normalInner(Vector2D v) {
		float cos = (x * v.x + y * v.y) / (length() * v.length());
		return Math.max(-1f, Math.min(1f, cos));
	}

	/** z of the cross product: its sign tells the turn from this vector to v. */
	public float outer(Vector2D v) {
		return x * v.y - y * v.x;
	}

	/** Direction in radians. */
	public double angle() {
		return Math.atan2(y, x);
	}

	public Vector2D offset(float dx, float dy) {
		x += dx;
		y += dy;
		return this;
	}

	public Vector2D sub(Vector2D v) {
		return new Vector2D(x - v.x, y - v.y);
	}

	public Vector2D normalize() {
		float len = length();
		if (len != 0f) {
			x /= len;
			y /= len;
		}
		return this;
	}

	public Vector2D mul(float f) {
		x *= f;
		y *= f;
		return this;
	}
}
