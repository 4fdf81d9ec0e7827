// The sound device stand-in for machines with no sound card: what its mixer and its line share,
// no controls and no line listeners.
package sound.stub;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

abstract class StubControls implements Line {

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type type) {
		return false;
	}

	public Control getControl(Control.Type type) {
		throw new IllegalArgumentException();
	}

	public void addLineListener(LineListener l) {
	}

	public void removeLineListener(LineListener l) {
	}
}
