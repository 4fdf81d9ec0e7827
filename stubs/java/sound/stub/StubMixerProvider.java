// The sound device stand-in for machines with no sound card: hands Java Sound the StubMixer.
// Registered by stubs/META-INF/services; keep it off the class path where a sound card exists.
package sound.stub;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class StubMixerProvider extends MixerProvider {
	private static final Mixer MIXER = new StubMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { StubMixer.INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && info != StubMixer.INFO) throw new IllegalArgumentException();
		return MIXER;
	}
}
