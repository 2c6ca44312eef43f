/*
 * Plays the game's menu by keys on a canvas that each test makes for itself, checking the
 * settings, a friendly, a championship stage, the pause menu and the sound player's states. Frames
 * run only when a test calls draw through CHost, so each check lands on a known frame. The menu
 * keys pick items by position, so a change in item order or menu layout changes every sequence
 * here. playOut shortens matches by zeroing the match clock, and soundState reads the game's sound
 * player by reflection.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/**
 * Jobs 2, 3, 4, 7 and 8 through the menu's keys: settings, a friendly match, a championship
 * stage, the pause menu and the sounds.
 */
public class CMenuTest
{
    /**
     * Stands for the host's volume control, whose level MicroEmulator does not keep.
     */
    private static class Levels implements VolumeControl
    {
        /**
         * Each level passed to setLevel is appended in call order, space after each, so one string
         * comparison checks the whole sequence.
         */
        StringBuffer set = new StringBuffer();

        public int setLevel(int level)
        {
            set.append(level).append(' ');
            return level;
        }

        public int getLevel()
        {
            // Always reports 0, whatever was set; the tests read only the record in set.
            return 0;
        }

        public void setMute(boolean mute)
        {
        }

        public boolean isMuted()
        {
            return false;
        }
    }

    /**
     * Runs every match clock out at once until the match view is left.
     */
    private void playOut(CCanvas c) throws Exception
    {
        // timeLimit is zeroed again on every play frame, since each new period sets a clock; 20000
        // frames bounds the whole match.
        CHost.frames(c, () -> {
            if(c.game.state == CGame.GS_PLAY)
                CHost.set(c.game, "timeLimit", 0);
            // The loading screen is passed over so the check ends on the screen shown after the
            // match.
            return !c.menu.inMatch() && c.menu.type != CMenu.MT_LOADING;
        }, 20000);
    }

    private int soundState(CCanvas c) throws Exception
    {
        // getState gives one of Player's constants, such as REALIZED (loaded, not playing) or
        // STARTED.
        return ((Player)CHost.get(c.game, "sndPlayer")).getState();
    }

    @Test
    public void settingsTurnSoundAndReplayOffAndSetTheVolume() throws Exception
    {
        CCanvas c = CHost.canvas();
        Levels levels = new Levels();
        c.menu.sndVolume = levels;
        // The third main item opens the settings.
        CHost.keys(c, CHost.DOWN, CHost.DOWN, CHost.FIRE);
        assertEquals(CMenu.MT_SETTINGS, c.menu.type);
        CHost.keys(c, CHost.FIRE, CHost.DOWN, CHost.FIRE, CHost.RIGHT, CHost.RIGHT, CHost.LEFT, CHost.DOWN, CHost.FIRE);
        assertFalse(c.menu.Sounds);
        assertFalse(c.menu.Replay);
        // Every volume change reaches the control in order, so the record shows each step of the
        // key sequence above.
        assertEquals("80 100 100 80 ", levels.set.toString());
        CHost.keys(c, CHost.DOWN, CHost.FIRE);
        assertEquals(CMenu.MT_MAIN, c.menu.type);
        // in a friendly the whistle is loaded, given its volume control, but not started
        CHost.keys(c, CHost.DOWN, CHost.FIRE, CHost.FIRE, CHost.RIGHT, CHost.FIRE);
        CHost.frames(c, () -> c.game.state == CGame.GS_MATCH_START && c.game.phase == 4, 1000);
        assertEquals(Player.REALIZED, soundState(c));
        assertNotNull(c.menu.sndVolume);
        // Entering the match replaced the test's control with one from the loaded whistle player.
        assertNotSame(levels, c.menu.sndVolume);
        // without replay a goal goes straight on to the face-off
        CHost.frames(c, () -> c.game.state == CGame.GS_PLAY, 300);
        CHost.openGoal(c);
        // Asserting inside the condition checks that replay stays off on every frame until the
        // face-off, not just the last one.
        CHost.frames(c, () -> {
            assertFalse(CPlayer.replayMode);
            return c.game.state == CGame.GS_TIMKA;
        }, 600);
    }

