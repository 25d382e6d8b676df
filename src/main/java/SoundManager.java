/*
 * Plays one looping MIDI music track and tracks volume settings. playMusic builds a Player from a
 * class-path resource on first use or on a track change, and reuses it otherwise. stopMusic
 * releases that Player and clears the fields that point to it. setVolume clamps a master level and
 * stops all sound when it reaches zero. applyLevel records a level and pushes a setting to every
 * stored volume control and to the music's control. playerUpdate keeps a running count, adding one
 * per started event and subtracting one per stop or end event.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements PlayerListener {

    /**
     * playMusic indexes this array directly. An index outside it throws inside playMusic's try,
     * where it is caught and logged, and the current track is cleared.
     */
    private String[] musicFiles =
    {
        "/lego2.MID",
    };

    private int volume = 100;
    private int masterVolume = 50;
    private int lastVolume = -1;
    private Vector activePlayers = new Vector(8);
    private Vector volumeControls = new Vector(8);
    private int playingCount = 0;
    /**
     * playMusic only plays when the lowest bit (value 1) is set. For example, mode 2 plays no
     * music, while modes 1 and 3 do.
     */
    public int audioMode = 1;
    public int sfxMode = 1;
    private static final String[] audioModeNames = {"Audio : None",
                                                    "Audio : Music",
                                                    "Audio : SFX",
                                                    "Audio : Music+SFX"};
    
    private Player currentPlayer;
    public VolumeControl volumeControl;
    private final int channels = 2;
    private int currentTrack = -1;

    /**
     * The source argument is not read. This simply re-applies the stored volume level.
     */
    public void applyVolume(SoundManager source) 
    {
        applyLevel(volume);
    }

    public void resetVolume() 
    {
        lastVolume = 100;
        sfxMode = 1;
    }
        
    /**
     * Clamps the input to 0 to 100, so 150 becomes 100 and -5 becomes 0. An unchanged value does
     * nothing. A new value of 0 also stops the music and every stored player.
     */
    public void setVolume(int newVolume) 
    {
        int clippedVolume = Math.min(newVolume, 100);
        clippedVolume = Math.max(clippedVolume, 0);
                
        if (clippedVolume != masterVolume)
        {   
            masterVolume = clippedVolume;
            applyLevel(volume);

            if(masterVolume == 0)
                stopAll();
        }
    }
    
    public void applyLevel(int level) {

        volume = level;
        
        // the scaled level is computed but every control is set to full volume
        int actualVolume = level * masterVolume / 100;
        
        VolumeControl test;
        // Null entries in the list are skipped rather than failing the loop.
        for (int i=0; i<volumeControls.size(); ++i) {
             test = (VolumeControl)volumeControls.elementAt(i);
            if (test != null) {
                test.setLevel(100);
            }
        }

        if (volumeControl != null)
            volumeControl.setLevel(100);
    }
          
    /**
     * Stops the music first, then each non-null stored player. A failure on one player is logged
     * and the loop goes on, and the players stay in the vector.
     */
    public void stopAll() {
        stopMusic();
        for (int i=0; i<activePlayers.size(); ++i) {
            Player test = (Player)activePlayers.elementAt(i);
            if (test != null) {
                try {
                    test.stop();
                } catch (Exception ex) {
                    System.out.println("StopAll error: index [" + i + "]" + ex);
                }
            }
        }
    }

    /**
     * Returns at once when master volume is 0 or the music bit is clear. A new player is realized
     * and prefetched before it starts, which lets its VolumeControl be fetched and set. A call for
     * the same track only restarts a player not already STARTED. Any exception closes the player
     * and clears currentTrack, so the next call builds a new one.
     */
    public void playMusic(int index, int loopCount) {
        if(masterVolume <= 0)
            return;
        
        if((audioMode & 1) == 0)
            return;
        
        try {
            if (currentPlayer == null || currentTrack != index) {
                stopMusic();
                currentPlayer = createPlayer(musicFiles[index]);
                if (currentPlayer != null) {
                    currentTrack = index;
                    currentPlayer.setLoopCount(loopCount);
                    currentPlayer.realize();
                    currentPlayer.prefetch();
                    volumeControl = (VolumeControl) currentPlayer.getControl("javax.microedition.media.control.VolumeControl");
                    if (volumeControl != null)
                        volumeControl.setLevel(100);
                    currentPlayer.start();
                }
            }
            else
            {
                if (currentPlayer.getState() != Player.STARTED)
                    currentPlayer.start();
            }
        } catch (Exception ex) {
            System.out.println("playMusic error: index[" + index + "]" + ex );
            if (currentPlayer != null)
                currentPlayer.close();
            currentTrack = -1;
            currentPlayer = null;
        }
    }

    /**
     * Does nothing when no player exists. If stop throws, the error is logged but deallocate and
     * close still run. The cleared fields make the next playMusic call build a fresh player.
     */
    public void stopMusic() {

        if (currentPlayer != null)
        {
            try
            {
                currentPlayer.stop();
            }
            catch(Exception ex)
            {
                System.out.println("stopMusic error. " + ex);
            }
            currentPlayer.deallocate();
            currentPlayer.close();

            currentPlayer = null;
            volumeControl = null;
            currentTrack = -1;
        }
    }

     // sound creator
    private Player createPlayer(String file) {
        // Returns null when the resource is missing or no player can be made. On failure the
        // stream is closed here; on success it goes to the Player.
        InputStream in = file.getClass().getResourceAsStream(file);       

        if (in != null)
        try
        {
            return Manager.createPlayer(in, "audio/midi");
        }
        catch(Exception ex)
        {
             System.out.println("Could not load audio file [" + file + "]" + ex);
             try
             {
                 in.close();
             }
             catch(Exception closeEx)
             {
             }
        }       

        return null;
    }

    /**
     * playingCount rises on STARTED and falls on END_OF_MEDIA or STOPPED, and other events leave
     * it unchanged.
     */
    public void playerUpdate(javax.microedition.media.Player player,
                             String event,
                             Object eventData) {
        if (event == PlayerListener.STARTED) {
          ++playingCount;
        } else if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
          --playingCount;
        }

    }

}
