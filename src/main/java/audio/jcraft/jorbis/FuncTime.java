/*
 * Declares the time stage: packing and unpacking its setup data, building and freeing a per-mode
 * lookup, and an inverse from one float array to another. time_P holds its only implementation,
 * Time0.
 */
package audio.jcraft.jorbis;

import audio.jcraft.jogg.Buffer;

abstract class FuncTime{

  public static FuncTime[] time_P={new Time0()};

  abstract void pack(Object i, Buffer opb);

  abstract Object unpack(Info vi, Buffer opb);

  abstract Object look(DspState vd, InfoMode vm, Object i);

  abstract void free_info(Object i);

  abstract void free_look(Object i);

  abstract int inverse(Block vb, Object i, float[] in, float[] out);
}
