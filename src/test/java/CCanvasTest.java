/*
 * Drives a friendly match set up by CHost through the canvas's own key handlers and frames. It
 * checks movement speeds, shot charging and release, passing, switching players, pausing, skipping
 * the goal scene, and that the recoloured player frames carry each team's kit shade.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 5, the match keys, and the teams' kit colours.
 */
public class CCanvasTest
{
    private static int rgb(Image image)
    {
        // Reads the top-left pixel of a frame with the alpha byte masked off.
        int pixel[] = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xffffff;
    }

    private static int kit(int team, int part)
    {
        // First palette shade of a team's kit part, packed as 0xRRGGBB for comparison with rgb().
        byte shade[] = CGame.plcolors[team][part][0];
        return (shade[0] & 0xff) << 16 | (shade[1] & 0xff) << 8 | shade[2] & 0xff;
    }

    @Test
    public void keysMoveShootPassAndPause() throws Exception
    {
        CCanvas c = CHost.friendly();
        CPuck puck = (CPuck)CHost.get(c.game, "puck");
        CPlayer active = CGame.plActive;
        active.setSpeed(0, 0);
        c.keyPressed(CHost.LEFT);
        assertEquals(-30, active.VSp.vx);
        assertEquals(0, active.VSp.vy);
        c.keyReleased(CHost.LEFT);
        active.setSpeed(0, 0);
        // Key '9' gives a diagonal move with near-equal components.
        c.keyPressed('9');
        assertEquals(21, active.VSp.vx);
        assertEquals(22, active.VSp.vy);
        // FIRE held charges, released shoots
        puck.user = active;
        c.keyPressed(CHost.FIRE);
        // With FIRE held, each frame adds one to the shot power, so five frames give 5.
        for(int i = 0; i < 5; i++)
            c.draw();
        assertEquals((byte)5, CHost.get(c.game, "shotPower"));
        c.keyReleased(CHost.FIRE);
        assertNull(puck.user);
        // The shooter stays the puck's last user right after the shot.
        assertFalse(puck.checkLastUser(active));
        // '#' charges too; '*' passes to a team-mate
        puck.user = active;
        c.keyPressed('#');
        c.draw();
        assertEquals((byte)1, CHost.get(c.game, "shotPower"));
        c.keyReleased('#');
        assertNull(puck.user);
        puck.user = active;
        c.keyPressed('*');
        assertNull(puck.user);
        // without the puck '*' switches to the team-mate nearest the puck
        c.keyPressed('*');
        assertNotSame(active, CGame.plActive);
        assertEquals(c.game.teamPlayer, CGame.plActive.team);
        c.keyPressed(CHost.SOFT_RIGHT);
        assertEquals(CMenu.MT_PAUSE, c.menu.type);
    }

    @Test
    public void fireSkipsTheGoalSceneAndKitsShowTheTeamsColours() throws Exception
    {
        CCanvas c = CHost.friendly();
        CHost.openGoal(c);
        CHost.keys(c, CHost.FIRE);
        assertEquals(CGame.GS_TIMKA, c.game.state);
        Image user[] = (Image[])CHost.get(null, CPlayer.class, "imagesPrimary");
        Image enemy[] = (Image[])CHost.get(null, CPlayer.class, "imagesSecondary");
        assertEquals(kit(0, 0), rgb(user[0]));
        // Opponent frames are recoloured with team 1's second kit part, so frame 73's corner shows
        // that shade.
        assertEquals(kit(1, 1), rgb(enemy[73]));
        assertNotEquals(kit(0, 0), kit(1, 1));
    }
}
