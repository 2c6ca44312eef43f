import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1 and 9: the MIDlet starts with the main menu drawn every frame, and its exit item ends it
 * and its frame loop.
 */
public class CMidletTest
{
    @Test
    public void startsWithTheMainMenuAndExits() throws Exception
    {
        CCanvas canvas = CHost.start();
        CHost.waitFor(() -> CHost.pixel(canvas, 2, 2) == 0x102040, 5000);
        assertEquals(CMenu.MT_MAIN, canvas.menu.type);
        // the chosen row is marked; moving down moves the mark
        int rowY = (CCanvas.HEIGHT - 4 * 20) / 2 + 10;
        CHost.waitFor(() -> CHost.pixel(canvas, 14, rowY) == 0xff8822, 2000);
        CHost.keys(CHost.DOWN, CHost.DOWN, CHost.DOWN);
        CHost.waitFor(() -> CHost.pixel(canvas, 14, rowY + 60) == 0xff8822 && CHost.pixel(canvas, 14, rowY) != 0xff8822, 2000);
        Thread timer = (Thread)CHost.get(CHost.midlet, "timer");
        assertTrue(timer.isAlive());
        // only pressed: the exit ends the MIDlet, and the host drops its display with it
        MIDletBridge.getMIDletAccess(CHost.midlet).getDisplayAccess().keyPressed(CHost.FIRE);
        CHost.waitFor(() -> MIDletBridge.getCurrentMIDlet() != CHost.midlet, 5000);
        timer.join(5000);
        assertFalse(timer.isAlive());
    }
}
