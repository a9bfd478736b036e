import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays MIDI tracks on one background thread. Requests only set fields and notify that thread.
 */
public final class SoundPlayer implements Runnable {

	public static SoundPlayer instance = null;
	public static boolean running;
	public static boolean stopRequested = false;

	public static Player player;

	public static int currentTrack = -1;
	public static byte[][] trackData = null;
	public static int trackCount;

	public static int pendingTrack;
	public static long lastPlayTime;

	/* Public */
	// Initialize the SoundPlayer
	// @trackCount - number of soundtracks
	public static final void init(int trackCount) {
		SoundPlayer.trackCount = trackCount;
		running = true;

		if (instance == null) {
			instance = new SoundPlayer();
		}

		if (trackData == null) {
			trackData = new byte[SoundPlayer.trackCount][];
		}
	}

	// Load music track
	public static final void loadTrack(int track) {
		// Opens the resource twice, once to size the array by available() and once to read it in
		// full, closing each. On failure the slot stays null. Track 3 is read from "/3".
		try {
			if (trackData[track] == null) {
				DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream("/" + track));
				byte[] data = new byte[in.available()];
				in.close();
				in = new DataInputStream("a".getClass().getResourceAsStream("/" + track));
				in.readFully(data);
				in.close();
				trackData[track] = data;
			}
		} catch (Exception exp) {
		}
	}

	// Load and play music track
	public static final void queueTrack(int track) {
		if (trackData[track] == null) {
			loadTrack(track);
		}

		requestTrack(track, 1);
	}

	// Request track to be played
	public static final void requestTrack(int track, int silence) {
		if (track < 0 || track >= trackCount) {
			return;
		}

		synchronized (instance) {
			// If several requests arrive before the thread wakes, only the latest survives; it
			// also outlasts an older stop request.
			pendingTrack = track;
			stopRequested = false;
			instance.notify();
		}
	}

	// Play new music track
	// @track - ordinal number of the track
	public static final void playTrackNow(int track) {
		
		startTrack(track, 1, 1);
	}

	// Play new music track
	// @track - ordinal number of the track
	public static final void startTrack(int track, int loop, int volume) {

		// A start within 500 ms of the previous one is dropped.
		long interval = System.currentTimeMillis() - lastPlayTime;

		if (interval > 0L && interval < 500) {
			return;
		}

		if (track < 0 || track >= trackCount) {
			return;
		}


		// The same track already playing is left alone; the same track stopped is restarted on the
		// existing player.
		if (player != null && Player.STARTED == player.getState()
				&& track == currentTrack) {
			return;
		}

		try {
			if (player != null && track != currentTrack) {
				stopPlayer(0);
			}

			if (track != currentTrack) {
				player = Manager.createPlayer(
						new ByteArrayInputStream(trackData[track]),
						"audio/midi");
				player.realize();
			}

			VolumeControl volctrl = (VolumeControl) player
					.getControl("VolumeControl");
			// Volume is always set to 55, whatever volume is passed.
			volctrl.setLevel(55);

			player.start();
			lastPlayTime = System.currentTimeMillis();

			currentTrack = track;
		} catch (Exception exp) {
		}
	}

	public static final void stopMusic() {
		if (instance == null) {
			return;
		}

		currentTrack = -1;

		synchronized (instance) {
			stopRequested = true;
			instance.notify();
		}
	}

	// Stop current music track
	public static final void stopPlayer(int key) {
		currentTrack = -1;

		try {
			if (null == player) {
				return;
			}

			if (Player.STARTED == player.getState()) {
				player.stop();
			}

			player.close();
			player = null;
			currentTrack = -1;
			
			System.gc();
		} catch (Exception exp) {
		}
	}

	// Starts the playback thread
	public SoundPlayer() {
		Thread mediaThread = new Thread(this);
		mediaThread.start();
	}

	public final void run() {
		while (running) {
			// pendingTrack starts at 0, so the first pass tries track 0. A pending track is
			// handled before a stop request. Each is taken before it is handled, so one that arrives
			// meanwhile waits for the next pass.
			if (pendingTrack != -1) {
				int track;
				synchronized (this) {
					track = pendingTrack;
					pendingTrack = -1;
				}
				playTrackNow(track);
			} else if (stopRequested) {
				stopRequested = false;
				stopPlayer(0);
			} else {
				synchronized (this) {
					try {
						if (pendingTrack == -1 && !stopRequested) {
							wait();
						}
					} catch (Exception exp) {
					}
				}
			}
		}
	}
}
