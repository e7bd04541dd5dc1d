import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * This is the MidiPlayer class. It handles music playback (MIDI or AMR) and vibration.
 */

public final class MidiPlayer implements Runnable
{
    /**
     * Instance.
     */
    static MidiPlayer instance;
    /**
     * Current track.
     */
    static int currentTrack = -1;
    /**
     * Players.
     */
    static Player[] players;

    /**
     * Track queued to be started by the player thread, or -1.
     */
    static int pendingPlay = -1;
    /**
     * Track switched to (without starting) by the player thread once the current one stops, or -1.
     */
    static int pendingTrack = -1;
    /**
     * Player thread.
     */
    static Thread playerThread;

    /**
     * Whether a request for the track already playing is ignored.
     */
    static boolean keepPlayingFlag = false;
    /**
     * Whether idle players are deallocated instead of being kept prefetched.
     */
    static boolean releaseIdle = false;
    /**
     * Whether the track count is forced to 6.
     */
    static boolean fixedTrackCount = true;
    /**
     * Whether the player thread deallocates a track once it has stopped.
     */
    static boolean releaseWhenStopped = false;

    /**
     * Whether play requests are queued for the player thread instead of being run directly.
     */
    static boolean queueEnabled = true;

    /**
     * Time before which no new vibration is started.
     */
    static long vibrateUntil = 0;
    /**
     * Flag reflects whether or not the player thread keeps running.
     */
    static boolean running = true;

    /**
     * The game, used to load the sound resources.
     */
    static Game game = null;

    /**
     * Private constructor.
     */
    private MidiPlayer(Game game)
    {
        this.game = game;

        if(fixedTrackCount)
            Game.menuTrack = 6;
    }

    /**
     * Creates the instance for the given game.
     */
    public static final void init(Game game)
    {
        instance = new MidiPlayer(game);

        if(fixedTrackCount)
            Game.menuTrack = 6;
    }

    /**
     * Run method needed to run the player thread.
     */
    public final void run()
    {
        if(players == null)
            createPlayers();

        int startedTrack = -1;

        while(running)
        {
            // A pending switch is applied only after the thread itself has started a track, and
            // only once that track is no longer playing, so background music waits for the current
            // piece to finish.
            if(pendingTrack >= 0 && startedTrack >= 0)
            {
                if(startedTrack != pendingTrack &&
                   !isPlaying())
                {
                    // The switched-to track is prepared but not started here; its own start call
                    // must come from elsewhere.
                    startTrack(pendingTrack, false);
                    currentTrack = pendingTrack;
                    startedTrack = currentTrack;
                }
            }

            if(releaseIdle)
            {
                // Only when nothing is waiting to replace it is the finished track released, so a
                // queued switch can still reuse it.
                if(releaseWhenStopped &&
                   pendingTrack < 0 &&
                   startedTrack >= 0 &&
                   !isPlaying())
                {
                    deallocateTrack(startedTrack);
                    startedTrack = -1;
                }
            }

            try
            {
                Thread.sleep(3);
            }
            catch(java.lang.Exception e)
            {}

            // The id is taken and reset under the lock that play holds while it queues, so a
            // request arriving meanwhile is kept for the next pass.
            int track;
            synchronized(MidiPlayer.class)
            {
                track = pendingPlay;
                pendingPlay = -1;
            }
            if(track >= 0)
            {
                playNow(track);
                startedTrack = track;
            }

            // Sleeping about 20 ms per loop keeps polling cheap; queued requests start with up to
            // that delay.
            try
            {
                Thread.sleep(17);
            }
            catch(java.lang.Exception e)
            {}
        }
    }

    /**
     * Loads the players and, when queueing is enabled, starts the player thread.
     */
    private static void startThread()
    {
        if(players == null)
            createPlayers();

        if(queueEnabled)
        {
            running = true;

            if(playerThread == null)
            {
                playerThread = new Thread(instance);
                playerThread.start();
            }

            // Low priority keeps audio polling from taking time from the game loop.
            if(playerThread.getPriority() != Thread.MIN_PRIORITY)
                playerThread.setPriority(Thread.MIN_PRIORITY);
        }
    }

    /**
     * Creates the player array and loads every missing track.
     */
    private static void createPlayers()
    {
        // One extra slot beyond the track count holds the menu music, so with 6 tracks the array
        // has 7 entries.
        if(players == null)
            players = new Player[Game.menuTrack + 1];

        for(int i = 0; i < players.length; i++)
        {
            if(players[i] == null)
                loadTrack(i);
        }
    }

    /**
     * Loads the track with the given id unless it is already loaded.
     */
    private static void loadTrack(int id)
    {
        // Forcing the count here keeps the last slot index matching the menu track even if the
        // count was changed elsewhere.
        if(fixedTrackCount)
            Game.menuTrack = 6;

        if(players == null)
            players = new Player[Game.menuTrack + 1];

        if(players[id] != null)
            return;

        // Track 3 loads "/3.mid", falling back to "/3.amr" if that resource is absent.
        String fnam = "/" + id + ".mid";

        // the last slot holds the menu music
        if(id == Game.menuTrack)
        {
            fnam = "/mm.mid";
        }

        loadPlayer(fnam, id);
    }

