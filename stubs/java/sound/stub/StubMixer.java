// The sound device stand-in for machines with no sound card: a Java Sound mixer whose only line
// is a StubLine.
package sound.stub;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class StubMixer extends StubControls implements Mixer {
	static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, null);
	static final Mixer.Info INFO = new Mixer.Info("Stub sound device", "stub", "Discards all sound", "1") {
	};

	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { LINE };
	}

	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[0];
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info) {
		return info.getLineClass().isAssignableFrom(SourceDataLine.class);
	}

	public Line getLine(Line.Info info) {
		if (!isLineSupported(info)) throw new IllegalArgumentException("Not supported: " + info);
		return new StubLine();
	}

	public int getMaxLines(Line.Info info) {
		return AudioSystem.NOT_SPECIFIED;
	}

	/**
	 * Lines handed out by getLine are not tracked, so this stays empty. A Java Sound mixer lists
	 * its open source lines.
	 */
	public Line[] getSourceLines() {
		return new Line[0];
	}

	public Line[] getTargetLines() {
		return new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException();
	}

	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException();
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	/**
	 * open and close do nothing, and isOpen always answers true. A Java Sound mixer tracks its
	 * open state.
	 */
	public void open() {
	}

	public void close() {
	}

	public boolean isOpen() {
		return true;
	}
}
