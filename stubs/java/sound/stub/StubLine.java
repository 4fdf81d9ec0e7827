// The sound device stand-in for machines with no sound card: a SourceDataLine that takes bytes at
// the real-time rate of its format (write blocks while the buffer is full) and discards them.
package sound.stub;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

public class StubLine extends StubControls implements SourceDataLine {
	private AudioFormat format;
	private int frameSize, bufferFrames;
	private boolean open, running;
	// Frames played = base + the time since 'since' at the frame rate, never more than written.
	private long written, base, since;

	public void open(AudioFormat format, int bufferSize) {
		this.format = format;
		frameSize = format.getFrameSize();
		bufferFrames = Math.max(1, bufferSize / frameSize);
		open = true;
	}

	public void open(AudioFormat format) {
		open(format, (int) format.getFrameRate() / 10 * format.getFrameSize());
	}

	public void open() {
		open(new AudioFormat(44100, 16, 2, true, false));
	}

	public synchronized void close() {
		stop();
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	public int write(byte[] b, int off, int len) {
		int frames = len / frameSize;
		while (open) {
			long excess;
			synchronized (this) {
				excess = written + frames - getLongFramePosition() - bufferFrames;
				if (excess <= 0) {
					written += frames;
					return len;
				}
			}
			long ms = running ? (long) (excess * 1000 / format.getFrameRate()) : 10;
			try {
				Thread.sleep(Math.max(1, ms));
			} catch (InterruptedException e) {
				break;
			}
		}
		return 0;
	}

	public synchronized long getLongFramePosition() {
		if (!running) return base;
		long now = System.nanoTime();
		long p = base + (long) ((now - since) * (double) format.getFrameRate() / 1e9);
		if (p > written) {
			// Starved: wait for data from here on, like a real line.
			base = p = written;
			since = now;
		}
		return p;
	}

	public synchronized void start() {
		if (!running) {
			since = System.nanoTime();
			running = true;
		}
	}

	public synchronized void stop() {
		base = getLongFramePosition();
		running = false;
	}

	public synchronized void flush() {
		written = base = getLongFramePosition();
		since = System.nanoTime();
	}

	public void drain() {
		while (running && getLongFramePosition() < written) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isActive() {
		return running;
	}

	public AudioFormat getFormat() {
		return format;
	}

	public int getBufferSize() {
		return bufferFrames * frameSize;
	}

	public synchronized int available() {
		return (int) (bufferFrames - (written - getLongFramePosition())) * frameSize;
	}

	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	public long getMicrosecondPosition() {
		return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line.Info getLineInfo() {
		return StubMixer.LINE;
	}
}
