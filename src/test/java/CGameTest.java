import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/**
 * Championship rules that end a tournament wrongly when broken: a drawn simulated knock-out game
 * between teams on equal points, and a second shootout.
 */
public class CGameTest
{
    /**
     * Quarter-finals of team 0's championship: pairs 0-1, 2-3, 4-5 and 6-7, no points yet.
     */
    private CCanvas quarterFinal() throws Exception
    {
        CCanvas c = CHost.canvas();
        CGame game = c.game;
        game.teamPlayer = 0;
        game.newGame();
        game.matchType = 2;
        game.gameNum = 42;
        game.day = 11;
        for(byte i = 0; i < 8; i++)
            game.Final[i] = i;
        game.setType(CGame.GT_CHAMPIONSHIP);
        return c;
    }

    @Test
    public void aSimulatedKnockOutDrawOnEqualPointsGoesToTheHigherRating() throws Exception
    {
        CCanvas c = quarterFinal();
        // seed 4 draws 12 and 12 for teams 2 and 3, both then on one point
        CGame.rand = new Random(4);
        c.game.start();
        assertEquals(1, c.game.teamEnemy);
        assertEquals(2, c.game.Final[2]);
        assertEquals(3, c.game.Final[3]);
        for(int i = 0; i < 8; i++)
            assertTrue(c.game.Final[i] >= 0);
        // the stage table draws every pair
        c.menu.setType(CMenu.MT_TABLE);
        c.draw();
    }

    /**
     * Plays the match on screen to its end: every clock is run out at once, and in the shootout
     * the user's first shot goes at an open goal. Returns the shootout's attempts.
     */
    private int playToShootoutEnd(CCanvas c) throws Exception
    {
        int attempts = 0;
        boolean shot = false;
        for(int n = 0; n < 50000; n++)
        {
            CGame game = c.game;
            boolean shootout = (Byte)CHost.get(game, "gameMode") == CGame.GT_BULIT;
            if(shootout && game.state == CGame.GS_BULIT && game.phase == 3)
                return attempts;
            if(game.state == CGame.GS_PLAY && c.menu.inMatch())
                if(shootout && !shot)
                {
                    shot = true;
                    ((CPlayer[])CHost.get(game, "players"))[5].gameOff(5);
                    CHost.keys(c, CHost.FIRE);
                    CHost.frames(c, () -> game.state == CGame.GS_GOAL, 60);
                } else
                {
                    CHost.set(game, "timeLimit", 0);
                }
            int state = game.state;
            c.draw();
            if(shootout && game.state == CGame.GS_TIMKA && state != CGame.GS_TIMKA)
                attempts++;
        }
        throw new AssertionError("the match did not end");
    }

    @Test
    public void aSecondShootoutStillRunsTenAttempts() throws Exception
    {
        CCanvas c = quarterFinal();
        CGame.rand = new Random(2);
        c.game.start();
        c.menu.setType(CMenu.MT_LOADING);
        // a 0:0 quarter-final, extra time, then the shootout: 1:0 after the first shot
        assertEquals(10, playToShootoutEnd(c));
        CHost.frames(c, () -> c.menu.type == CMenu.MT_TABLE, 200);
        assertEquals(3, c.game.matchType);
        // the semi-final from the table, again to a shootout
        CHost.keys(c, CHost.FIRE);
        assertEquals(10, playToShootoutEnd(c));
        CHost.frames(c, () -> !c.menu.inMatch(), 200);
        assertEquals(5, c.game.matchType);
        assertEquals(c.game.Final[0], c.game.teamPlayer);
    }
}
