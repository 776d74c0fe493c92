import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the promotion panel of an outside ad SDK, which this repository does not hold. It
 * reaches no server: it reports the panel as available, draws a plain panel with the message it
 * was given, ignores the direction keys and confirm, and leaves on back (action 26).
 */
final class AdPanel
{
    static String message = "";

    static void start(MIDlet midlet, Canvas canvas, int width, int height)
    {
    }

    static boolean isAvailable()
    {
        return true;
    }

    static int getVariant()
    {
        return 0;
    }

    static void showMessage(String text, int type)
    {
        message = text;
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor)
    {
        if (image != null)
        {
            g.drawImage(image, x, y, anchor);
        }
    }

    static void draw(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x303030);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.setFont(Font.getDefaultFont());
        g.drawString(message, 120, 150, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Back", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Returns true, leaving the panel, for back (26) only.
     */
    static boolean handleAction(int action)
    {
        return action == 26;
    }
}
