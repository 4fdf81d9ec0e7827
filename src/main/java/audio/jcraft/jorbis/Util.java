/*
 * Integer bit helpers; each shifts without sign, so a negative input cannot loop forever.
 */
package audio.jcraft.jorbis;

class Util{
  /**
   * Counts the bits needed to hold v: 5 gives 3, and 0 gives 0.
   */
  static int ilog(int v){
    int ret=0;
    while(v!=0){
      ret++;
      v>>>=1;
    }
    return(ret);
  }

  /**
   * Floor of log2 for v above 1, otherwise 0: 5 gives 2.
   */
  static int ilog2(int v){
    int ret=0;
    while(v>1){
      ret++;
      v>>>=1;
    }
    return(ret);
  }

  /**
   * Counts set bits: 5 gives 2.
   */
  static int icount(int v){
    int ret=0;
    while(v!=0){
      ret+=v&1;
      v>>>=1;
    }
    return(ret);
  }
}
