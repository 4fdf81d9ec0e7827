/*
 * Entity.destroy calls this with the destroyed entity, on the first destroy only.
 */
package mechanics;

public interface DestructionListener {
	void instanceDestroyed(Entity e);
}
