/*
 * A ball physics entity with its own frame of vectors x, y and z, which it tilts toward the
 * surface it touches. Each step adds gravity to speed. collisionTriangle finds the closest point
 * on a triangle and hands it to collisionBall, which tests the distance and calls collide. collide
 * pushes the ball out along the normal, cancels the approaching velocity, realigns the frame and
 * applies friction. collisionSphereEntity separates two spheres in proportion to their masses,
 * then calls each sphere's sphereEntityCollide hook.
 */
package game;

import calc.Calc;
import calc.V3D;

import graphics.GFX;

import javax.media.opengl.GL2;

import mechanics.Entity;

public class SphereEntity extends Entity {

	public V3D x = new V3D(1,0,0);
	public V3D y = new V3D(0,1,0);
	public V3D z = new V3D(0,0,1);
	public V3D c0 = new V3D();
	
	public double radius;
	public double distTolerance;
	public float gnd = 0.0f;
	public double frict;
	public V3D gravity;
	public double scale;
	public double mass = 1,normalLog;
	
	public SphereEntity(V3D pos) {
		super(pos);
		frict = 1;
		normalLog = 0;
		distTolerance = 0;
		radius = 16;
		scale = radius;
		gravity = new V3D(0,0.3,0); 

	}
	
	@Override
	public void step() {
		super.step();
		speed.add(gravity,1);
	}
	
	/**
	 * Overridden with an empty body, so Entity's end-of-step behaviour does not run for spheres.
	 */
	@Override
	public void endStep() {
		
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glColor4fv(color, 0);
		gl.glPushMatrix();
		gl.glTranslated(pos.x(),pos.y(),pos.z());
		gl.glScaled(scale, scale, scale);
		GFX.unitSphere2.render();
		gl.glPopMatrix();
	}

	public void collide(V3D referencePoint,V3D referenceSpeed,V3D normal,double referenceRadius, double friction) {
		// From here on referenceSpeed is the velocity relative to the contact, and d is its
		// approach speed along the normal.
		referenceSpeed = speed.clone().sub(referenceSpeed);
		//Component maken van relatieve speed van normal, dit is hoeveel we terug moeten kaatsen
		double d = -normal.dot(referenceSpeed);
		
		//Relocaten buiten het object
		pos = referencePoint.clone().add(normal,referenceRadius+radius);
		
		// Only impacts moving into the surface are added, so normalLog is a running total of
		// impact speeds.
		if(d>0) normalLog+=d;
		
		//Terugkaatsen, zonder energie/perpendicular-velocity te verliezen.
		speed.add(normal,d);
		
		double sp = speed.len();
		
		if(sp>0||!z.equals(normal)) {
			//Normal van slope overnemen als nieuwe z
			if((gnd<1||normal.z()>z.z())) {
				z = normal;
				// At rest the frame is rebuilt around the new z by cross products, starting from y
				// when x is parallel to z so that the cross product is not zero. When moving, x
				// follows the direction of travel.
				if(sp==0) {
					if(x.isMultipleOf(z)) {
						x.setCross(y, z);
						y.setCross(z,x).normalize();
						x.setCross(y,z);
					} else {
						y.setCross(z,x);
						x.setCross(y, z).normalize();
						y.setCross(z,x);
					}
				} else {
					x = speed.clone().multiply(1/sp);
					y.setCross(z, x);
				}
			}
		}

		gnd = 1;

		//Wrijving
		speed.accelerate(-d*friction*frict);
	}
	
	public void collisionBall(V3D center,double ballRadius, V3D referenceSpeed, double ballFriction, boolean testWithSpeed) {
		V3D normal = pos.clone().sub(center);
		double dist = normal.len();
		normal.multiply(1/dist);
		// The contact distance grows by the tolerance and, when testWithSpeed is set, by the
		// approach speed, so fast objects hit a step early. Radii 0 and 16 with an approach speed
		// of 5 give contact within 21.
		if(dist<=ballRadius+radius+getDistTolerance(normal)+(testWithSpeed?referenceSpeed.clone().sub(speed).dot(normal):0)) {
			collide(center,referenceSpeed,normal,ballRadius,ballFriction);
		}
	}
	
