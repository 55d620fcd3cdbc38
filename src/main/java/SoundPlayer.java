/*
 * Loads one audio resource, "/a" plus the id, fully into memory and wraps it in an MMAPI Player
 * whose format follows the id range; for example, id 150 is played as WAV. playMusic calls
 * prepare, then play, which loops the track until stop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;


public final class SoundPlayer {

	private Player player;

	private byte[] data;

	public SoundPlayer(int id) {
		try {
			InputStream in = "".getClass().getResourceAsStream(
					(new StringBuffer()).append("/a").append(id).toString());
			// available() may report less than the whole resource, so it is read to its end.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			data = out.toByteArray();
			in.close();

			// the id range selects the audio format
			player = Manager.createPlayer(new ByteArrayInputStream(data),
					id < 100 ? "audio/midi" : id < 200 ? "audio/x-wav"
							: "audio/amr");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final boolean prepare() throws MediaException {
		// A null player makes prepare return false, so playMusic leaves music off.
		if (player == null) {
			return false;
		} else {
			player.realize();
			player.prefetch();
			VolumeControl control;
			// The level comes from GameCanvas.volume on the 0 to 100 scale and is applied only if
			// the player offers a volume control.
			if ((control = (VolumeControl) player.getControl("VolumeControl")) != null)
				control.setLevel(GameCanvas.volume);
			return true;
		}
	}

	public final void stop() throws MediaException {
		if (player == null)
			return;
		player.stop();
	}

	public final boolean play() throws MediaException {
		// A loop count of 10000 keeps the track repeating until stop is called.
		player.setLoopCount(10000);
		player.start();
		return true;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
