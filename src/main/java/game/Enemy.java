package game;

import calc.V3D;

import mechanics.DestructionListener;

/**
 * Lets listeners follow an enemy's position and be told when it is destroyed.
 */
public interface Enemy {
	public V3D getPosition();
	public void addDestructionListener(DestructionListener dl);
	public void removeDestructionListener(DestructionListener dl);
}
