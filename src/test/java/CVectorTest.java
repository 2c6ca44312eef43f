import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The vector rules that a skater's speed and facing rest on, through CPlayer.
 */
public class CVectorTest
{
    private CPlayer skater(byte team)
    {
        CPlayer p = new CPlayer(true);
        p.config(false, team, CPlayer.TYPE_ATTACKER);
        return p;
    }

    @Test
    public void speedIsCappedBySpeedStatAndFrictionBringsASkaterToRest()
    {
        // team 2's speed stat is 9: cap 60 + 18
        CPlayer p = skater((byte)2);
        for(int i = 0; i < 10; i++)
            p.addSpeed(30, 0);
        assertEquals(78, p.VSp.vx);
        assertEquals(0, p.VSp.vy);
        // a diagonal push is capped on its length, not per component
        p.setSpeed(100, 100);
        assertTrue(p.VSp.abs() <= 78 && p.VSp.abs() >= 76);
        assertEquals(p.VSp.vx, p.VSp.vy);
        // the referee (team -1) is capped at 80
        CPlayer ref = new CPlayer(false);
        ref.config(false, (byte)-1, CPlayer.TYPE_REFEREE);
        ref.addSpeed(0, 500);
        assertEquals(80, ref.VSp.abs());
        CPlayer[] none = new CPlayer[0];
        CPuck puck = new CPuck();
        int ticks = 0;
        while(p.VSp.abs() > 0 && ticks < 200)
        {
            p.tact((byte)0, none, puck);
            ticks++;
        }
        // 1 a tick off the floored length: a diagonal 77 stops in well under 78 ticks
        assertTrue("came to rest after " + ticks + " ticks", ticks >= 40 && ticks <= 78);
        assertEquals(0, p.VSp.vx);
        assertEquals(0, p.VSp.vy);
    }

    @Test
    public void facingFollowsTheHeadingButNotForKeepers()
    {
        CPlayer p = skater((byte)0);
        p.setSpeed(30, -29);
        assertEquals(CPlayer.PD_RIGHT, p.dir);
        p.setSpeed(29, -30);
        assertEquals(CPlayer.PD_UP, p.dir);
        p.setSpeed(-40, 10);
        assertEquals(CPlayer.PD_LEFT, p.dir);
        p.setSpeed(5, 40);
        assertEquals(CPlayer.PD_DOWN, p.dir);
        // stopping keeps the last facing
        p.setSpeed(0, 0);
        assertEquals(CPlayer.PD_DOWN, p.dir);
        CPlayer keeper = skater((byte)0);
        keeper.setType(CPlayer.TYPE_GOALKEEPER);
        keeper.setDir(CPlayer.PD_DOWN);
        keeper.setSpeed(-40, 0);
        assertEquals(CPlayer.PD_DOWN, keeper.dir);
    }

    @Test
    public void squareRootIsExactOnSquaresAndRoundsDown()
    {
        assertEquals(0, CVector.sqrt(0));
        assertEquals(1, CVector.sqrt(3));
        assertEquals(220, CVector.sqrt(220 * 220));
        assertEquals(219, CVector.sqrt(220 * 220 - 1));
        assertEquals(46340, CVector.sqrt(2147395600L));
        assertEquals(3037000499L, CVector.sqrt(9223372030926249001L) & 0xffffffffL);
    }
}
