/*
 * Plain record of one mode's settings: block flag, window type, transform type and mapping index.
 */
package audio.jcraft.jorbis;

class InfoMode{
  int blockflag;
  int windowtype;
  int transformtype;
  int mapping;
}
