package audio;

/**
 * Receives clip events. Both methods may be called from the audio thread.
 */
public interface JavaSoundListener {

	/** A clip ended naturally or was stopped; milliseconds is the position it stopped at. */
	void soundStop(StupidClip c, int milliseconds);

	/** Playback of c passed the frame armed with setPositionListener. */
	void soundAction(StupidClip c, int framePosition);
}
