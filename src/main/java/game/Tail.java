/*
 * One link of a chain that forms a soft tail for a TailParent, linked through prev and next. The
 * root link takes its angle from the vector x. Every other link follows prev through softScript's
 * distance constraint of maxDist, and also gets 0.15 of downward speed per step plus random kicks
 * while the parent twitches. render draws a stretched unit cube turned to dir.
 */
package game;

import calc.Calc;
import calc.V3D;

import graphics.GFX;

import javax.media.opengl.GL2;

import mechanics.Entity;

public class Tail extends Entity {
	Tail next = null;
	Tail prev = null;
	TailParent parent;
	V3D x;
	boolean root;
	int index;
	int total;
	V3D c0 = new V3D(),c1 = new V3D(),c2 = new V3D();
	int maxDist = 5;
	double dir;
	
	public Tail(V3D pos, float[] color,boolean root,TailParent parent, int index, int total) {
		super(pos);
		this.color = color;
		this.root = root;
		this.parent = parent;
		this.total = total;
		this.index = index;
		visible = false;
		speed.set(V3D.ZERO);
	}

	@Override
	public void step() {
		super.step();
		if(parent.isTwitching()&&!root) {
			// The kicks push back along x, scaled by the parent's xScale, and upward; squaring the
			// random number makes small kicks more likely.
			speed.add(-Math.pow(Math.random(),2)*parent.getXScale()*16,-Math.pow(Math.random(),2)*20,0);
		}
		// The root reads x, which the constructor never sets, so it must be assigned before the
		// first step.
		if(root) dir = Calc.dir(0,0,x.x(),x.y());
		else {
			softScript();
			dir = Calc.dir(prev.pos.x(),prev.pos.y(),pos.x(),pos.y());
		}
		speed.p[1]+=0.15;
	}
	
	@Override
	public void endStep() {
		
	}
	
	private void softScript() {
		if(prev != null) {
			// Drag grows with the square of the speed.
			speed.accelerate(-speed.sqLen()/512);
			if(prev.root) {
				double d3;
				c0.set(pos).add(prev.pos,-1);
				V3D diff = c0;
				diff.normalize();
				c1.set(speed).add(prev.speed,-1);
				V3D diffSpeed = c1;
				d3 = diffSpeed.dot(diff);
				// The link next to the root is pinned exactly maxDist from it and loses its
				// relative speed along the link, so this joint is rigid.
				pos.set(prev.pos).add(diff,maxDist);
				speed.add(diff,-d3);
			} else {
				double d3,d;
				c0.set(pos).add(prev.pos,-1);
				V3D diff = c0;
				d = diff.len();
				diff.normalize();
				c1.set(speed).add(prev.speed,-1);
				V3D diffSpeed = c1;
				d3 = diffSpeed.dot(diff);
				// Other links act like rope: they are only corrected when stretched past maxDist.
				// The fix moves both ends and transfers 95% of the relative speed along the link.
				if(d>maxDist) {
					pos.makeAverage(c2.set(prev.pos).add(diff, maxDist), 1);
					prev.pos.makeAverage(c2.set(pos).add(diff,-maxDist),1);
					prev.speed.add(diff,d3*0.95);
					speed.add(diff,-d3*0.95);
					speed.accelerate(-0.01*speed.sqLen());
				}
			}
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(),pos.y(),pos.z());
		// dir is in radians and is converted to degrees, turning about the negative z axis.
		gl.glRotated(dir*180/Math.PI, 0, 0, -1);
		gl.glScaled(4,1,2);
		GFX.unitCube.render();
		gl.glPopMatrix();
	}
}