	public void collisionSphereEntity(SphereEntity other) {
		V3D normal = pos.clone().sub(other.pos);
		double dist = normal.len();
		normal.multiply(1/dist);
		// d1 is the closing speed along the normal.
		double d1 = other.speed.clone().sub(speed).dot(normal);
		if(dist<=other.radius+radius+d1) {
			
			double weight;
			
			// weight is this sphere's share of the combined center and 1 - weight is how much it
			// moves and takes of d1. Masses 1 and 3 give 1/6, so the light sphere moves most;
			// equal masses give 0.5; masses 3 and 1 give 5/6.
			if(other.mass>mass) {
				weight = (0.5*mass/other.mass);
			} else {
				weight = (1-0.5*other.mass/mass);
			}
			
			//Center of mass
			V3D centerPos = pos.clone().multiply(weight).add(other.pos,1-weight);
			// Both spheres are placed on either side of the weighted center, (1 - weight) and
			// weight times the sum of radii away, so they end exactly touching.
			pos.set(centerPos).add(normal, (other.radius+radius)*(1-weight));
			other.pos.set(centerPos).add(normal,-(other.radius+radius)*(weight));
			
			speed.add(normal,d1*(1-weight));
			other.speed.add(normal,-d1*(weight));
			
			sphereEntityCollide(other);
			other.sphereEntityCollide(this);
		}
	}
	
	public void sphereEntityCollide(SphereEntity other) {} //Nothing, can be overridden
	
	protected double getDistTolerance(V3D normal) {
		return distTolerance;
	}
	
	/**
	 * If normal is null, it is computed from the triangle's vertices.
	 */
	public void collisionTriangle(V3D point0,V3D speed0, V3D point1,V3D speed1, V3D point2,V3D speed2, V3D normal,double triangleFriction) {
		// u is measured along v0 (point0 to point2) and v along v1 (point0 to point1); the pair
		// gives barycentric coordinates of the sphere's projection onto the plane.
		V3D v0 = point2.clone().sub(point0);
		double sqLen0 = v0.sqLen();
		V3D v1 = point1.clone().sub(point0);
		double sqLen1 = v1.sqLen();

		if(normal==null) {
			// The computed normal is stored in the reused c0, and its direction depends on the
			// winding order of the vertices.
			c0.setCross(v0, v1).normalize();
			normal = c0;
		}
		
		V3D relativePos = pos.clone().sub(point0);
		V3D pointOnPlane = pos.clone().add(normal,-normal.dot(relativePos)); //Projectie op vlak van driehoek
		V3D v2 = pointOnPlane.clone().sub(point0);
		

		double dot00 = v0.dot(v0);
		double dot01 = v0.dot(v1);
		double dot02 = v0.dot(v2);
		double dot11 = v1.dot(v1);
		double dot12 = v1.dot(v2);
		
		double invDenom = 1 / (dot00 * dot11 - dot01 * dot01);
		double u = (dot11 * dot02 - dot01 * dot12)*invDenom;
		double v = (dot00 * dot12 - dot01 * dot02)*invDenom;
		
		V3D referenceSpeed;
		V3D closestPoint;
		boolean testWithSpeed = true;
		
		if(u>=0&&v>=0&&(u+v)<=1) {
			//Projectie ligt binnen driehoek, het is in het vlak, collisie is gebeurd op projectiepunt
			//De snelheid waarmee we kaatsen is de gemiddelde snelheid
			referenceSpeed = speed0.clone().multiply(1-u-v).add(speed1.clone().multiply(v)).add(speed2.clone().multiply(u));
			closestPoint = pointOnPlane;
		} else if(v<0) {
			//Het punt valt wel naast de driehoek op de lijn 0->2
			testWithSpeed = false;
			double c = Calc.limit(dot02/sqLen0,0,1);
			referenceSpeed = speed0.clone().multiply(1-c).add(speed2.clone().multiply(c));
			closestPoint = point0.clone().add(v0, c);
		} else if (u<0){
			//Het punt valt wel naast de driehoek op de lijn 0->1
			testWithSpeed = false;
			double c = Calc.limit(dot12/sqLen1,0,1);
			referenceSpeed = speed0.clone().multiply(1-c).add(speed1.clone().multiply(c));
			closestPoint = point0.clone().add(v1, c);
		} else {
			//Het punt valt naast de lijn 1->2
			testWithSpeed = false;
			V3D vec = point2.clone().sub(point1);
			double sqLen = vec.sqLen();
			double c = Calc.limit((vec.dot(pointOnPlane.clone().sub(point1))/sqLen),0,1);
			referenceSpeed = speed1.clone().multiply(1-c).add(speed2.clone().multiply(c));
			closestPoint = point1.clone().add(vec, c);
		}
		// The closest point is treated as a ball of radius 0. On edges testWithSpeed is off, so
		// only the plain distance counts there.
		collisionBall(closestPoint, 0, referenceSpeed, triangleFriction, testWithSpeed);
	}

	
}
