/*
 * Plays one MIDI background track at a time out of eleven players built from bundled resources.
 * loadMusic must run first to fill the track fields; playTrack then stops and releases whichever
 * player is current, points currentPlayer at the requested track, and prefetches and starts it.
 * stopMusic only stops and releases the current one. The shared currentPlayer field is how each
 * call finds the track that the previous call started.
 */
package obdarel;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class MusicPlayer {

    private GameCanvas game;
    int maxPlayers = 0;
    int playCount  = 0;

    public Player currentPlayer;
    public boolean paused = false;
    public boolean enabled;

    public Player musicTrack0 = null;
    public Player musicTrack1 = null;
    public Player musicTrack2 = null;
    public Player musicTrack3 = null;
    public Player musicTrack4 = null;
    public Player musicTrack5 = null;
    public Player musicTrack6 = null;
    public Player musicTrack7 = null;
    public Player musicTrack8 = null;
    public Player musicTrack9 = null;
    public Player musicTrack10 = null;

    public InputStream streamSlot1 = null;
    public InputStream streamSlot2 = null;
    public InputStream streamSlot3 = null;
    public InputStream streamSlot4 = null;
    public InputStream streamSlot5 = null;
    public InputStream streamSlot6 = null;
    public InputStream streamSlot7 = null;
    public InputStream streamSlot8 = null;
    public InputStream streamSlot9 = null;
    public InputStream streamSlot10 = null;
    public InputStream streamSlot11 = null;


    public MusicPlayer( GameCanvas g ) {
	game = g;

	System.out.println( "Max Number We Can Play "+maxPlayers );
	paused  = false;
	enabled = true;

    }


    public void loadMusic() {
	// Loading stops at the first track that fails
	try {
	    // Each player wraps a stream from /snd/cN.mid on the classpath, and a track left null
	    // after a failure makes playTrack stay silent for that number.
	    musicTrack0 = Manager.createPlayer(getClass().getResourceAsStream("/snd/c0.mid" ), "audio/midi");
	    musicTrack1 = Manager.createPlayer(getClass().getResourceAsStream("/snd/c1.mid" ), "audio/midi");
	    musicTrack2 = Manager.createPlayer(getClass().getResourceAsStream("/snd/c2.mid" ), "audio/midi");
	    musicTrack3 = Manager.createPlayer(getClass().getResourceAsStream("/snd/c3.mid" ), "audio/midi");
	    musicTrack4 = Manager.createPlayer(getClass().getResourceAsStream("/snd/c4.mid" ), "audio/midi");
	    musicTrack5 = Manager.createPlayer(getClass().getResourceAsStream("/snd/c5.mid" ), "audio/midi");
	    musicTrack6 = Manager.createPlayer(getClass().getResourceAsStream("/snd/c6.mid" ), "audio/midi");
	    musicTrack7 = Manager.createPlayer(getClass().getResourceAsStream("/snd/c7.mid" ), "audio/midi");
	    musicTrack8 = Manager.createPlayer(getClass().getResourceAsStream("/snd/c8.mid" ), "audio/midi");
	    musicTrack9 = Manager.createPlayer(getClass().getResourceAsStream("/snd/c9.mid" ), "audio/midi");
	    musicTrack10 = Manager.createPlayer(getClass().getResourceAsStream("/snd/c10.mid" ), "audio/midi");
	} catch (Exception exception) {
	    exception.printStackTrace();
	}



    }


    public void playTrack( int trackNumber ) {
		// When GameCanvas.sfxEnabled is 0 the call returns before touching currentPlayer, so music
		// that is already playing keeps going.
		if (GameCanvas.sfxEnabled == 0) return;

		try {
			if (currentPlayer != null) {
				// Stopping and deallocating before switching means the old track does not keep
				// sounding alongside the new one.
				currentPlayer.stop();
				currentPlayer.deallocate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


        // A number outside 0 to 10 leaves currentPlayer unchanged, so the player just stopped is
        // prefetched and started again; for example, playTrack(11) after playTrack(10) restarts
        // track 10.
        switch( trackNumber ) {
        case 0: currentPlayer = musicTrack0;
            break;
        case 1: currentPlayer = musicTrack1;
            break;
        case 2: currentPlayer = musicTrack2;
            break;
        case 3: currentPlayer = musicTrack3;
            break;
        case 4: currentPlayer = musicTrack4;
            break;
        case 5: currentPlayer = musicTrack5;
            break;
        case 6: currentPlayer = musicTrack6;
            break;
        case 7: currentPlayer = musicTrack7;
            break;
        case 8: currentPlayer = musicTrack8;
            break;
        case 9: currentPlayer = musicTrack9;
            break;
        case 10: currentPlayer = musicTrack10;
            break;

        default: break;

        }

		try {
			if (currentPlayer != null) {
				// prefetch reacquires what deallocate released, so a track can be played again
				// after an earlier switch away from it.
				currentPlayer.prefetch();
				currentPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public void stopMusic() {
	try {
	    if (currentPlayer != null) {
		// currentPlayer keeps its value here, so a later playTrack call stops this player again
		// before switching.
		currentPlayer.stop();
		currentPlayer.deallocate();
	    }
			
	} catch (Exception e) {
	    e.printStackTrace();
	}


    }
}
