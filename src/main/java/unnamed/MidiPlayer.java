package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music from a MIDI file in the jar. A phone without a sound device can neither create
 * nor start the player: the music then stays silent, and no exception leaves this class.
 */
public class MidiPlayer {
	public static final String MIME_TYPE = "audio/midi";

	private Player player;

	public MidiPlayer(String path, String mime, boolean loop) {
		try {
			// A missing file or a phone with no MIDI support throws here. The player is then left
			// null, and play and stop do nothing.
			player = Manager.createPlayer(getClass().getResourceAsStream(path), mime);
			if (loop) {
				// -1 loops until stop or close.
				player.setLoopCount(-1);
			}
		} catch (Exception e) {
			unavailable(e);
		}
	}

	public void play() {
		try {
			if (player != null) {
				player.start();
			}
		} catch (Exception e) {
			unavailable(e);
		}
	}

	public void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
			unavailable(e);
		}
	}

	public void close() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	private void unavailable(Exception e) {
		System.out.println("MidiPlayer: music unavailable, playing silent (" + e + ")");
		// Sets player to null, so every later call is a no-op.
		close();
	}
}
