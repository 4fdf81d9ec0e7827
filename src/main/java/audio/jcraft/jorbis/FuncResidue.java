/*
 * Declares the residue stage: packing and unpacking its setup data, building a lookup for a mode,
 * and freeing both. inverse decodes one block into the per-channel arrays in, using the nonzero
 * flags over ch channels. residue_P lists three implementations, Residue0 to Residue2.
 */
package audio.jcraft.jorbis;

import audio.jcraft.jogg.Buffer;

abstract class FuncResidue{

  public static FuncResidue[] residue_P={new Residue0(), new Residue1(), new Residue2()};

  abstract void pack(Object vr, Buffer opb);

  abstract Object unpack(Info vi, Buffer opb);

  abstract Object look(DspState vd, InfoMode vm, Object vr);

  abstract void free_info(Object i);

  abstract void free_look(Object i);

  abstract int inverse(Block vb, Object vl, float[][] in, int[] nonzero, int ch);

}
