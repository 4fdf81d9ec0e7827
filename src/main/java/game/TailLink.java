/*
 * Simulates a tail as a chain of spheres and drives one armature bone per link from it. The
 * constructor builds the whole chain recursively, filling the shared tail array in index order and
 * linking each link to its neighbours. Each step runs the base entity update, then stringPhysics,
 * which pulls a link back within maxDist of the link before it, then updateBone, which writes the
 * link's position and an orthonormal frame into its bone. Link 0 has no prev, gets no gravity and
 * is left alone by stringPhysics, so it acts as the anchor. c0, c1 and c2 are scratch vectors
 * reused by several methods, so their contents are not meant to last between calls.
 */
package game;

import calc.Calc;
import calc.V3D;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;

import javax.media.opengl.GL2;

public class TailLink extends SphereEntity {
    public SphereEntity prev, next;
    public SphereEntity parentObject;
    public int tailIndex;
    public Bone tailBone;
    public double collisionHardness;
    public V3D c0, c1, c2;
    double maxDist;
    public TailLink(final V3D pos, final int index, final TailLink[] tail,
            final int depth, final int maxDist, final Armature tailArmature, final int boneIndex,
            final PonyAnimator ownerObject) {
        super(pos);
        // Only the anchor is weightless; the other links get gravity scaled by the owner's radius
        // over 16, so an owner of radius 32 doubles it.
        if (index == 0) gravity = V3D.ZERO;
        else gravity = gravity.multiply(ownerObject.radius / 16.0);
        c0 = new V3D();
        c1 = new V3D();
        c2 = new V3D();
        visible = false;
        radius = 1;
        distTolerance = 0;
        collisionHardness = 1;
        frict = 0;
        setDepth(depth);
        prev = null;
        next = null;
        parentObject = ownerObject;
        this.maxDist = maxDist;
        // Links whose bone index runs past the armature's bone count get no bone, and updateBone
        // skips them.
        if (boneIndex < tailArmature.bones.length) tailBone = tailArmature.bones[boneIndex];
        else tailBone = null;
        tailIndex = index;
        // The link registers itself before recursing, so tail[index] is set before any deeper link
        // is built.
        tail[index] = this;
        // Recursively build the rest of the chain below this link
        if (tailIndex + 1 < tail.length) {
            // Each child starts one unit lower with depth one less and the next bone index, so a
            // tail of length 3 built from bone 5 uses bones 5, 6 and 7.
            next = new TailLink(pos.clone().add(0, -1, 0), index + 1, tail, depth - 1, maxDist, tailArmature,
                    boneIndex + 1, ownerObject);
            ((TailLink) next).prev = this;
        }
    }
    
    @Override
    public void step() {
        super.step();
        stringPhysics();
        updateBone();
    }
    
    public void stringPhysics() {
        if (prev != null && prev instanceof TailLink) {
            // Drag grows with the square of speed: a speed of 16 passes -0.5 to accelerate.
            speed.accelerate(-Math.pow(speed.len(), 2.0) / 512);
            // The link right after the anchor is pulled back rigidly to maxDist, and the anchor
            // itself is never moved here.
            if (((TailLink) prev).prev == null) {
                c0.set(pos).add(prev.pos, -1);
                V3D diff = c0;
                double dist = diff.len();
                diff.normalize();
                c1.set(speed).add(prev.speed, -1);
                V3D diffSpeed = c1;
                double dotProduct = diffSpeed.dot(diff);
                // Near the anchor the constraint is rigid: the link is put exactly maxDist from
                // its prev, and the radial part of their relative speed is removed from this link
                // only.
                if (dist >= maxDist) {
                    pos.set(prev.pos).add(diff, maxDist);
                    speed.add(diff, -dotProduct);
                }
            } else {
                // Further links are blended toward the previous link's y axis with weight 0.05.
                speed.makeAverage(prev.y, 0.05);
                c0.set(pos).add(prev.pos, -1);
                V3D diff = c0;
                double dist = diff.len();
                diff.normalize();
                c1.set(speed).add(prev.speed, -1);
                V3D diffSpeed = c1;
                double dotProduct = diffSpeed.dot(diff);
                if (dist > maxDist) {
                    pos.makeAverage(c2.set(prev.pos).add(diff, maxDist), 0.95);
                    prev.pos.makeAverage(c2.set(pos).add(diff, -maxDist), 0.95);
                    prev.speed.add(diff, dotProduct * 0.95);
                    speed.add(diff, -dotProduct * 0.95);
                    speed.accelerate(-0.01 * speed.sqLen());
                }
            }
        }
    }
    
    public void updateBone() {
        if (tailBone != null) {
            // The bone position is the offset from the owner, divided by its scale into the
            // owner's unscaled space.
            tailBone.currentPosition = c0.set(pos).sub(parentObject.pos).multiply(1.0 / parentObject.scale).toFloat();
            y.makeAverage(c0.set(next.pos).add(pos, -1).normalize(), 0.5);
            if (prev != null && prev instanceof TailLink) z.makeAverage(c0.set(prev.z).add(prev.y, 0.25).add(parentObject.z,
                    2 / tailIndex), 0.25);
            else z.makeAverage(parentObject.z, 0.5);
            // The cross products rebuild x from z and y, then z from y and x, giving three
            // perpendicular unit axes with y kept along the tail.
            x.setCross(z, y);
            x.normalize();
            z.setCross(y, x);
            z.normalize();
            tailBone.units[0] = x.toFloat();
            tailBone.units[1] = y.toFloat();
            tailBone.units[2] = z.toFloat();
            // The axes are written as rows and then transposed, so they end up as the matrix
            // columns.
            tailBone.units = Calc.transpose3(tailBone.units);
        }
    }

    @Override
    public void render() {
        GL2 gl = GFX.gl;
        gl.glPushMatrix();
        gl.glTranslated(pos.x(), pos.y(), pos.z());
        gl.glScalef(16, 16, 16);
        GFX.unitSphere1.render();
        gl.glPopMatrix();
        if (next != null) {
            gl.glBegin(GL2.GL_LINE_STRIP);
            gl.glVertex3d(pos.x(), pos.y(), pos.z());
            gl.glVertex3d(next.pos.x(), next.pos.y(), next.pos.z());
            gl.glEnd();
        }
    }
    
    @Override
    public void collide(final V3D referencePoint, final V3D referenceSpeed,
            final V3D normal, final double referenceRadius,
            final double friction) {
        c0.set(speed).add(referenceSpeed, -1);
        V3D speedDiff = c0;
        // Positive when the link moves into the surface; for a relative speed (0,-3,0) against
        // normal (0,1,0) it is 3.
        final double approachSpeed = -normal.dot(speedDiff);
        // The link is pushed out to touch the surface; a hardness of 1 means a full move.
        pos.makeAverage(c1.set(referencePoint).add(normal, referenceRadius + radius), collisionHardness);
        // Only an inward motion is cancelled, by adding the approach speed along the normal; a
        // link already moving away keeps its speed.
        if (approachSpeed > 0) {
            speed.add(normal, approachSpeed);
        }
    }
    
    /**
     * Speed is set to the step from the current position to the target, and pos is then set to
     * target minus that speed, which gives back the current position, so the link reaches the
     * target through its speed.
     */
    public void updatePosition(final double x, final double y, final double z) {
        speed.x(x - pos.x());
        speed.y(y - pos.y());
        speed.z(z - pos.z());
        pos.x(x - speed.p[0]);
        pos.y(y - speed.p[1]);
        pos.z(z - speed.p[2]);
    }
}
