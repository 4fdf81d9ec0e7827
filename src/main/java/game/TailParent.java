package game;

/**
 * Interface applied to objects that have a tail.
 */
public interface TailParent {
    /**
     * Horizontal scale applied to the tail.
     */
    double getXScale();
    /**
     * Checks whether the entity is twitching, that is, whether the tail is
     * raised and lowered very quickly.
     */
    boolean isTwitching();
}
