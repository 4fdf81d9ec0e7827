/*
 * Base for scene objects. Each step moves pos by speed, counts down the alarms and advances the
 * animation frame, calling the alarm and animationEnd hooks that subclasses override. render draws
 * the current frame of tex with color and blend mode. Destroying an entity removes it from Scene
 * and tells its listeners.
 */
package mechanics;

import calc.V3D;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import java.util.ArrayList;

/**
 * An object of the scene. Construction registers it with the Scene, which steps it every frame
 * and renders it in depth order.
 */
public class Entity {

	public V3D pos;
	public V3D speed = new V3D();
	public Tex tex;
	public float image;
	public float imageSpeed = 0.5f;
	public int orientation;
	public float angle;
	public float xScale = 1;
	public float yScale = 1;
	public float[] color = {1, 1, 1, 1};
	public BlendMode bm;
	public boolean visible = true;
	/** Counted down one per step; alarm(i) is called when one reaches 0. 0 means disarmed. */
	public float[] alarm = new float[12];

	private int depth;
	private boolean destroyed;
	private ArrayList<DestructionListener> destructionListeners = new ArrayList<DestructionListener>();

	protected Entity(V3D pos) {
		this.pos = pos;
		Scene.add(this);
	}

	protected void step() {
		pos.add(speed);
		for(int i = 0; i < alarm.length; i++) {
			if(alarm[i] > 0) {
				alarm[i]--;
				// Fractional alarms fire on the step that takes them to 0 or below: 2.5 goes 1.5,
				// 0.5, -0.5 and fires on the third step. The alarm is reset to 0 first, so
				// alarm(i) can set it again.
				if(alarm[i] <= 0) {
					alarm[i] = 0;
					alarm(i);
				}
			}
		}
		if(tex != null) {
			image += imageSpeed;
			// With 4 frames, image 3.75 plus 0.5 gives 4.25, which wraps to 0.25.
			if(image >= tex.getFrames()) {
				image -= tex.getFrames();
				animationEnd();
			}
		}
	}

	public void endStep() {
	}

	public void render() {
		if(tex == null) return;
		GFX.gl.glColor4fv(color, 0);
		if(bm != null) bm.set();
		GFX.drawTexture(tex, (int)image, (float)pos.x(), (float)pos.y(), (float)pos.z(), orientation, xScale, yScale, angle);
		if(bm != null) BlendMode.NORMAL.set();
		GFX.gl.glColor4fv(GFX.WHITE, 0);
	}

	public void alarm(int index) {
	}

	public void animationEnd() {
	}

	public void destroy() {
		// Repeat calls do nothing, so Scene.remove and the listeners run only once.
		if(destroyed) return;
		destroyed = true;
		Scene.remove(this);
		for(DestructionListener l : new ArrayList<DestructionListener>(destructionListeners)) {
			l.instanceDestroyed(this);
		}
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	protected int getDepth() {
		return depth;
	}

	public void addDestructionListener(DestructionListener l) {
		destructionListeners.add(l);
	}

	public void removeDestructionListener(DestructionListener l) {
		destructionListeners.remove(l);
	}
}
