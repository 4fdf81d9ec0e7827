package mechanics;

import com.jogamp.opengl.util.texture.Texture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The instances of the game. Each frame every instance steps, then the visible ones render, the
 * larger depth first.
 */
public class Scene {

	private static ArrayList<Entity> instances = new ArrayList<Entity>();
	/**
	 * The scene root: stepped and drawn like any instance, but left out of getInstances(), so
	 * that clearing the scene at the end of a level keeps it.
	 */
	public static Entity root;

	/** Drawable size in pixels. */
	public static int width, height;
	/** Copies of the frame for the bloom pass, made by main.Main when bloom is on. */
	public static Texture renderTexture, workTexture;
	/** Counts 0..3, one per step. */
	public static int fourstage;
	/** Flips between 0 and 1 every step. */
	public static int blink;

	private static final Comparator<Entity> BY_DEPTH = new Comparator<Entity>() {
		@Override
		public int compare(Entity a, Entity b) {
			return Integer.compare(b.getDepth(), a.getDepth());
		}
	};

	static synchronized void add(Entity e) {
		instances.add(e);
	}

	static synchronized void remove(Entity e) {
		instances.remove(e);
	}

	/** A snapshot: callers may destroy instances while they go through it. */
	public static synchronized Entity[] getInstances() {
		ArrayList<Entity> list = new ArrayList<Entity>(instances);
		list.remove(root);
		return list.toArray(new Entity[list.size()]);
	}

	private static synchronized Entity[] all() {
		return instances.toArray(new Entity[instances.size()]);
	}

	public static void step() {
		for(Entity e : all()) {
			if(!e.isDestroyed()) e.step();
		}
		fourstage = (fourstage + 1) % 4;
		blink = 1 - blink;
	}

	public static void render() {
		Entity[] list = all();
		Arrays.sort(list, BY_DEPTH);
		for(Entity e : list) {
			if(e.visible && !e.isDestroyed()) e.render();
		}
	}
}
