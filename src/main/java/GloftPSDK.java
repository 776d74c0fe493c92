/*
 * Starts one GameLoader on its own thread when the MIDlet first starts, and on destroy clears any
 * pending download request before notifying the platform.
 */
import javax.microedition.midlet.MIDlet;

public class GloftPSDK extends MIDlet {

    public static GloftPSDK instance;
    public static GameLoader loader = null;

    public GloftPSDK() {
        instance = this;
    }

    public final void startApp() {
        // The static guard stops a later startApp call from starting a second loader.
        if (loader == null) {
            loader = new GameLoader();
            new Thread(loader).start();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (GameLoader.downloadRequested) {
            GameLoader.downloadRequested = false;
            System.out.println("download game");
        }
        System.out.println("notify destoroyed");
        instance.notifyDestroyed();
    }


}
