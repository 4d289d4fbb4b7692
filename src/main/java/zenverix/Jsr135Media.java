/*
 * Plays numbered sound channels through one zenverix.SoundPlayer, using MIDI resources if a MIDI
 * player could be opened at construction and tone sequences otherwise. A priority from channelMap,
 * kept in state, decides whether a new sound may stop the current one.
 */
package zenverix;

import app.data.Settings;
import app.textview.SoundPlayer;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Jsr135Media extends SoundPlayer {
  protected zenverix.SoundPlayer player = null;
  private volatile boolean active;
  private static String[] soundNames = {
			"taskstart", "taskcomplete", "memo", "y", "n", "roundperfect", "round"
  };
  // 2: MIDI files can be played, 1: fall back to tone sequences
  private int playbackMode;

  /**
   * Opens the CHANNEL_YES MIDI resource as a probe: success selects mode 2 and any exception mode
   * 1, and finally closes the probe even after the return.
   */
  public Jsr135Media() {
  	active = true;
    Player player2 = null;
    try {
      player2 = Manager.createPlayer(getClass().getResourceAsStream(soundNames[CHANNEL_YES] + ".mid"), "audio/midi");
      playbackMode = 2;
    } catch (Exception ex4) {
      playbackMode = 1;
      return;
    } finally {
      if (player2 != null) {
        player2.close();
      }
    }
  }

  /**
   * Stops only the underlying Player, leaving its thread alive, and lowers state to -2.
   */
  public void reset() {
    if (player != null) {
      player.stopPlayback();
    }
    setActive(true);
    state = -2;
  }

  public void playStream(InputStream stream, String mimeType) {
    if (player == null) {
      player = new zenverix.SoundPlayer();
    } else {
      player.stop();
    }
    player.setStream(stream, mimeType, 1);
    player.start();
  }

  public void play(int channel, int count) {
    int sound = Settings.getInstance().getMode();
    if (sound == Settings.MODE_MUSIC) {
      playResource(channel, count);
    } else if (sound == Settings.MODE_EFFECTS) {
      // mode 1 plays only sounds that do not loop indefinitely
      if (count != -1) {
        playResource(channel, count);
      }
    }
  }

  public void playResource(int channel, int count) {
    if (player == null) {
      player = new zenverix.SoundPlayer();
      state = channelMap[channel] > 0 ? -2 : channelMap[channel];
    } else if (channelMap[channel] > state || (channelMap[channel] == state && state == -1)) {
      player.stop();
      state = channelMap[channel] > 0 ? -2 : channelMap[channel];
    } else {
      return;
    }

    if (playbackMode == 1) {
      InputStream in1 = null;
      try {
        in1 = getClass().getResourceAsStream(soundNames[channel] + ".jts");
        // The .jts file starts with a two-byte big-endian length, so bytes 0x01 0x20 give 288 tone
        // bytes.
        int size = (in1.read() << 8) + in1.read();

        byte[] tone = new byte[size];
        if (tone == null || tone.length != size) {
          return;
        }

        int offset = 0;
        // Reads until size bytes arrive or the stream ends, since one read may return fewer bytes.
        while (offset != size) {
          int readBytes = in1.read(tone, offset, size - offset);
          if (readBytes == -1) {
            break;
          }
          offset += readBytes;
        }

        player.setTone(tone, count);
      } catch (Exception ex2) {
      } finally {
        try { in1.close(); } catch (Exception ex3) {}
      }
    } else if (playbackMode == 2) {
      player.setResource(soundNames[channel] + ".mid", "audio/midi", count);
    }
    player.start();
  }

  public void stop() {
    setActive(false);
    pause();
  }

  private synchronized void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Ends the player's thread and closes its Player, unlike reset, which only stops it.
   */
  public void pause() {
    if (player != null) {
      player.stop();
    }
    state = -2;
  }

}
