package graphics;

import javax.media.opengl.GL2;

/**
 * Blend equations for drawing over the frame. GL_BLEND itself is enabled by the caller.
 */
public enum BlendMode {
	NORMAL(GL2.GL_FUNC_ADD, GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA),
	ADD(GL2.GL_FUNC_ADD, GL2.GL_SRC_ALPHA, GL2.GL_ONE),
	MULTIPLY(GL2.GL_FUNC_ADD, GL2.GL_DST_COLOR, GL2.GL_ZERO),
	// Destination minus source
	SUBTRACT(GL2.GL_FUNC_REVERSE_SUBTRACT, GL2.GL_SRC_ALPHA, GL2.GL_ONE);

	private final int equation, src, dst;

	BlendMode(int equation, int src, int dst) {
		this.equation = equation;
		this.src = src;
		this.dst = dst;
	}

	public void set() {
		GFX.gl.glBlendEquation(equation);
		GFX.gl.glBlendFunc(src, dst);
	}
}
