/*
 * Manages up to ten MIDI players built from Game.soundData, plus a background thread that polls
 * shared flags about every 100 ms. Callers set requestedIndex and then playPending, or set
 * stopPending; the run loop then calls playRequested or stopCurrent. Players must exist first,
 * made by preparePlayer or ensurePlayer, because playRequested only realizes and starts an
 * existing slot. playingIndex and lastStarted record what was started.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayback implements Runnable{
	/**
	 * Slots are indexed by sound number 0 to 9; a null slot means no player exists for that index.
	 */
	private static Player[] players = new Player[10];
	public static int playingIndex = -1;	// index of the player last started
	public static int lastStarted = -1;
	public static int threadState = 0;
	/**
	 * Written by other threads and read by the polling thread, so volatile makes each change
	 * visible to it.
	 */
	public static volatile boolean playPending = false;
	public static volatile boolean stopPending = false;
	/**
	 * Cleared after index 1 is started; while it is false, later requests for index 1 are refused
	 * and set Game.soundActive to false.
	 */
	public static boolean loopEnabled = true;
	public static int requestedIndex = -1;		// index of the player to be started
	
	public static final void preparePlayer(int idx)
	{
		try { 
			players[idx] = Manager.createPlayer(Game.soundData[idx],"audio/midi");
			players[idx].realize();
		}
		catch(Exception e) {}
	}
	public static final synchronized void releasePlayer(int idx) {
		try {
			if(players[idx]!=null) {
				players[idx].close();
				players[idx]=null;
			}
		}
		catch(Exception f) {
		}
	}
	/**
	 * Creates a player only when the slot is empty. If createPlayer fails, the slot stays null; if
	 * realize fails, the slot keeps an unrealized player.
	 */
	public static final synchronized void ensurePlayer(int index) {
		try {
			if(players[index]==null) {
				System.out.println("create players with index "+index);
				players[index]=Manager.createPlayer(Game.soundData[index],"audio/midi");
				players[index].realize();
			}
		}
		catch(Exception f) {
		}
	}

	public static final void stopCurrent()
	{	
		// Returns early on -1, so players[-1] is never read.
		if(playingIndex < 0 || players[playingIndex] == null)
			return;
		
		try
		{
			try
			{
				if (!(players[playingIndex] == null || playingIndex == -1))
					players[playingIndex].stop();
			}
			catch (MediaException e) 
			{
				Game.debugMessage(1, "REAL STOP" + e);
			}
			
			// Reset even after a MediaException, so the next play does not treat this player as
			// current.
			playingIndex = -1;
		}
		catch(Exception f) { }
	}
	public final void playRequested()
	{		
		if (Game.soundEnabled == false || (requestedIndex == 1 && loopEnabled == false))
		{
			Game.soundActive = false;
			return;
		}
		
		// Indices of 10 and above are ignored.
		if (requestedIndex < 10)
		{
			//Stop the last sound unless it is the requested one and still playing
			if (playingIndex >= 0 && playingIndex < 10)
			{
				try
				{
					// A request for the player that is already running returns here, so that
					// player keeps playing without a restart.
					if (players[playingIndex] != null && (players[playingIndex].getState() == Player.STARTED) && (playingIndex == requestedIndex))
						return;
				}
				catch(Exception e) 
				{
					System.out.println("Last sound = " + playingIndex);
					Game.debugMessage(1000, "Last sound");
				}
				
				try
				{
					if (players[playingIndex] != null)
						players[playingIndex].stop();
				}
				catch(Exception f) 
				{
					System.out.println("STOP ERROR: " + playingIndex + f);
				}
				
				playingIndex = -1;
			}
			
			//Start the requested sound
			try
			{
				// Index 1 plays once: its loop count is set to 1 and loopEnabled is cleared, so
				// the check at the top refuses later requests for it.
				if (requestedIndex == 1)
				{
					players[requestedIndex].setLoopCount(1);
					loopEnabled = false;
				}
				
				players[requestedIndex].realize();
				players[requestedIndex].prefetch();
				players[requestedIndex].start();
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
			
			// Recorded even when starting threw an exception; isPlaying checks the player's real
			// state.
			playingIndex = requestedIndex;
			lastStarted = requestedIndex;
		}
	}
	/**
	 * Unlike releasePlayer, this is not synchronized, and any exception from close propagates to
	 * the caller.
	 */
	public static final void releaseAll() {
		for(int i=0;i<10;i++) {
			if(players[i]!=null) 
			{
				players[i].close();
				players[i] = null;
			}
		}		
	}
	
	//Thread stuff
	public MidiPlayback()
	{
		(new Thread(this)).start();
	}
	
	public final void run()
	{
		threadState = 0;
		
		while (threadState >= 0)
		{
			if (stopPending == true)
			{
				stopPending = false;
				stopCurrent();
			}
			
			if (playPending == true)
			{
				// The flag is cleared before the call, so a request set while playRequested runs is
				// kept for the next pass.
				playPending = false;
				playRequested();
			}
			
			long startTime = System.currentTimeMillis();
			
			// Busy-waits with yield rather than sleeping; the loop ends only if threadState is set
			// negative.
			while (System.currentTimeMillis() - startTime < 100)
			{
				Thread.yield();
			}
		}
	}

	public static final boolean isPlaying()
	{
		// Only indices 0 to 4 are reported, so a running player at index 5 to 9 gives false.
		if (playingIndex < 0 || playingIndex > 4)
			return false;

		if (players[playingIndex] != null && (players[playingIndex].getState() == Player.STARTED))
			return true;
		return false;
	}
}
