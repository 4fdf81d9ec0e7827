/*
 * Declares the channel-mapping stage of the decoder: packing and unpacking its setup data,
 * building a lookup for a mode, freeing both, and running inverse on a block. mapping_P holds its
 * only implementation, Mapping0.
 */
package audio.jcraft.jorbis;

import audio.jcraft.jogg.Buffer;

abstract class FuncMapping{

  public static FuncMapping[] mapping_P={new Mapping0()};

  abstract void pack(Info info, Object i, Buffer opb);

  abstract Object unpack(Info info, Buffer opb);

  abstract Object look(DspState vd, InfoMode vm, Object m);

  abstract void free_info(Object imap);

  abstract void free_look(Object imap);

  abstract int inverse(Block vd, Object lm);

}
