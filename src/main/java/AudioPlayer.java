/*
 * Plays a set of preloaded media players, one per track index, with at most one started at a time.
 * setBounds loads tracks, and setPosition records a play request as a pending index. run then
 * stops the current track and starts the pending one. Priorities decide whether a request may
 * replace a pending or playing track. The enable state is read from and written to the owning
 * canvas, and a separately prefetched tone player serves startTone.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioPlayer implements Widget, Runnable {
   private GameCanvas2 owner;
   private int trackCount;
   /**
    * Set once by shutdown. After that, loads are skipped and isEnabled reports false.
    */
   private volatile boolean stopped;
   private static byte[] toneData;
   /**
    * Index queued by setPosition for run to start, or -1 when nothing is pending.
    */
   private int nextTrack;
   private int currentTrack;
   private int[] loopCounts;
   private int[] priorities;
   private int volume = 100;
   private int lastStarted = -1;
   private int lastRequested = -1;
   private Player[] players;
   private Player currentPlayer;
   private Player tonePlayer;

   public synchronized void shutdown() {
      if(!stopped) {
         stopped = true;
         releaseTrack(-1);
         if(tonePlayer != null) {
            tonePlayer.close();
            tonePlayer = null;
         }
      }

   }

   public boolean isEnabled() {
      owner.syncSettings(false);
      // An active override flag on the owner takes precedence over the normal sound setting.
      return !stopped && (owner.soundOverrideActive?owner.soundOverrideEnabled:owner.soundEnabled);
   }

   public void setEnabled(boolean enabled) {
      if(isEnabled() != enabled) {
         // While an override is active, only the override flag changes. Otherwise playback is
         // stopped before the normal setting is changed and saved.
         if(owner.soundOverrideActive) {
            owner.soundOverrideEnabled = enabled;
         } else {
            setState(-1);
            if(owner.soundOverrideActive) {
               owner.soundOverrideEnabled = enabled;
            } else {
               owner.soundEnabled = enabled;
            }

            owner.syncSettings(true);
         }

      }
   }

   // Short single-track MIDI file
   private static byte[] buildToneSequence() {
      if(toneData == null) {
         // Built once and cached in toneData, so later calls return the same array.
         byte[] data = new byte[]{(byte)77, (byte)84, (byte)104, (byte)100, (byte)0, (byte)0, (byte)0, (byte)6, (byte)0, (byte)0, (byte)0, (byte)1, (byte)1, (byte)40, (byte)77, (byte)84, (byte)114, (byte)107, (byte)0, (byte)0, (byte)0, (byte)15, (byte)0, (byte)192, (byte)0, (byte)0, (byte)144, (byte)20, (byte)1, (byte)143, (byte)80, (byte)20, (byte)0, (byte)0, (byte)255, (byte)47, (byte)0};
         toneData = data;
         return data;
      } else {
         return toneData;
      }
   }

   private static byte[] getToneSequence() {
      return buildToneSequence();
   }

   private static byte defaultSoundType() {
      return (byte)0;
   }

   String getMimeType(byte type) {
      return type == 1?"audio/x-wav":(type == 2?"audio/mpeg":(type == 3?"audio/amr":(type == 8?"audio/x-tone-seq":"audio/midi")));
   }

   private static void sleepMillis(long millis) {
      GameCanvas2.sleep((int)millis);
   }

   /**
    * The stream covers the whole array, and the MIME type picks the decoder.
    */
   private static Player createPlayer(byte[] data, int offset, int len, String mime) throws IOException, MediaException {
      return Manager.createPlayer(new ByteArrayInputStream(data), mime);
   }

   public synchronized void run() {
      // Playback needs both the combined enable check and the owner's normal sound setting to be
      // on.
      if(isEnabled() && owner.soundEnabled) {
         int next = nextTrack;
         if(next >= 0) {
            if(currentTrack >= 0) {
               setState(0);
            }

            // Cleared before the player calls, so a failed prefetch or start drops the request
            // instead of retrying it on the next run.
            nextTrack = -1;
            Player player = players[next];

            try {
               player.prefetch();
            } catch (Throwable e) {
               return;
            }

            try {
               // Rewinding, loop count and volume are best effort, and failures there do not
               // prevent the start.
               player.setMediaTime(0L);
            } catch (Throwable ignored) {
            }

            try {
               player.setLoopCount(loopCounts[next]);
            } catch (Throwable ignored) {
            }

            VolumeControl control = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            if(control != null) {
               control.setLevel(volume);
            }

            try {
               player.start();
            } catch (Throwable e) {
               return;
            }

            // Recorded only after start succeeds, so setState can later stop this player.
            currentTrack = next;
            currentPlayer = player;
         }
      }

   }

   /**
    * Loads track index from resource resourceId, closing any player already in that slot. The
    * resource's type byte picks the MIME type. A load failure leaves the slot null, and later play
    * requests for it are skipped.
    */
   public synchronized void setBounds(int index, int resourceId, int loops, int priority) {
      if(!stopped) {
         if(players[index] != null) {
            releaseTrack(index);
         }

         loopCounts[index] = loops;
         priorities[index] = priority;

         try {
            byte[] data = ResourceLoader.readBytes(resourceId);
            int len = data.length;

            players[index] = createPlayer(data, 0, len, getMimeType(ResourceLoader.readByte(resourceId)));
            players[index].realize();
            players[index].prefetch();
         } catch (Throwable e) {
         }
      }

   }

   public synchronized void releaseTrack(int index) {
      if(index == -1) {
         for(int i = 0; i < trackCount; ++i) {
            releaseTrack(i);
         }

      } else {
         // A track being closed must not stay current or pending, so playback is reset first.
         if(currentTrack == index || nextTrack == index) {
            setState(0);
         }

         if(players[index] != null) {
            players[index].close();
            players[index] = null;
         }

      }
   }

   public synchronized void setPosition(int index, int track) {
      // Accepted only if nothing is pending or the pending track's priority is not higher. A
      // pending priority 2 with a request of priority 3 passes, while pending 3 with request 2
      // does not.
      if(isEnabled() && players[track] != null && (nextTrack < 0 || priorities[nextTrack] <= priorities[track])) {
         // index is reused to hold the current track. currentPlayer is non-null only while
         // currentTrack is set, so the priorities lookup below never sees -1.
         index = currentTrack;
         Player currentPlayer = this.currentPlayer;
         // A higher-priority track that is still playing is not interrupted.
         if(currentPlayer != null && currentPlayer.getState() == Player.STARTED && priorities[index] > priorities[track]) {
            ;
         } else {
            nextTrack = track;
         }
      }
   }

   /**
    * Stops the started player whatever the argument is, waits 25 ms after stopping, and clears
    * both the current and the pending track.
    */
   public synchronized void setState(int state) {
      if(currentPlayer != null) {
         try {
            if(currentPlayer.getState() == Player.STARTED) {
               currentPlayer.stop();
               sleepMillis(25L);
            }
         } catch (Throwable ignored) {
         }

         currentPlayer = null;
      }

      nextTrack = -1;
      currentTrack = -1;
   }

   public synchronized boolean hasState(int index) {
      // -1 asks whether any track's player is in the STARTED state.
      if(index == -1) {
         for(int i = 0; i < trackCount; ++i) {
            if(hasState(i)) {
               return true;
            }
         }

         return false;
      } else {
         if(!stopped) {
            Player player = players[index];
            if(player != null && player.getState() == Player.STARTED) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Returns true when no tone player was created. Otherwise it returns whether starting left the
    * player in the STARTED state, and start errors yield false.
    */
   synchronized boolean startTone() {
      boolean success = false;
      if(tonePlayer == null) {
         success = true;
      } else {
         try {
            tonePlayer.start();
            success = tonePlayer.getState() == Player.STARTED;
         } catch (Throwable ignored) {
         }
      }

      return success;
   }

   public AudioPlayer(GameCanvas2 owner, int trackCount) {
      this.owner = owner;
      nextTrack = -1;
      currentTrack = -1;
      this.trackCount = trackCount;
      loopCounts = new int[trackCount];
      priorities = new int[trackCount];
      players = new Player[trackCount];

      // Failures while creating the tone player are ignored, leaving tonePlayer null.
      try {
         byte[] data = getToneSequence();
         tonePlayer = createPlayer(data, 0, data.length, getMimeType(defaultSoundType()));
         tonePlayer.realize();
         tonePlayer.prefetch();
      } catch (Throwable ignored) {
      }

      owner.audioPlayer = this;
   }
}
