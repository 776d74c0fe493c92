import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BaseMidlet extends MIDlet
{
  RandomSource canvas;
  static BaseMidlet instance;
  private boolean initialized = false;

  /**
   * Runs once per instance, so resuming through startApp does not recreate the canvas or the sound
   * player.
   */
  public void init()
  {
    if (this.initialized)
      return;
    this.initialized = true;
    this.canvas = new RandomSource();
    new SoundPlayer();
    instance = this;
  }

  public void startApp() throws MIDletStateChangeException
  {
    init();
    // On resume the canvas is still current; setting it again makes the runtime queue a hide after
    // the show, which would leave the game hidden. Showing it is all a resume needs.
    if (Display.getDisplay(this).getCurrent() == this.canvas)
      this.canvas.showNotify();
    else
      Display.getDisplay(this).setCurrent(this.canvas);
  }

  public void pauseApp()
  {
    if (this.canvas != null)
      RandomSource.paused = true;
    notifyPaused();
  }

  /**
   * Clears the canvas only if it is set, so repeated calls do nothing more.
   */
  public void destroyApp(boolean uncond)
  {
    if (this.canvas != null)
    {
      this.canvas = null;

      System.gc();
    }
  }

  public static void shutdown() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
}
