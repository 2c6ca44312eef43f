import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 6, the puck's part: goals, rebounds off the frames, boards and corners, friction, the
 * kicker's reach, a goal in a real match, and two players on one point.
 */
public class CPuckTest
{
    private CPuck send(int x, int y, int vx, int vy, int speed)
    {
        CPuck puck = new CPuck();
        puck.x = x;
        puck.y = y;
        puck.setSpeed(vx, vy, speed, null);
        return puck;
    }

    /**
     * Ticks until a goal or rest, at most 100; true on a goal.
     */
    private boolean run(CPuck puck)
    {
        for(int i = 0; i < 100 && !puck.stopped(); i++)
            if(puck.tact())
                return true;

        return false;
    }

    @Test
    public void aPuckIntoAMouthScoresButNotOffAPostOrTheFrame()
    {
        CPuck top = send(1500, 700, 0, -1, 120);
        assertTrue(run(top));
        assertTrue(top.y < 400 && top.y > 280);
        assertTrue(run(send(1600, 5000, 1, 10, 150)));
        // the post at x 1275..1295 turns it back
        CPuck post = send(1285, 700, 0, -1, 120);
        assertFalse(run(post));
        assertTrue(post.y > 400);
        // from behind the net, off its back and off its side
        CPuck back = send(1500, 100, 0, 1, 60);
        assertFalse(run(back));
        assertTrue(back.y < 280);
        CPuck side = send(1150, 5650, 1, 0, 60);
        assertFalse(run(side));
        assertTrue(side.x < 1275);
        // a puck leaving the net through the mouth is no goal
        assertFalse(run(send(1500, 350, 0, 1, 60)));
    }

    @Test
    public void boardsAndCornersKeepThePuckOnTheRink()
    {
        CPuck board = send(2950, 3000, 1, 0, 120);
        board.tact();
        assertTrue(board.x <= 3000);
        int x = board.x;
        board.tact();
        assertTrue("moving away from the board", board.x < x);
        CPuck corner = send(400, 400, -1, -1, 150);
        for(int i = 0; i < 8; i++)
        {
            corner.tact();
            assertTrue(CVector.dist(corner.x, corner.y, 800, 800) <= 800);
        }
        assertTrue("turned back out of the corner", corner.x + corner.y > 800);
    }

    @Test
    public void frictionStopsItAndItsKickerCannotCatchItBackAtOnce()
    {
        CPuck puck = send(1500, 3000, 1, 0, 30);
        for(int i = 0; i < 29; i++)
            puck.tact();
        assertFalse(puck.stopped());
        puck.tact();
        assertTrue(puck.stopped());
        assertEquals(1500 + 30 * 31 / 2, puck.x);
        CPlayer kicker = new CPlayer(true);
        CPlayer other = new CPlayer(false);
        kicker.y = 3000;
        puck.x = 1500;
        puck.y = 2900;
        puck.setSpeed(0, -1, 40, kicker);
        assertFalse(puck.checkLastUser(kicker));
        assertTrue(puck.checkLastUser(other));
        puck.tact();
        assertFalse(puck.checkLastUser(kicker));
        puck.tact();
        assertTrue(puck.checkLastUser(kicker));
        puck.user = other;
        assertTrue(puck.stopped());
        assertEquals(CPlayer.TYPE_ATTACKER, puck.getUserType());
    }

    @Test
    public void aShotAtAnOpenGoalScoresInAMatchAndIsReplayed() throws Exception
    {
        CCanvas c = CHost.friendly();
        CHost.openGoal(c);
        // period 1: the user's team defends the top goal, so the enemy scored
        assertEquals((byte)1, CHost.get(c.game, "enemyScore"));
        assertEquals((byte)0, CHost.get(c.game, "playerScore"));
        CHost.frames(c, () -> CPlayer.replayMode, 300);
        CHost.frames(c, () -> c.game.state == CGame.GS_TIMKA, 600);
        CHost.frames(c, () -> c.game.state == CGame.GS_PLAY, 600);
        CPuck puck = (CPuck)CHost.get(c.game, "puck");
        assertFalse(CPlayer.replayMode);
        assertEquals(1500, puck.x);
    }

    @Test
    public void twoPlayersOnOnePointDoNotStopTheMatch() throws Exception
    {
        CCanvas c = CHost.friendly();
        CPlayer players[] = (CPlayer[])CHost.get(c.game, "players");
        players[7].gameOff(4);
        players[8].gameOff(4);
        players[7].y = players[8].y = 3000;
        players[7].setSpeed(0, 0);
        players[8].setSpeed(0, 0);
        c.draw();
        assertEquals(CGame.GS_PLAY, c.game.state);
    }
}
