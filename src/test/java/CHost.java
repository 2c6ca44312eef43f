import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the real CMidlet in MicroEmulator's headless host (one per test JVM), and keys
 * sent through the host's display as its phone buttons send them.
 */
public class CHost
{
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static CMidlet midlet;
    public static CCanvas canvas;

    public static synchronized CCanvas start() throws Exception
    {
        if(canvas == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "CMidlet"});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof CMidlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof CCanvas, 10000);
            midlet = (CMidlet)MIDletBridge.getCurrentMIDlet();
            canvas = (CCanvas)Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    public static void press(int key)
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    public static void release(int key)
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    /**
     * Presses and releases each key, a few frames apart.
     */
    public static void keys(int... keys) throws Exception
    {
        for(int key : keys)
        {
            press(key);
            release(key);
            Thread.sleep(3 * CCanvas.FRAME_TIME);
        }
    }

    public static void waitFor(Callable<Boolean> condition, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(!condition.call())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /**
     * The colour at (x, y) of what the canvas puts on the screen.
     */
    public static int pixel(int x, int y)
    {
        Image screen = Image.createImage(CCanvas.WIDTH, CCanvas.HEIGHT);
        canvas.paint(screen.getGraphics());
        int rgb[] = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
