import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one CCanvas (with CMenu and CGame) full screen, redrawn by CTimer until
 * destroyApp() stops it.
 */
public class CMidlet extends MIDlet
{
    private CCanvas canvas = null;
    private CTimer timer = null;

    public void startApp()
    {
        if(canvas == null)
        {
            canvas = new CCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            timer = new CTimer(canvas);
            timer.start();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        if(timer != null)
            timer.interrupt();
    }
}
