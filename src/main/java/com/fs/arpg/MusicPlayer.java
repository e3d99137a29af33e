/*
 * Singleton that plays background MIDI tracks read from the music archive. play() and readState()
 * queue a track name. Each update() call then goes through several steps in turn: a requested
 * stop, the pause and loading checks, the delay countdown, the queued name, and finally creating
 * or resuming the player for currentTrack. stop() closes the player, so playing again after a stop
 * builds a new one from the archive.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
   /**
    * When set, the next update() stops playback, clears this flag and does nothing else.
    */
   public boolean stopRequested;
   private static MusicPlayer instance;
   public boolean musicEnabled = true;
   private Player player;
   private String currentTrack;
   /**
    * Set by play() and readState(); the next update() that gets past its earlier checks consumes
    * it.
    */
   private boolean pendingTrack;
   private String pendingName;
   boolean paused;
   /**
    * Number of update() calls to skip before tracks are handled.
    */
   private int delayTicks;
   public boolean playing;

   private MusicPlayer() {
   }

   public static synchronized MusicPlayer getInstance() {
      if(instance == null) {
         instance = new MusicPlayer();
      }

      return instance;
   }

   /**
    * Marks a track as pending even if the read fails. An empty stored name becomes null.
    */
   final void readState(DataInputStream stream) {
      try {
         this.pendingTrack = true;
         this.pendingName = stream.readUTF();
         if(this.pendingName.length() == 0) {
            this.pendingName = null;
         }
      } catch (Exception e) {
      }

   }

   /**
    * A null pendingName is written as an empty name, which readState reads back as null.
    */
   final void writeState(DataOutputStream stream) {
      try {
         stream.writeUTF(this.pendingName == null ? "" : this.pendingName);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void release() {
      this.stop();
      if(this.player != null) {
         this.player.close();
         this.player = null;
      }

      this.currentTrack = null;
   }

   /**
    * Does nothing when a player exists and the same track is loaded. Otherwise it closes any
    * player, reads the track bytes from the archive, and creates and prefetches an audio/midi
    * player with short pauses. The player is set to loop with count -1 but is not started here. A
    * failure leaves player null.
    */
   private void startTrack(String track, String mimeType, int loops) {
      if(this.player == null || track == null || !track.equals(this.currentTrack)) {
         this.currentTrack = track;
         String type = "audio/midi";

         try {
            this.stop();
            ByteArrayInputStream input = new ByteArrayInputStream(new ResourceArchive("/music.idx", "/music.pkg").readEntry(track));
            this.player = Manager.createPlayer(input, type);
            Thread.sleep(20L);
            this.player.prefetch();
            Thread.sleep(20L);
         } catch (Exception e) {
         }

         int loopCount = -1;
         if(this.player != null) {
            if(loopCount == 0) {
               loopCount = -1;
            }

            try {
               this.player.setLoopCount(loopCount);
            } catch (Exception e) {
            }
         }

      }
   }

   /**
    * Starts the player only when music is on, a player exists, it is not already playing and it is
    * not paused.
    */
   private void resume() {
      if(!this.musicEnabled) {
         return;
      }

      if(this.player == null) {
         return;
      }

      if(this.playing) {
         return;
      }

      try {
         if(this.paused) {
            return;
         }

         this.player.start();
         this.playing = true;
      } catch (Exception e) {
      }

   }

   public final void stop() {
      if(this.player == null) {
         return;
      }

      try {
         this.playing = false;
         this.player.stop();
         this.player.close();
         this.player = null;
      } catch (Exception e) {
      }

   }

   public final void update() {
      if(this.stopRequested) {
         this.stop();
         this.stopRequested = false;
         return;
      }

      if(this.paused) {
         return;
      }

      if(Game.screen != null && Game.screen.loading) {
         return;
      }

      if(this.delayTicks > 0) {
         --this.delayTicks;
         return;
      }

      if(this.pendingTrack) {
         this.pendingTrack = false;
         if(!this.musicEnabled) {
            this.currentTrack = this.pendingName;
            return;
         }

         if(this.player == null) {
            this.currentTrack = this.pendingName;
            return;
         }

         // A different queued name stops the player, so a later call rebuilds it for the new
         // currentTrack.
         if(this.pendingName != null && !this.pendingName.equals(this.currentTrack)) {
            this.stop();
            this.currentTrack = this.pendingName;
         }

         return;
      }

      // With music on, a missing player is built and started, and a stopped one is resumed; with
      // music off, any player is stopped.
      if(this.musicEnabled) {
         if(this.currentTrack != null) {
            if(this.player == null) {
               this.startTrack(this.currentTrack, "audio/midi", -1);
               this.playing = false;
               this.resume();
               return;
            }

            if(!this.playing) {
               this.resume();
            }
         }

         return;
      }

      if(this.player != null) {
         this.stop();
      }
   }

   /**
    * Queues the name and loads the track at once. Because pendingTrack is consumed by the next
    * update(), the player starts on the call after that.
    */
   public final void play(String track) {
      if(track != null) {
         this.pendingTrack = true;
         this.pendingName = track;
         this.startTrack(track, "audio/midi", -1);
      }
   }
}
