import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one CCanvas (with CMenu and CGame) full screen, redrawn by CTimer.
 */
public class CMidlet extends MIDlet
{
    private CCanvas canvas = null;

    public void startApp()
    {
        if(canvas == null)
        {
            canvas = new CCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new CTimer(canvas).start();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }
}
