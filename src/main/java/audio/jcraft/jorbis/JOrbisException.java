/*
 * Checked exception for this decoder; the message constructor prefixes "JOrbis: " to the given
 * text.
 */
package audio.jcraft.jorbis;

public class JOrbisException extends Exception{
  private static final long serialVersionUID=1L;

  public JOrbisException(){
    super();
  }

  public JOrbisException(String s){
    super("JOrbis: "+s);
  }
}
