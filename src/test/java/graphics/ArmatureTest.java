/*
 * Writes small BVH files under res/armature from one shared hierarchy and checks what Armature
 * does with them. joinBVH must append the frames of several clips under the first clip's header
 * and frame time. computeFrame must place bones through their parents, mirror left and right,
 * blend towards a frame and apply a post matrix. Every file made through write is deleted after
 * each test.
 */
package graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import calc.Calc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** BVH clips: parsing, posing and joining. */
public class ArmatureTest {

	/**
	 * Hip has six channels and each leg has three, so every frame line carries 12 numbers. The
	 * Leg.L offset is written with a double space and a tab.
	 */
	static final String HIERARCHY = "HIERARCHY\nROOT Hip\n{\n\tOFFSET 0 0 0\n\tCHANNELS 6 Xposition Yposition Zposition Xrotation Yrotation Zrotation\n"
			+ "\tJOINT Leg.L\n\t{\n\t\tOFFSET  1.0\t0 0\n\t\tCHANNELS 3 Xrotation Yrotation Zrotation\n\t\tEnd Site\n\t\t{\n\t\t\tOFFSET 0 -1 0\n\t\t}\n\t}\n"
			+ "\tJOINT Leg.R\n\t{\n\t\tOFFSET -1 0 0\n\t\tCHANNELS 3 Xrotation Yrotation Zrotation\n\t}\n}\nMOTION\n";

	/**
	 * Collected by write so that deleteFiles can remove them after each test.
	 */
	List<File> files = new ArrayList<File>();

	File write(String name, String text) throws IOException {
		File f = new File("res/armature/" + name);
		files.add(f);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@After
	public void deleteFiles() {
		for(File f : files) f.delete();
	}

	@Test
	public void joinBVHWritesOneClipOfAllFrames() throws Exception {
		write("test-a.bvh", HIERARCHY + "Frames: 2\nFrame Time: 0.04\n0 0 0 0 0 0 0 0 0 0 0 0\n1 0 0 0 0 0 0 0 0 0 0 0\n");
		write("test-b.bvh", HIERARCHY + "Frames: 3\nFrame Time: 0.5\n2 0 0 0 0 0 0 0 0 0 0 0\n3 0 0 0 0 0 0 0 0 0 0 0\n4 0 0 0 0 0 0 0 0 0 0 0\n");
		// The output file is created empty through write so that it is deleted afterwards too.
		File out = write("test-ab.bvh", "");
		// One frame count per input file, in argument order.
		assertArrayEquals(new int[] {2, 3}, Armature.joinBVH("test-ab.bvh", "test-a.bvh", "test-b.bvh"));
		BufferedReader r = new BufferedReader(new FileReader(out));
		String text = "";
		for(String s; (s = r.readLine()) != null;) text += s + "\n";
		r.close();
		// The header must report 2 + 3 = 5 frames and keep the first clip's 0.04 frame time, not
		// 0.5. The + 5 takes in "0.04" and its newline.
		assertEquals(HIERARCHY + "Frames: 5\nFrame Time: 0.04\n", text.substring(0, text.indexOf("0.04") + 5));
		Armature a = Armature.get("test-ab.bvh");
		assertEquals(5, a.frames);
		// The Hip x channel equals the frame index, which shows that the frames stay in order.
		for(int i = 0; i < 5; i++) assertEquals(i, a.getBone("Hip").getX(i), 0);
	}

	static void assertVector(float[] expected, float[] actual) {
		assertArrayEquals(expected, actual, 1e-4f);
	}

	/**
	 * Column c of units, read across its three rows.
	 */
	static float[] column(Bone b, int c) {
		return new float[] {b.units[0][c], b.units[1][c], b.units[2][c]};
	}

	@Test
	public void posesFollowTheParentMirrorAndPostMatrix() throws Exception {
		// Frame 0 turns Leg.R 90 degrees about z; frame 1 moves the hip up by 2 and turns it.
		write("test-pose.bvh", HIERARCHY + "Frames: 2\nFrame Time: 0.04\n0 0 0 0 0 0  0 0 0  0 0 90\n0 2 0 0 0 90  0 0 0  0 0 0\n");
		Armature a = Armature.get("test-pose.bvh");
		Bone hip = a.getBone("Hip"), left = a.getBone("Leg.L"), right = a.getBone("Leg.R");
		assertEquals(hip, left.parent);
		// Frame 0 at full weight turns Leg.R 90 degrees about z, so its column 0 goes from (1, 0,
		// 0) to (0, 1, 0). Its position stays at its offset (-1, 0, 0).
		a.computeFrame(0, 1, false);
		assertVector(new float[] {-1, 0, 0}, right.currentPosition);
		assertVector(new float[] {0, 1, 0}, column(right, 0));
		assertVector(new float[] {1, 0, 0}, column(left, 0));
		// Mirrored, each side takes its partner's turn reflected.
		a.computeFrame(0, 1, true);
		// Leg.L takes Leg.R's 90 degree turn as -90, giving (0, -1, 0), while Leg.R takes Leg.L's
		// zero turn.
		assertVector(new float[] {0, -1, 0}, column(left, 0));
		assertVector(new float[] {1, 0, 0}, column(right, 0));
		// Half way from the last pose towards frame 1.
		a.computeFrame(1, 0.5f, false);
		// The hip height goes from 0 in the last pose to 2 in frame 1, so weight 0.5 gives 1.
		assertVector(new float[] {0, 1, 0}, hip.currentPosition);
		a.computeFrame(1, 1, false);
		assertVector(new float[] {0, 2, 0}, hip.currentPosition);
		// The hip is turned 90 degrees about z, so Leg.L's offset (1, 0, 0) becomes (0, 1, 0).
		// Added to the hip at (0, 2, 0), that gives (0, 3, 0).
		assertVector(new float[] {0, 3, 0}, left.currentPosition);
		// The post matrix turns the bone's axes and its children, not its own position.
		hip.usePostMatrix = true;
		// A half turn about z flips the child offset (0, 1, 0) to (0, -1, 0). Leg.L therefore
		// lands at 2 - 1 = 1 while the hip stays at 2.
		hip.copyPostMatrix(Calc.makeZMatrix((float)Math.PI));
		a.computeFrame(1, 1, false);
		assertVector(new float[] {0, 2, 0}, hip.currentPosition);
		assertVector(new float[] {0, 1, 0}, left.currentPosition);
	}
}