    /**
     * Creates the player for a resource, falling back to an .amr file when the .mid one is missing.
     */
    private static void loadPlayer(String fnam, int id)
    {
        // Any failure below leaves the slot null, which later callers treat as "no track".
        players[id] = null;

        InputStream is = null;

        try
        {
            is = game.getClass().getResourceAsStream(fnam);
        }
        catch(Exception e)
        {
        }

        try
        {
            if(is == null && fnam.endsWith(".mid"))
            {
                fnam = fnam.substring(0, fnam.length() - 4) + ".amr";
                is = game.getClass().getResourceAsStream(fnam);
            }
        }
        catch(Exception e)
        {
        }

        try
        {
            String mType = "audio/midi";

            // The media type follows the chosen file's extension, so the fallback file is created
            // as AMR.
            if(fnam.endsWith(".amr"))
                mType = "audio/amr";

            players[id] = Manager.createPlayer(is, mType);
            players[id].realize();

            // Keeping players prefetched shortens start latency at the cost of holding audio
            // resources.
            if(!releaseIdle)
                players[id].prefetch();
        }
        catch(Exception e)
        {}
    }

    /**
     * Stops all players.
     */
    public static void stopAll()
    {
        int i = 0;

        if(players != null)
        {
            try
            {
                for(i = 0; i < players.length; i++)
                {
                    stopPlayer(i);
                }
            }
            catch(Exception e)
            {}
        }
    }

    /**
     * Stops the player thread and closes all players.
     */
    public static void shutdown()
    {
        // Clearing the queue first stops the thread from starting a track while players are being
        // closed.
        pendingPlay = -1;
        pendingTrack = -1;

        if(queueEnabled)
        {
            running = false;

            try
            {
                // The wait gives the thread, which sleeps about 20 ms per pass, time to see the
                // cleared flag before the array is dropped.
                Thread.sleep(33);
            }
            catch(java.lang.Exception e)
            {}

            playerThread = null;
        }

        if(players != null)
        {
            try
            {
                for(int i = 0; i < players.length; i++)
                {
                    closePlayer(i);
                }
            }
            catch(Exception e)
            {}
        }

        // A later play call sees the null array and reloads everything and restarts the thread.
        players = null;
    }

    /**
     * Plays the given track, queued for the player thread when queueing is enabled.
     */
    public static final synchronized void play(int id)
    {
        // The first request loads every track and starts the thread, so it can take noticeable
        // time.
        if(players == null)
            startThread();

        if(queueEnabled)
        {
            pendingPlay = id;
        }
        else
            playNow(id);
    }

    /**
     * Starts the given track immediately.
     */
    private static void playNow(int id)
    {
        if(players == null)
            startThread();

        startTrack(id, true);
    }

    /**
     * Stops the current track, prepares the given one and optionally starts it.
     */
    private static void startTrack(int id, boolean startNow)
    {
        // Without this check, requesting the running track restarts it from its stopped position.
        if(keepPlayingFlag)
        {
            if(isPlaying() &&
               id == currentTrack)
            {
                return;
            }
        }

        stopCurrent();

        if(releaseIdle)
        {
            // Releasing the old track keeps only one track's resources held at a time.
            if(id != currentTrack)
                deallocateTrack(currentTrack);
        }

        prepare(id);

        try
        {
            if(startNow)
                players[id].start();

            // The current track is recorded even when the track is not started, so later switches
            // stop and release the right one.
            currentTrack = id;
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Returns whether the current track is playing.
     */
    private static boolean isPlaying()
    {
        try
        {
            // A negative current track or an empty slot counts as not playing.
            if(currentTrack >= 0 &&
               players[currentTrack] != null &&
               players[currentTrack].getState() == Player.STARTED)
            {
                return true;
            }
        }
        catch(Exception e)
        {}

        return false;
    }

    /**
     * Stops the current track.
     */
    private static void stopCurrent()
    {
        if(currentTrack >= 0)
            stopPlayer(currentTrack);
    }

    /**
     * Stops and closes the given player and clears its slot.
     */
    private static void closePlayer(int id)
    {
        try
        {
            if(players[id].getState() == Player.STARTED)
            {
                players[id].stop();
            }

            players[id].close();
        }
        catch(Exception e)
        {}

        players[id] = null;
    }

    /**
     * Stops the given player if it is playing.
     */
    private static void stopPlayer(int id)
    {
        // Negative ids are ignored, but ids past the array end reach the array and throw.
        if(id < 0 ||
           players[id] == null)
        {
            return;
        }

        try
        {
            if(players[id].getState() == Player.STARTED)
            {
                players[id].stop();
            }
        }
        catch(java.lang.Exception e)
        {}
    }

    /**
     * Loads the given track if needed and brings it to the prefetched state.
     */
    private static void prepare(int id)
    {
        try
        {
            if(players[id] == null)
                loadTrack(id);

            if(players[id] == null)
                return;

            // A closed player cannot be reused; since its slot is not null, the reload returns
            // early and the closed player stays.
            if(players[id].getState() == Player.CLOSED)
                loadTrack(id);

            if(players[id].getState() == Player.UNREALIZED)
                players[id].realize();

            if(players[id].getState() == Player.REALIZED)
                players[id].prefetch();
        }
        catch(Exception e)
        {}
    }

    /**
     * Deallocates the given player if it is prefetched.
     */
    private static void deallocateTrack(int id)
    {
        try
        {
            // Only prefetched players are released; a started one must be stopped first.
            if(players[id] != null &&
               players[id].getState() == Player.PREFETCHED)
            {
                players[id].deallocate();
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Vibrates for 110 milliseconds.
     */
    public static void vibrate()
    {
        vibrateFor(110);
    }

    /**
     * Vibrates for the given time unless a previous vibration is still running.
     */
    private static void vibrateFor(int time)
    {
        long timeNow = System.currentTimeMillis();

        // Requests during a running vibration are dropped rather than queued or extended.
        if(timeNow < vibrateUntil)
            return;

        try
        {
            Display.getDisplay(MainMidlet.instance).vibrate(time);
        }
        catch(Exception e)
        {}

        // The 7 ms margin blocks a new vibration until just after this one ends, e.g. 110 ms gives
        // a 117 ms block.
        vibrateUntil = timeNow + time + 7;
    }
}
