/*
 * Plays one of ten sounds at a time on a background thread that polls request flags about every
 * 100 ms. Callers set requestedIndex and then playPending or stopPending; the loop started by the
 * constructor clears each flag and calls playRequested or stopCurrent. Both methods share the
 * players array and currentIndex. Sound 1 loops forever and starts only while loopAllowed is true,
 * which starting it clears. Indexes 8 and 9 play as WAV, the rest as MIDI, and closeAll releases
 * every open player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class SoundPlayer implements Runnable{
    /**
     * Slot i holds the player for sound stream i, or null when none is open for it.
     */
    private static Player[]players = new Player[10];

    /**
     * -1 means no sound is current.
     */
    static int currentIndex = -1;

    // Worker loop keeps running while this is non-negative
    static int threadState = 0;
    static volatile boolean playPending=false;
    static volatile boolean stopPending=false;
    static boolean loopAllowed=true;
    static int requestedIndex=-1;

    public static final void stopCurrent(){
        if(currentIndex>=0 && players[currentIndex]!=null)
        try{
        try{
            if (players[currentIndex]!=null && currentIndex!=-1){
                players[currentIndex].stop();
                players[currentIndex].close();
                players[currentIndex]=null;

            }
        }catch(MediaException me){
            RandomSource.log(1, "REAL STOP"+me);
        }
        // Reset even when stop threw a MediaException, so the next play treats nothing as current.
        currentIndex=-1;
        }catch(Exception e){  }
    }



    public static final void playRequested(){
        // A request is dropped when sound is off, or when it asks for looping sound 1 after that
        // sound has already been started once.
        if ( (!RandomSource.soundOn) || (requestedIndex==1 && !loopAllowed) ){
            RandomSource.sleepRequested=false;
            return;
        }
        if ( requestedIndex < 10 ){

            if (currentIndex>=0 && currentIndex < 10 ){
                try{
                // Asking again for the sound that is still playing leaves it running, with no
                // restart.
                if (players[currentIndex]!=null  &&  players[currentIndex].getState()==Player.STARTED){
                    if (currentIndex == requestedIndex)
                        return;
                }
                }catch(Exception e){
                    RandomSource.log(1000, "Last sound");
                }
                // Any other current sound is stopped, closed and freed before the new player is
                // created.
                try{
                    if (players[currentIndex]!=null){
                        players[currentIndex].stop();
                        players[currentIndex].close();
                        players[currentIndex]=null;
                    }

                }catch(Exception oe){
                }
                currentIndex=-1;
            }



            try{

                // The stream is rewound so each play starts from the beginning of the sound.
                RandomSource.soundStreams[ requestedIndex].reset();
                // For example, index 8 gives "audio/x-wav" and index 3 gives "audio/midi".
                players[ requestedIndex]=Manager.createPlayer(RandomSource.soundStreams[requestedIndex],(requestedIndex>=8)?"audio/x-wav" : "audio/midi");
                players[requestedIndex].realize();
                if (requestedIndex == 1){
                    players[requestedIndex].setLoopCount(-1);
                    loopAllowed=false;
                }
                players[requestedIndex].prefetch();
                players[requestedIndex].start();
                //wait until playback has started; a short sound may already have ended, leaving
                //the player closed or back in PREFETCHED past media time 0
                while (players[requestedIndex].getState() == Player.PREFETCHED && players[requestedIndex].getMediaTime() == 0)
                    Thread.yield();

            }catch(Exception ne){
            }

            // This is set even when creating or starting the player threw.
            currentIndex = requestedIndex ;
        }

    }


    public final void run(){
        threadState=0;
        while( threadState >= 0 ){
            if (stopPending){
                stopPending=false;
                stopCurrent();

            }
            // Stop is handled before play in the same pass, so a stop and a play set together end
            // with the new sound playing.
            // Each flag is cleared before its work, so a request made meanwhile is kept.
            if (playPending){
                playPending=false;
                playRequested();
            }
            long startTime = System.currentTimeMillis();
             // Yields in a busy wait of about 100 ms between polls of the flags.
             while( ( System.currentTimeMillis() - startTime ) < 100 ) {
                Thread.yield();
            }
         }
    }

     public static final void closeAll(){
        for (byte c=0; c < 10; c++){
             if (players[c]!=null){
                players[c].close();
                players[c]=null;
             }
        }
     }


     SoundPlayer(){
        Thread sndPlayThread = new Thread( this );
        sndPlayThread.start( );
     }

}
