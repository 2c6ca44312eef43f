import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the real CMidlet in MicroEmulator's headless host, one per test JVM. A test either
 * sends keys to it through the host, or makes its own CCanvas for that CMidlet and plays both
 * host and CTimer: keys into keyPressed/keyReleased, frames through draw(), with no wait between.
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

    /**
     * A canvas of the running CMidlet, with its own CMenu and CGame, driven by the test.
     */
    public static CCanvas canvas() throws Exception
    {
        start();
        return new CCanvas(midlet);
    }

    /**
     * Presses and releases each key through the host, a few frames apart.
     */
    public static void keys(int... keys) throws Exception
    {
        for(int key : keys)
        {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
            Thread.sleep(3 * CCanvas.FRAME_TIME);
        }
    }

    /**
     * Presses and releases each key on a driven canvas, a frame after each.
     */
    public static void keys(CCanvas c, int... keys)
    {
        for(int key : keys)
        {
            c.keyPressed(key);
            c.keyReleased(key);
            c.draw();
        }
    }

    /**
     * Draws frames on a driven canvas until the condition holds; fails after max frames.
     */
    public static int frames(CCanvas c, Callable<Boolean> condition, int max) throws Exception
    {
        for(int n = 0; n < max; n++)
        {
            if(condition.call())
                return n;
            c.draw();
        }
        throw new AssertionError("condition not reached in " + max + " frames");
    }

    /**
     * A friendly (team 0 against team 1) picked by keys on a driven canvas, played up to the
     * running match (state 4).
     */
    public static CCanvas friendly() throws Exception
    {
        CCanvas c = canvas();
        keys(c, DOWN, FIRE, FIRE, RIGHT, FIRE);
        frames(c, () -> c.game.state == CGame.GS_PLAY, 1000);
        return c;
    }

    /**
     * The keeper of the top goal leaves for the bench and an enemy skater shoots at it from
     * close range with CPlayer.shotToGate, from a seeded CGame.rand; frames run until the goal
     * scene.
     */
    public static void openGoal(CCanvas c) throws Exception
    {
        CGame.rand = new Random(1);
        CPlayer players[] = (CPlayer[])get(c.game, "players");
        CPuck puck = (CPuck)get(c.game, "puck");
        players[5].gameOff(5);
        CPlayer shooter = players[7];
        shooter.x = 1500;
        shooter.y = 1200;
        puck.user = shooter;
        shooter.shotToGate(players, puck, 0, 0);
        frames(c, () -> c.game.state == CGame.GS_GOAL, 50);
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
    public static int pixel(CCanvas c, int x, int y)
    {
        Image screen = Image.createImage(CCanvas.WIDTH, CCanvas.HEIGHT);
        c.paint(screen.getGraphics());
        int rgb[] = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    public static Object get(Object o, String name) throws Exception
    {
        return get(o, o.getClass(), name);
    }

    public static Object get(Object o, Class<?> type, String name) throws Exception
    {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static void set(Object o, String name, Object value) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
