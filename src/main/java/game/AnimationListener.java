/*
 * Callback that reports a finished animation by its index; Intro registers itself for it on a
 * PonyAnimator.
 */
package game;

public interface AnimationListener {
	public void ponyAnimatorAnimationComplete(int animationIndex);
}