    @Test
    public void whistleAndGoalSoundsStart() throws Exception
    {
        CCanvas c = CHost.canvas();
        CHost.keys(c, CHost.DOWN, CHost.FIRE, CHost.FIRE, CHost.RIGHT, CHost.FIRE);
        CHost.frames(c, () -> c.game.state == CGame.GS_MATCH_START && c.game.phase == 4, 1000);
        assertEquals(Player.STARTED, soundState(c));
        CHost.frames(c, () -> c.game.state == CGame.GS_PLAY, 300);
        assertEquals(Player.REALIZED, soundState(c));
        CHost.openGoal(c);
        CHost.frames(c, () -> c.game.phase == 1, 100);
        assertEquals(Player.STARTED, soundState(c));
    }

    @Test
    public void aFriendlyBetweenTwoChosenTeamsReturnsToTheFriendlyScreen() throws Exception
    {
        CCanvas c = CHost.canvas();
        CHost.keys(c, CHost.DOWN, CHost.FIRE);
        assertEquals(CMenu.MT_FRIENDLY, c.menu.type);
        // the first stat bar's first cell
        assertEquals(0xe46b64, CHost.pixel(c, 101, 87));
        CHost.keys(c, CHost.RIGHT, CHost.RIGHT, CHost.FIRE, CHost.RIGHT, CHost.FIRE);
        assertEquals(2, c.game.teamPlayer);
        assertEquals(3, c.game.teamEnemy);
        assertTrue(c.menu.inMatch());
        playOut(c);
        assertEquals(CMenu.MT_FRIENDLY, c.menu.type);
        // get returns the field boxed as a Byte, so the expected value must be a byte too to be
        // equal.
        assertEquals((byte)3, CHost.get(c.game, "period"));
    }

    @Test
    public void aChampionshipGameIsPlayedFromItsGroupTable() throws Exception
    {
        CCanvas c = CHost.canvas();
        CHost.keys(c, CHost.FIRE);
        assertEquals(CMenu.MT_CHAMPIONSHIP, c.menu.type);
        CHost.keys(c, CHost.RIGHT, CHost.RIGHT, CHost.RIGHT, CHost.RIGHT, CHost.RIGHT, CHost.FIRE);
        assertEquals(CMenu.MT_TABLE, c.menu.type);
        assertEquals(0, c.game.matchType);
        assertEquals('B', c.game.group);
        int sum = 0;
        // Sets bit Final[i] for each entry: 0xf0 is bits 4 to 7, that is 16+32+64+128, so the
        // group holds teams 4 to 7 once each.
        for(int i = 0; i < 4; i++)
            sum += 1 << c.game.Final[i];
        assertEquals(0xf0, sum);
        // the title row and four team rows
        assertEquals(0x305080, CHost.pixel(c, 2, 56));
        assertEquals(0x305080, CHost.pixel(c, 2, 136));
        CHost.keys(c, CHost.FIRE);
        byte enemy = c.game.teamEnemy;
        // The opponent is another team of the same group, never the user's team 5.
        assertTrue(enemy >= 4 && enemy < 8 && enemy != 5);
        playOut(c);
        assertEquals(CMenu.MT_TABLE, c.menu.type);
        // 0:0 gives a point each
        assertEquals(1, c.game.teamScores[5]);
        assertEquals(1, c.game.teamScores[enemy]);
        assertEquals(1, c.game.myGameNum);
        CHost.keys(c, CHost.SOFT_RIGHT);
        assertEquals(CMenu.MT_MAIN, c.menu.type);
    }

    @Test
    public void pauseKeepsTheClockAndCanLeaveTheMatch() throws Exception
    {
        CCanvas c = CHost.friendly();
        c.draw();
        int before = (Integer)CHost.get(c.game, "timeLeft");
        CHost.keys(c, CHost.SOFT_LEFT);
        assertEquals(CMenu.MT_PAUSE, c.menu.type);
        // Real time passes while paused; an unchanged timeLeft afterwards shows the clock does not
        // count wall time in the pause.
        Thread.sleep(2100);
        c.draw();
        CHost.keys(c, CHost.FIRE);
        assertTrue(c.menu.inMatch());
        assertEquals(before, CHost.get(c.game, "timeLeft"));
        CHost.keys(c, CHost.SOFT_RIGHT, CHost.DOWN, CHost.FIRE);
        assertEquals(CMenu.MT_MAIN, c.menu.type);
        assertNull(CHost.get(c.game, "scoreLine"));
    }
}
