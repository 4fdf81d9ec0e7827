/*
 * Loads a skeleton with motion from a BVH-style file under res/armature, caching one instance per
 * filename in get. The parser creates bones depth-first, with a stack holding each joint's parent
 * and a queue holding creation order. At the Frames line it turns the queue into the bones array,
 * and each later motion line is split among the bones by block size. softCopy builds an armature
 * with its own Bone objects, and joinBVH writes several motion files out as one.
 */
package graphics;

import calc.Calc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class Armature {
    private static HashMap<String, Armature> armatures = new HashMap<String, Armature>();
    HashMap<String, Bone> boneMap;
    public Bone[] bones;
    public int frames;
    public float frameTime;
    public boolean isInUse;
    
    public static Armature get(final String filename) {
        if (armatures.containsKey(filename)) {
            return armatures.get(filename);
        } else {
            final Armature result = new Armature(filename);
            armatures.put(filename, result);
            return result;
        }
    }
    
    private Armature(final String filename) {
        isInUse = false;
        final Stack<Bone> parents = new Stack<Bone>();
        final Queue<Bone> boneQ = new LinkedList<Bone>();
        boneMap = new HashMap<String, Bone>();
        Bone bone = null;
        int boneIndex = 0, frameIndex = 0;
        boolean endSite = false, frameData = false;
        final File file = new File("res/armature/" + filename);
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            String line;
            while ((line = br.readLine()) != null) {
                line = MTL.strip(line, 0);
                // The current bone (null before ROOT) is pushed as the parent, and the new bone
                // becomes current; the name is whatever follows the first space.
                if (line.startsWith("ROOT") || line.startsWith("JOINT")) {
                    line = line.substring(line.indexOf(' ') + 1);
                    parents.push(bone);
                    bone = new Bone(this, bone, line, boneIndex);
                    boneMap.put(line, bone);
                    boneQ.offer(bone);
                    boneIndex++;
                } else if (line.startsWith("CHANNELS")) {
                    line = line.substring(line.indexOf(' ') + 1);
                    final String numStr = line.substring(0, line.indexOf(' '));
                    final int channels = Integer.parseInt(numStr);
                    // Channel counts unlock data in steps: 6 enables rotation and position, and
                    // more than 6 also enables scale.
                    if (channels > 0) bone.enableRotData();
                    if (channels > 3) bone.enablePosData();
                    if (channels > 6) bone.enableScaData();
                } else if (line.startsWith("}")) {
                    // An End Site block creates no bone, so its closing brace must not pop a
                    // parent.
                    if (!endSite) bone = parents.pop();
                    endSite = false;
                } else if (line.startsWith("End Site")) {
                    endSite = true;
                } else if (line.startsWith("MOTION")) {
                    frameData = true;
                } else if (line.startsWith("Frames: ")) {
                    frames = Integer.parseInt(line.substring(8));
                    // Frames comes after the hierarchy, so boneIndex is by then the final bone
                    // count, and queue order equals file order.
                    bones = new Bone[boneIndex];
                    for (int i = 0; i < boneIndex; i++) {
                        bones[i] = boneQ.poll();
                        bones[i].findMirror();
                        bones[i].setFrameNumber(frames);
                    }
                } else if (line.startsWith("Frame Time: ")) {
                    frameTime = Float.parseFloat(line.substring(12));
                } else if (line.startsWith("OFFSET") && !endSite) {
                    line = line.substring(line.indexOf(' ') + 1);
                    bone.setOffsetFromParent(Calc.getFloatArray(line));
                } else if (frameData) {
                    final float[] data = Calc.getFloatArray(line);
                    int position = 0;
                    for (int i = 0; i < boneIndex; i++) {
                        bones[i].addData(data, position);
                        position += bones[i].getBlockSize();
                    }
                    frameIndex++;
                }
            }
        } catch (IOException e) {
            System.err.println("Armature loader fail: " + file);
            e.printStackTrace();
        } catch (NumberFormatException e) {
            System.err.println("Armature loader fail: " + file);
            e.printStackTrace();
        } finally {
            try {
                br.close();
                fr.close();
            } catch (Exception e) {
            }
        }
    }
    
    private Armature() {
    }
    
    /**
     * Bones are computed in file order, in which each joint comes after its parent.
     */
    public void computeFrame(final int frame, final float interpolate,
            final boolean mirror) {
        for (int i = 0; i < bones.length; i++) {
            bones[i].compute(frame, interpolate, mirror);
        }
    }

    @Override
    public String toString() {
        String result = "Armature: ";
        for (int i = 0; i < bones.length; i++) {
            result += bones[i].toString();
        }
        result += " End.";
        return result;
    }
    
    public Armature softCopy() {
        final Armature result = new Armature();
        result.frameTime = frameTime;
        result.frames = frames;
        result.boneMap = new HashMap<String, Bone>();
        result.bones = new Bone[bones.length];
        for (int i = 0; i < bones.length; i++) { 
            final Bone b = new Bone(result, bones[i]);
            result.bones[i] = b;
            result.boneMap.put(bones[i].name, b);
        }
        // Parents are linked by name in a second pass, after every copied bone is in the new map.
        for (int i = 0; i < bones.length; i++) {
            if (bones[i].parent != null) {
                result.bones[i].setParent(result.getBone(bones[i].parent.name));
            }
            result.bones[i].findMirror();
        }
        result.isInUse = false;
        return result;
    }
    
    public Bone getBone(final String boneName) {
        return boneMap.get(boneName);
    }
    
    /**
     * Copies the first source's header up to its Frames line, sums the frame counts and keeps the
     * first frame time, then appends all motion rows in source order. It returns each source's
     * frame count, so sources of 10 and 20 frames give "Frames: 30" and {10, 20}, or null on an
     * I/O error.
     */
    public static int[] joinBVH(final String output, final String... sources) {
        PrintWriter bo = null;
        BufferedReader bi = null;
        try {
            final int[] lengths = new int[sources.length];
            final File out = new File("res/armature/" + output);
            bo = new PrintWriter(out);
            final Queue<String> data = new LinkedList<String>();
            int frames = 0;
            float frameTime = 0;
            for (int i = 0; i < sources.length; i++) {
                final File in = new File("res/armature/" + sources[i]);
                bi = new BufferedReader(new FileReader(in));
                String str;
                // The headers of later sources are read and dropped, so their skeleton is taken to
                // match the first one.
                while (!(str = bi.readLine()).startsWith("Frames: ")) {
                    if (i == 0) bo.println(str);
                }
                lengths[i] = Integer.parseInt(str.substring(8));
                frames += lengths[i];
                str = bi.readLine();
                if (i == 0) frameTime = Float.parseFloat(str.substring(12));
                while ((str = bi.readLine()) != null) {
                    data.offer(str);
                }
                bi.close();
            }
            bo.println("Frames: " + frames);
            bo.println("Frame Time: " + frameTime);
            while (!data.isEmpty()) {
                bo.println(data.poll());
            }
            bo.close();
            return lengths;
        } catch (IOException  e) {
            System.err.println("BVH join fail: " + output);
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The writer and the reader of a failed source are closed here; a second close
                // of either does nothing. Without a writer there is no reader either.
                bo.close();
                bi.close();
            } catch (Exception e) {
            }
        }
    }
}
