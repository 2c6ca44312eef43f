/*
 * Runs a single puck match frame by frame, plus the championship bracket around it. The canvas
 * calls draw() once per frame, and draw dispatches on state. Each state method steps through its
 * own phase value and uses xanim and yanim as scratch animation counters; setState resets all
 * three. During live play, tickPlay runs AI, movement, collisions and puck capture or scoring, and
 * drawView renders the scrolled rink with players layered around the goals. Between matches,
 * newGame, start and finishGame walk gameSchedule, settle computer-only games with cpuGameResult
 * and move through matchType stages, keeping the current stage's teams in Final. loadImages and
 * loadPlayerImages must run before the first draw, because drawView and the state methods
 * dereference the images they load; release sets those images to null again.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class CGame
{

    /**
     * Match modes stored in gameMode through setType. finishGame, updateTimeout and resolvePeriod
     * branch on them, and updateBulit sets the mode back to GT_CHAMPIONSHIP before finishing.
     */
    public static final byte GT_CHAMPIONSHIP = 0;
    public static final byte GT_FRIENDLY = 1;
    public static final byte GT_BULIT = 2;
    public static final byte GT_EXTRA_TIME = 3;
    /**
     * Values for state, dispatched by draw. Every switch goes through setState, so phase, xanim
     * and yanim restart from zero in the new state.
     */
    public static final byte GS_INTRO = 1;
    public static final byte GS_TIMKA = 2;
    public static final byte GS_MATCH_START = 3;
    public static final byte GS_PLAY = 4;
    public static final byte GS_GOAL = 5;
    public static final byte GS_TIMEOUT = 6;
    public static final byte GS_FOUL = 7;
    public static final byte GS_FACE_OFF = 8;
    public static final byte GS_WIN = 9;
    public static final byte GS_LOSE = 10;
    public static final byte GS_BULIT = 11;
    /**
     * Index of the next entry in gameSchedule across the whole championship, counting
     * computer-only games too. advanceStage compares it with stageStarts, and the day loops
     * compare it with dayEnds.
     */
    public byte gameNum;
    /**
     * Counts only the user's own finished championship matches. finishGame ends the first stage at
     * 3 and the second stage at 6, since the count is cumulative.
     */
    public byte myGameNum;
    /**
     * Letter shown by stageTitle. advanceStage sets it from teamPlayer >> 2, so team 6 gives 'B',
     * and later switches it to 'E' or 'F' for the second stage.
     */
    public char group;
    /**
     * Table points per team index: 3 for a win and 1 each for a draw, added by cpuGameResult and
     * resolvePeriod.
     */
    public byte teamScores[];
    /**
     * Team indices in standing order, read in blocks of four, one block per group. The array
     * reference is final, but sortTable reorders its contents in advanceStage, so it changes
     * during a championship.
     */
    public static final byte teamPlace[] = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
        10, 11, 12, 13, 14, 15
    };
    public byte day;
    /**
     * Current stage from 0 to 5, as returned by advanceStage or set directly in finishGame for the
     * last two matches. It selects the branch in nextOpponent, finishGame, drawGroup, stageTitle
     * and sortStage.
     */
    public byte matchType;
    /**
     * Scratch counters whose meaning depends on state and phase: box size in the opening
     * animations, text position in animateTransition, frame delays, and the score bar's y in
     * drawScoreBar.
     */
    public int xanim;
    public int yanim;
    public byte phase;
    public byte state;
    /**
     * Player steered by the keys and marked by drawArrow. It is reassigned when a user-team player
     * captures the puck, on passes, on kickoffs and on a switch with the '*' key.
     */
    public static CPlayer plActive = null;
    private CPuck puck;
    private CPlayer players[];
    private byte drawOrder[];
    /**
     * Millisecond timestamp. tickPlay moves to GS_FACE_OFF when a type 2 player has held the puck
     * for more than 3000 ms after it.
     */
    public static long foStart = 0L;
    private Image borderImages[];
    private Image flagImages[];
    private Image gateImages[];
    private Image textureImage;
    private Image roundImages[];
    private Image scoreLine;
    private Image textImages[];
    private Image timkaImages[];
    private Image timeTable;
    /**
     * Index of the player who committed the current foul. It is set in tickPlay and set to -1 once
     * he has been sent to the tribune.
     */
    private byte foulPlayer;
    /**
     * pulseLevel swings between 100 and 255 in steps of 10, and counter records the direction (0
     * rising, 1 falling). drawArrow uses both as colour components, so the marker pulses.
     */
    private short pulseLevel;
    private short pulseValue;
    private short counter;
    private byte timkaFrame;
    /**
     * Indices of the player nearest the puck in slots 0 to 4 and 6 to 10, refreshed by
     * updateMinDistances. gmin0 and gmin1 hold the nearest to the goal points used in
     * findNearestToGoals.
     */
    public static int min0;
    public static int min1;
    public static int gmin0;
    public static int gmin1;
    /**
     * True while puck.y is below the centre line at 3000, refreshed each live tick.
     */
    public static boolean washerup;
    /**
     * Filled by nearPlayer for the puck holder: the index and rounded distance of the closest
     * partner and of the closest opponent.
     */
    public static int partnermin = 0;
    public static int enemymin = 0;
    public static int partnerS = 0;
    public static int enemyS = 0;
    /**
     * Incremented by startPeriod. Odd periods set sidesSwapped, and drawTimeBox prints the value
     * as one digit under the clock.
     */
    private byte period;
    private boolean sidesSwapped;
    /**
     * Field size in pixels: convert(3000) wide and convert(6000) tall, since convert divides world
     * units by 10.
     */
    private static final int TABLE_WIDTH = 300;
    private static final int TABLE_SPAN = 600;
    private byte gameMode;
    /**
     * pauseStart and timeLimit together define the clock. checkTimeUp computes timeLeft =
     * timeLimit - whole seconds since pauseStart, and pause() copies timeLeft into timeLimit and
     * restarts pauseStart, so stopped time is not counted.
     */
    private long pauseStart;
    private int timeBoxX;
    private int timeBoxY;
    private int timeLeft;
    private int timeLimit;
    /**
     * Current camera offset in pixels. drawView eases it towards its target, and centerScroll sets
     * it directly.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Charge from 0 to 20, raised once per live tick while keyCharging. keyReleased shoots with
     * twice this value, so shot strength runs from 0 to 40.
     */
    private byte shotPower;
    /**
     * Key code whose release fires the shot, stored by holdKey.
     */
    private int releasedKey;
    /**
     * Left edge of the charge bar. drawChargeBar slides it between 0 (hidden off the left edge)
     * and 8 (visible).
     */
    private int chargeBarX;
    /**
     * Pixel margins around the field inside the border. With the 300×600 field, the framed area is
     * 11+300+11 = 322 wide and 42+600+16 = 658 tall, the sizes drawView clamps against.
     */
    private static final int OFFSET_X = 11;
    private static final int OFFSET_Y = 42;
    private static final int OFFSET_BOTTOM = 16;
    /**
     * Place shown on the win screen: 0, 1 or 2, used both by placeText and in the image name
     * "/img/win<place>.png". finishGame sets -1 to mean that no win screen follows.
     */
    private byte winPlace;
    public boolean gameOver;
    public static final int attackline = 1500;
    public static final int attackbackline = 3500;
    public static final int attackgoalline = 510;
    public static final int forwardvis = 1500;
    public static final int bl = 2133;
    public static final int fh = 6000;
    public static final int gw = 450;
    public static final int gb = 40;
    public static final int gh = 120;
    public static final int gry = 1000;
    public static final int grx = 800;
    public static final int grr = 400;
    public static final int gl = 400;
    public static final int fw = 3000;
    public static final int fr = 800;
    public static final int ff = 1;
    /**
     * Holds 48 values, four for each of the lineCount entries, all clustered around x 1275 to 1725
     * near y 400 and y 5600.
     */
    public final static int line[] = {
        1295, 400, 1705, 400, 1295, 5600, 1705, 5600, 1275, 280, 
        1725, 280, 1275, 280, 1275, 400, 1725, 280, 1725, 400, 
        1275, 400, 1295, 400, 1705, 400, 1725, 400, 1275, 5720, 
        1725, 5720, 1275, 5600, 1275, 5720, 1725, 5600, 1725, 5720, 
        1275, 5600, 1295, 5600, 1705, 5600, 1725, 5600
    };
    public static final byte lineCount = 12;
    /**
     * Holds 24 (x, y) pairs addressed by slot number. placeForKickoff uses slots 1 to 5 and 7 to
     * 11 for a centre kickoff, and slots 12 to 16 and 18 to 22 for the four side face-offs,
     * mirroring y as fh - y for spots in the far half.
     */
    public static final int startCoords[] = {
        1500, 2835, 800, 2600, 2200, 2600, 500, bl, 2500, bl, 
        attackline, attackgoalline, 1500, 3165, 800, 3400, 2200, 3400, 500, 3867, 
        2500, 3867, attackline, 5490, 0, 0, 400, 560, 2600, 560, 
        800, bl, 2200, bl, attackline, attackgoalline, 0, 0, 400, 1560, 
        2600, 1560, 800, 2263, 2200, 2263, attackline, 5490
    };
    /**
     * Capacity of the replay buffer. recordReplay writes the same 200 as a literal.
     */
    public static final short replayTacts = 200;
    /**
     * replayCount is the number of stored replay frames, capped at 200. replayFrame is the
     * playback position used by updateGoal and drawReplayFrame.
     */
    private short replayCount;
    private short replayFrame;
    public boolean gamePlayed;
    private CCanvas gameCanvas;
    private CMenu menu;
    private boolean moveKeyDown;
    private boolean keyCharging;
    /**
     * plCount covers 13 player slots: 0 to 5 and 6 to 11 are the two teams (swapped between
     * periods), and slot 12 is configured with team -1 and role 3.
     */
    public static final byte teamCount = 16;
    public static final byte plCount = 13;
    public static final byte maxStatVal = 10;
    /**
     * Two strings per team index t: a short code at 2*t, used on the score bar and knockout rows,
     * and a longer name at 2*t+1, used in group tables.
     */
    public static final String teamName[] = {
        "SUI", "\u0428\u0432\u0435\u0439\u0446\u0430\u0440\u0438\u044f", "LAT", "\u041b\u0430\u0442\u0432\u0438\u044f", "SWE", "\u0428\u0432\u0435\u0446\u0438\u044f", "ITA", "\u0418\u0442\u0430\u043b\u0438\u044f", "USA", "\u0421\u0428\u0410", 
        "AUT", "\u0410\u0432\u0441\u0442\u0440\u0438\u044f", "BLR", "\u0411\u0435\u043b\u043e\u0440\u0443\u0441\u0441\u0438\u044f", "CZE", "\u0427\u0435\u0448\u0441\u043a\u0430\u044f \u0420\u0435\u0441\u043f.", "GER", "\u0413\u0435\u0440\u043c\u0430\u043d\u0438\u044f", "CAN", "\u041a\u0430\u043d\u0430\u0434\u0430", 
        "SVK", "\u0421\u043b\u043e\u0432\u0430\u043a\u0438\u044f", "NOR", "\u041d\u043e\u0440\u0432\u0435\u0433\u0438\u044f", "UKR", "\u0423\u043a\u0440\u0430\u0438\u043d\u0430", "FIN", "\u0424\u0438\u043d\u043b\u044f\u043d\u0434\u0438\u044f", "RUS", "\u0420\u043e\u0441\u0441\u0438\u044f", 
        "DEN", "\u0414\u0430\u043d\u0438\u044f"
    };
    /**
     * Tie-break strength per team. sortTable and cpuGameResult prefer the higher value when table
     * points are equal.
     */
    public static final int teamRating[] = {
        3500, 3310, 4095, 2915, 3580, 2930, 3230, 3985, 3110, 3890, 
        3685, 2935, 3005, 3830, 3725, 3005
    };
    /**
     * teamStatCount values per team, at 3*t, 3*t+1 and 3*t+2. Team 0 has 6, 9 and 6, so
     * cpuGameResult rolls it a score from 0 to 20.
     */
    public static final byte teamStat[] = {
        6, 9, 6, 5, 9, 6, 10, 9, 9, 2, 
        4, 7, 9, 6, 6, 5, 7, 6, 6, 8, 
        6, 9, 10, 8, 8, 4, 4, 10, 7, 8, 
        6, 9, 7, 6, 7, 6, 7, 2, 5, 8, 
        8, 8, 10, 6, 7, 2, 7, 5
    };
    public static final byte teamStatCount = 3;
    public static final String teamStatName[] = {
        "\u0410\u0442\u0430\u043a\u0430:", "\u0417\u0430\u0449\u0438\u0442\u0430:", "\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c:"
    };
    public byte teamPlayer;
    public byte teamEnemy;
    private byte playerScore;
    private byte enemyScore;
    /**
     * Team list of the current stage, laid out by matchType. Stage 0 uses four group teams, stage
     * 1 six, stage 2 four pairs (2k, 2k+1), stage 3 two pairs, and stages 4 and 5 one pair. In
     * knockout stages the winner of each pair is moved into the even slot.
     */
    public byte Final[];
    public static Random rand = new Random();
    public static int zones[] = {
        1500, 2100, 800, 4000, 2200, 4000, 800, 1500, 2200, 1500, 
        1500, 510, 1500, 3900, 800, 2000, 2200, 2000, 800, 4500, 
        2200, 4500, 1500, 5490
    };
    /**
     * Set by updateAiModes to a third of the puck's distance from the centre line, e.g. (4500 -
     * 3000) / 3 = 500.
     */
    public static int zonesdy = 0;
    /**
     * Number of GT_BULIT attempts started. An even count gives the attempt to the user's team, and
     * from 10 onward an even count with unequal scores ends the match.
     */
    private byte penaltyCount;
    /**
     * Two team codes per gameNum. The first 24 games hold team indices directly. Games from 24
     * onward hold two-digit codes that mapTeam turns into positions in teamPlace, e.g. 21 →
     * teamPlace[1] and 34 → teamPlace[14].
     */
    private static final byte gameSchedule[] = {
        4, 5, 12, 13, 6, 7, 14, 15, 0, 1, 
        8, 9, 2, 3, 10, 11, 7, 5, 13, 15, 
        14, 12, 4, 6, 0, 3, 10, 8, 1, 2, 
        9, 11, 15, 12, 5, 6, 13, 14, 7, 4, 
        3, 1, 11, 8, 2, 0, 9, 10, 21, 24, 
        22, 23, 11, 34, 12, 33, 13, 32, 14, 31, 
        21, 34, 22, 33, 31, 24, 12, 23, 14, 21, 
        23, 32, 11, 24, 12, 13, 31, 34, 32, 33, 
        11, 14, 13, 22, 0, 1, 2, 3, 4, 5, 
        6, 7
    };
    /**
     * dayEnds[d] is the gameNum at which day d ends, so one simulated day runs games up to but not
     * including it. Days 0 to 5 each take four games and end the first stage at 24.
     */
    private static final byte dayEnds[] = {
        4, 8, 12, 16, 20, 24, 28, 30, 34, 38, 
        42, 43, 44, 45
    };
    /**
     * First gameNum of each stage: groups of four from 0, groups of six from 24, then single
     * knockout games at 42, 43, 44 and 45.
     */
    private static final byte stageStarts[] = {
        0, 24, 42, 43, 44, 45
    };
    private Player sndPlayer = null;
    private boolean kickoffPending;
    /**
     * Role passed to config for slots 0 to 5 and 6 to 11 alike, so slots 5 and 11 are the only
     * ones given role 2.
     */
    private static final byte playerRoles[] = {
        0, 0, 0, 1, 1, 2
    };
    public static final byte plcolors[][][][] = {
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{-59, 9, 10}, {-85, 9, 9}, {-111, 7, 7}, {120, 6, 6}}},
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{-90, 60, 67}, {-116, 50, 56}, {122, 44, 49}, {108, 39, 44}}},
        {{{-1, -42, 52}, {-13, -52, 50}, {-21, -59, 48}, {-30, -66, 47}},
         {{32, 83, -92}, {29, 71, -118}, {25, 62, 121}, {22, 54, 106}}},
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{53, 123, -74}, {46, 105, -100}, {40, 92, -118}, {36, 83, 123}}},
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{39, 46, 65}, {35, 41, 59}, {32, 37, 53}, {22, 26, 37}}},
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{-49, 14, 7}, {-75, 11, 5}, {-100, 10, 5}, {-126, 9, 5}}},
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{-46, 54, 68}, {-72, 48, 59}, {-90, 43, 53}, {-106, 39, 48}}},
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{-59, 9, 10}, {-85, 9, 9}, {-111, 7, 7}, {120, 6, 6}}},
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{64, 64, 64}, {51, 51, 51}, {26, 26, 26}, {0, 0, 0}}},
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{-59, 9, 10}, {-85, 9, 9}, {-111, 7, 7}, {120, 6, 6}}},
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{63, 74, -128}, {50, 59, 102}, {42, 49, 85}, {33, 39, 67}}},
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{-59, 9, 10}, {-85, 9, 9}, {-111, 7, 7}, {120, 6, 6}}},
        {{{-1, -42, 52}, {-13, -52, 50}, {-21, -59, 48}, {-30, -66, 47}},
         {{0, 112, -70}, {0, 96, -95}, {1, 87, -113}, {0, 77, -128}}},
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{1, 107, -72}, {0, 92, -98}, {1, 78, -123}, {13, 72, 115}}},
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{-59, 9, 10}, {-85, 9, 9}, {-111, 7, 7}, {120, 6, 6}}},
        {{{-1, -1, -1}, {-24, -24, -24}, {-29, -29, -29}, {-37, -37, -37}},
         {{-59, 9, 10}, {-85, 9, 9}, {-111, 7, 7}, {120, 6, 6}}}
    };

    /**
     * Also builds the 13 player objects (the first six with constructor flag true) and the puck,
     * and cuts the 16 team flags from a 4×4 sprite sheet. If that load throws, flagImages keeps
     * its array of nulls and the error is only logged.
     */
    public CGame(CCanvas gameCanvas, CMenu menu)
    {
        this.gameCanvas = null;
        this.menu = null;
        this.gameMode = 0;
        this.penaltyCount = 0;
        this.teamPlayer = 0;
        this.teamEnemy = 0;
        this.playerScore = 0;
        this.enemyScore = 0;
        this.Final = new byte[12];
        this.gameNum = 0;
        this.myGameNum = 0;
        this.group = 'A';
        this.teamScores = new byte[teamCount];
        this.day = 0;
        this.matchType = 0;
        this.xanim = 0;
        this.yanim = 0;
        this.phase = 0;
        this.state = 0;
        this.puck = null;
        this.players = new CPlayer[plCount];
        this.drawOrder = new byte[plCount];
        this.borderImages = new Image[8];
        this.flagImages = new Image[teamCount];
        this.gateImages = new Image[2];
        this.textureImage = null;
        this.roundImages = new Image[4];
        this.scoreLine = null;
        this.textImages = new Image[10];
        this.timkaImages = new Image[4];
        this.timeTable = null;
        this.foulPlayer = 0;
        this.pulseLevel = 0;
        this.pulseValue = 0;
        this.counter = 0;
        this.timkaFrame = 0;
        this.kickoffPending = false;
        this.period = 0;
        this.sidesSwapped = false;
        this.timeBoxX = 0;
        this.timeBoxY = 0;
        this.timeLeft = 0;
        this.timeLimit = 0;
        this.pauseStart = 0L;
        this.replayCount = 0;
        this.replayFrame = 0;
        this.gamePlayed = false;
        this.moveKeyDown = false;
        this.shotPower = 0;
        this.releasedKey = 0;
        this.keyCharging = false;
        this.chargeBarX = 0;
        this.winPlace = 1;
        this.gameOver = false;
        this.scrollX = 0;
        this.scrollY = 0;
        this.gameCanvas = gameCanvas;
        this.menu = menu;
        for(int i = 0; i < teamCount; i++)
            teamScores[i] = 0;

        // Slots 0 to 5 get true and slots 6 to 12 false, independent of which team later plays in
        // them.
        for(int j = 0; j < plCount; j++)
            players[j] = new CPlayer(j < 6);

        puck = new CPuck();
        try
        {
            flagImages = CCanvas.loadSprites(Image.createImage("/img/flags/all.png"), 4, 4);
        }
        catch(Exception exception)
        {
            System.err.println((new StringBuffer("CGame(): ")).append(exception.toString()).toString());
        }
    }

    /**
     * Clears the shared AI modes of both sides before play restarts, so updateAiModes starts again
     * from neutral.
     */
    private void resetAiModes()
    {
        CPlayer.aimode0 = 0;
        CPlayer.aimode1 = 0;
        CPlayer.togate = -1;
    }

    /**
     * When a non-type-2 player holds the puck, his side switches to AI_ATTACK and the other to
     * AI_DEFENCE, unless the holder's side is already in AI_ATTACKLINE, which is kept. A type 2
     * holder sets both sides to AI_DEFENCE, and a free puck leaves the modes unchanged.
     */
    private void updateAiModes()
    {
        if(puck.user != null)
            if(puck.user.type != 2)
            {
                if(puck.user.teamTop)
                {
                    if(CPlayer.aimode0 != CPlayer.AI_ATTACKLINE)
                    {
                        CPlayer.aimode0 = CPlayer.AI_ATTACK;
                        CPlayer.aimode1 = CPlayer.AI_DEFENCE;
                    }
                } else
                if(CPlayer.aimode1 != CPlayer.AI_ATTACKLINE)
                {
                    CPlayer.aimode1 = CPlayer.AI_ATTACK;
                    CPlayer.aimode0 = CPlayer.AI_DEFENCE;
                }
            } else
            {
                CPlayer.aimode0 = CPlayer.AI_DEFENCE;
                CPlayer.aimode1 = CPlayer.AI_DEFENCE;
            }
        // capturecnt counts consecutive ticks with a holder and drops to 0 as soon as the puck is
        // free.
        if(puck.user == null)
            puck.capturecnt = 0;
        else
            puck.capturecnt++;
        zonesdy = (puck.y - 3000) / 3;
    }

    /**
     * From 100 it rises 10 per frame to a clamp at 255, then falls back to a clamp at 100. One
     * full cycle therefore takes about 32 frames, and counter flips at each end.
     */
    private void updatePulse()
    {
        if(counter == 0)
        {
            pulseLevel += 10;
            if(pulseLevel >= 255)
            {
                pulseLevel = 255;
                counter = 1;
            }
        } else
        {
            pulseLevel -= 10;
            if(pulseLevel <= 100)
            {
                pulseLevel = 100;
                counter = 0;
            }
        }
        pulseValue = pulseLevel;
    }

    /**
     * In GT_BULIT play, once nobody holds the puck, slot 6 is taken out of the game and the state
     * moves to GS_BULIT, whose phase 0 then waits for the puck to stop.
     */
    private void handleNoUser()
    {
        if(puck.user == null)
        {
            players[6].gameOff(-1);
            setState(GS_BULIT);
        }
    }

    /**
     * Opens the pause menu only during live play, so the command is ignored during animations and
     * replays.
     */
    public void commandAction(boolean flag)
    {
        if(flag && state == GS_PLAY)
            menu.setType(CMenu.MT_PAUSE);
    }

    /**
     * World-to-pixel scale, e.g. the centre x 1500 becomes 150 px.
     */
    public static int convert(int i)
    {
        return i / 10;
    }

    /**
     * Each team rolls a random value in [0, sum of its three teamStat values); Math.abs of the
     * remainder keeps it non-negative. The higher roll earns 3 points. Team i wins an equal roll
     * only by the tie rules below.
     */
    private byte cpuGameResult(int i, int j)
    {
        int k = teamStat[i * 3] + teamStat[i * 3 + 1] + teamStat[i * 3 + 2];
        int l = Math.abs(rand.nextInt() % k);
        int i1 = teamStat[j * 3] + teamStat[j * 3 + 1] + teamStat[j * 3 + 2];
        int j1 = Math.abs(rand.nextInt() % i1);
        if(l > j1)
        {
            teamScores[i] += 3;
            return (byte)i;
        }
        // An equal draw gives both teams one point, and the team with more table points then
        // counts as the winner. With equal points the higher teamRating wins, as in sortTable.
        if(l == j1)
        {
            teamScores[i]++;
            teamScores[j]++;
            byte byte1 = teamScores[i];
            byte byte2 = teamScores[j];
            if(byte1 > byte2)
                return (byte)i;
            if(byte2 > byte1)
                return (byte)j;
            return (byte)(teamRating[j] > teamRating[i] ? j : i);
        } else
        {
            teamScores[j] += 3;
            return (byte)j;
        }
    }

    /**
     * For the stage whose range contains gameNum, it returns the stage index and, when gameNum is
     * exactly that stage's start, first builds Final and group for it. Example: with gameNum 24,
     * stage 0 is skipped because 24 is not below 24, stage 1 is set up because 24 equals
     * stageStarts[1], and 1 is returned because 24 < 42.
     */
    private byte advanceStage()
    {
        for(int i = 0; i < 5; i++)
        {
            if(gameNum == stageStarts[i])
                switch(i)
                {
                case 0: // '\0'
                    // Group index from the user's team: teams 4g to 4g+3 form group g. Final[4]
                    // briefly holds that index before the group's four teams are copied into
                    // Final[0..3].
                    Final[4] = (byte)(teamPlayer >> 2);
                    group = (char)('A' + Final[4]);
                    for(int k = 0; k < 4; k++)
                        Final[k] = teamPlace[(Final[4] << 2) + k];

                    break;

                case 1: // '\001'
                    // Sorts each of the four first-stage groups inside teamPlace. The second-stage
                    // group of six then takes the top three of groups A and D (places 0 to 2 and
                    // 12 to 14) or of groups B and C (places 4 to 6 and 8 to 10).
                    sortTable(4, 4, teamPlace);
                    switch(group)
                    {
                    case 'A':
                    case 'D':
                        Final[0] = teamPlace[0];
                        Final[1] = teamPlace[1];
                        Final[2] = teamPlace[2];
                        Final[3] = teamPlace[12];
                        Final[4] = teamPlace[13];
                        Final[5] = teamPlace[14];
                        group = 'E';
                        break;

                    case 'B':
                    case 'C':
                        Final[0] = teamPlace[4];
                        Final[1] = teamPlace[5];
                        Final[2] = teamPlace[6];
                        Final[3] = teamPlace[8];
                        Final[4] = teamPlace[9];
                        Final[5] = teamPlace[10];
                        group = 'F';
                        break;
                    }
                    break;

                case 2: // '\002'
                    // Recomputes both second-stage groups of six from teamPlace: group E in
                    // entries 0 to 5 and group F in 6 to 11. Each half is sorted by points only,
                    // without the rating tie-break.
                    byte abyte0[] = {
                        teamPlace[0], teamPlace[1], teamPlace[2], teamPlace[12], teamPlace[13], teamPlace[14], teamPlace[4], teamPlace[5], teamPlace[6], teamPlace[8], 
                        teamPlace[9], teamPlace[10]
                    };
                    for(int l = 0; l < 2; l++)
                    {
                        for(int j1 = 0; j1 < 5; j1++)
                            for(int k1 = j1 + 1; k1 < 6; k1++)
                                if(teamScores[abyte0[l * 6 + k1]] > teamScores[abyte0[l * 6 + j1]])
                                {
                                    byte byte0 = abyte0[l * 6 + j1];
                                    abyte0[l * 6 + j1] = abyte0[l * 6 + k1];
                                    abyte0[l * 6 + k1] = byte0;
                                }

                    }

                    // Pairs cross the groups: E1 v F4, E4 v F1, E2 v F3, E3 v F2. Each pair sits
                    // in Final[2k] and Final[2k+1].
                    Final[0] = abyte0[0];
                    Final[1] = abyte0[9];
                    Final[2] = abyte0[3];
                    Final[3] = abyte0[6];
                    Final[4] = abyte0[1];
                    Final[5] = abyte0[8];
                    Final[6] = abyte0[2];
                    Final[7] = abyte0[7];
                    break;

                case 3: // '\003'
                    // Quarter-final winners sit in even slots, so copying Final[2], [4] and [6]
                    // into slots 1 to 3 forms the semi-final pairs (0,1) and (2,3).
                    Final[1] = Final[2];
                    Final[2] = Final[4];
                    Final[3] = Final[6];
                    break;

                case 4: // '\004'
                case 5: // '\005'
                    return (byte)i;
                }
            if(gameNum < stageStarts[i + 1])
                return (byte)i;
        }

        return 0;
    }

    /**
     * Per-frame entry point: runs the state's update and drawing. In GS_PLAY it still ticks and
     * draws for the rest of the frame after setState has switched away, and the new state runs
     * from the next frame on.
     */
    public void draw()
    {
        switch(state)
        {
        case GS_INTRO:
            updateIntro();
            break;

        case GS_GOAL:
            updateGoal();
            break;

        case GS_TIMKA:
            updateTimka();
            break;

        case GS_MATCH_START:
            updateMatchStart();
            break;

        case GS_PLAY:
            // In GT_BULIT mode the attempt ends once the puck is released or lost, not only when
            // the clock runs out.
            if(gameMode == GT_BULIT)
                handleNoUser();
            if(checkTimeUp())
                setState(GS_TIMEOUT);
            tickPlay(true);
            drawView(true, puck.x, puck.y);
            drawTimeBox(timeLeft, CCanvas.WIDTH >> 1, 0, true);
            recordReplay();
            drawFoulTimes();
            break;

        case GS_TIMEOUT:
            updateTimeout();
            break;

        case GS_FOUL:
            updateFoul();
            break;

        case GS_FACE_OFF:
            updateFaceOff();
            break;

        case GS_WIN:
            updateWin();
            break;

        case GS_LOSE:
            updateLose();
            break;

        case GS_BULIT:
            updateBulit();
            break;
        }
    }

    /**
     * Marks plActive. If the player lies on screen (within a 10 px margin), a triangle is drawn 20
     * px above him. Otherwise the triangle sits on the screen edge where the line from the screen
     * centre towards him leaves the screen.
     */
    private void drawArrow(int i, int j)
    {
        int k = CCanvas.WIDTH >> 1;
        int l = CCanvas.HEIGHT >> 1;
        // Offsets of the player from the screen centre, in pixels; i and j are the screen position
        // of the field origin.
        int k1 = i + convert(plActive.x) - k;
        int l1 = j + convert(plActive.y) - l;
        gameCanvas.scrGrap.setColor(255, pulseValue, counter);
        if(Math.abs(k1) <= k + 10 && Math.abs(l1) <= l + 10)
        {
            gameCanvas.drawTriangle(k1 + k, (l1 + l) - 20, 1, 7);
        } else
        {
            int i2 = 0, j2 = 0, k2 = 0, l2 = 0;
            if(k1 == 0)
                if(l1 < 0)
                {
                    k2 = 0;
                    j2 = -l;
                } else
                {
                    k2 = 1;
                    j2 = l;
                }
            else
            if(l1 == 0)
            {
                if(k1 < 0)
                {
                    k2 = 2;
                    l2 = -k;
                } else
                {
                    k2 = 3;
                    l2 = k;
                }
            } else
            {
                // Slope dy/dx in thousandths, used to find where the line from the centre crosses
                // an edge. Direction codes are 0 top, 1 bottom, 2 left and 3 right.
                int i3 = (l1 * 1000) / k1;
                // Example with half sizes 120×160 and offset (200, -300): |dy| > 160 picks the top
                // edge, the slope is -1500 and x = -160000 / -1500 = 106, within 120, so the arrow
                // stays on the top edge 106 px right of centre.
                if(Math.abs(l1) > l)
                {
                    if(l1 < 0)
                    {
                        k2 = 0;
                        j2 = -l;
                    } else
                    {
                        k2 = 1;
                        j2 = l;
                    }
                    l2 = (j2 * 1000) / i3;
                    if(l2 < -k)
                    {
                        l2 = -k;
                        j2 = (i3 * l2) / 1000;
                        k2 = 2;
                    } else
                    if(l2 > k)
                    {
                        l2 = k;
                        j2 = (i3 * l2) / 1000;
                        k2 = 3;
                    }
                } else
                if(k1 < 0)
                {
                    l2 = -k;
                    j2 = (i3 * l2) / 1000;
                    k2 = 2;
                } else
                {
                    l2 = k;
                    j2 = (i3 * l2) / 1000;
                    k2 = 3;
                }
            }
            // Moves the arrow 2 px inward from the edge it touches so it is fully visible.
            int j3 = 2;
            switch(k2)
            {
            case 0: // '\0'
                j2 += j3;
                break;

            case 1: // '\001'
                j2 -= j3;
                break;

            case 2: // '\002'
                l2 += j3;
                break;

            case 3: // '\003'
                l2 -= j3;
                break;
            }
            gameCanvas.drawTriangle(l2 + k, j2 + l, k2, 7);
        }
    }

    /**
     * Draws the rink frame in two passes around the players: flag true draws the top corners, the
     * top edge and twelve side tiles per side, and flag false draws the bottom corners and edge.
     * Anchor 20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT.
     */
    private void drawBorder(int i, int j, boolean flag)
    {
        int k = borderImages[4].getWidth();
        if(flag)
        {
            int l = i;
            int k1 = i + TABLE_WIDTH + 22;
            gameCanvas.scrGrap.drawImage(borderImages[4], l, j, 20);
            gameCanvas.scrGrap.drawImage(borderImages[2], l + k, j, 20);
            gameCanvas.scrGrap.drawImage(borderImages[2], k1 - k, j, 24);
            gameCanvas.scrGrap.drawImage(borderImages[5], k1, j, 24);
            int i2 = l + OFFSET_X + TABLE_WIDTH;
            int k2 = j + borderImages[4].getHeight();
            int i3 = borderImages[0].getHeight();
            for(byte byte0 = 0; byte0 < 12; byte0++)
            {
                gameCanvas.scrGrap.drawImage(borderImages[0], l, k2 + byte0 * i3, 20);
                gameCanvas.scrGrap.drawImage(borderImages[1], i2, k2 + byte0 * i3, 20);
            }

        } else
        {
            int i1 = i;
            int l1 = i + TABLE_WIDTH + 22;
            int j2 = j + OFFSET_Y + TABLE_SPAN + OFFSET_BOTTOM;
            gameCanvas.scrGrap.drawImage(borderImages[6], i1, j2, 36);
            gameCanvas.scrGrap.drawImage(borderImages[3], i1 + k, j2, 36);
            gameCanvas.scrGrap.drawImage(borderImages[3], l1 - k, j2, 40);
            gameCanvas.scrGrap.drawImage(borderImages[7], l1, j2, 40);
        }
    }

    /**
     * GS_BULIT sequence. Phase 0 lets the puck run until it stops, phase 1 raises the score bar,
     * phase 2 waits 20 frames and then either ends the match or starts the next attempt, and phase
     * 3 waits 50 frames before finishGame.
     */
    private void updateBulit()
    {
        switch(phase)
        {
        case 0: // '\0'
            tickPlay(true);
            drawView(false, puck.x, puck.y);
            drawTimeBox(timeLeft, CCanvas.WIDTH >> 1, -timeTable.getHeight(), true);
            if(puck.stopped())
            {
                phase++;
                yanim = CCanvas.HEIGHT;
            }
            break;

        case 1: // '\001'
            tickPlay(false);
            drawView(false, puck.x, puck.y);
            if(drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight()))
                phase++;
            break;

        case 2: // '\002'
            if(xanim > 20)
            {
                boolean flag = true;
                // Ends only after at least ten attempts, when both sides have had the same number
                // (even count), and when the scores differ. Example: after 10 attempts at 3:2 the
                // match is decided, while at 2:2 an eleventh attempt starts.
                if((penaltyCount >= 10) && (penaltyCount % 2 == 0) && (playerScore != enemyScore))
                {
                    flag = false;
                    resolvePeriod();
                    xanim = 0;
                    phase++;
                }
                if(flag)
                {
                    // startShootout reads penaltyCount before this increment, so attempt 0 goes to
                    // the user's team.
                    startShootout();
                    setState(GS_TIMKA);
                    penaltyCount++;
                }
            } else
            {
                xanim++;
                tickPlay(false);
                drawView(false, puck.x, puck.y);
                drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight());
            }
            break;

        case 3: // '\003'
            tickPlay(false);
            drawView(false, puck.x, puck.y);
            drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight());
            if(xanim > 50)
            {
                // The mode goes back to GT_CHAMPIONSHIP so that finishGame takes the championship
                // path.
                setType(GT_CHAMPIONSHIP);
                finishGame();
            }
            xanim++;
            break;

        default:
            break;
        }
    }

    /**
     * Phase 0 slides the clock off the top and blows the whistle, phase 1 raises the score bar,
     * and phase 2 runs the face-off text. After that the puck is set on the face-off spot of its
     * quadrant.
     */
    private void updateFaceOff()
    {
        switch(phase)
        {
        case 0: // '\0'
            tickPlay(false);
            drawView(false, puck.x, puck.y);
            if(drawTimeBox(timeLeft, CCanvas.WIDTH >> 1, -timeTable.getHeight(), true))
            {
                xanim = CCanvas.HEIGHT;
                yanim = CCanvas.HEIGHT;
                sndLoad(1);
                sndPlay();
                phase++;
            }
            break;

        case 1: // '\001'
            tickPlay(false);
            drawView(false, puck.x, puck.y);
            if(drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight()))
                phase++;
            break;

        case 2: // '\002'
            tickPlay(false);
            drawView(false, puck.x, puck.y);
            boolean flag = animateTransition();
            drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight());
            if(flag)
            {
                // Quadrant code for placeForKickoff: 1 or 2 in the near half, 3 or 4 from y 3000
                // on, with the odd code for x ≤ 1500. Example: a puck at (2000, 4500) gives 3 + 1
                // = 4, which is the spot at (2200, 5000).
                placeForKickoff((puck.y >= 3000 ? 3 : 1) + (puck.x <= 1500 ? 0 : 1));
                setState(GS_TIMKA);
            }
            break;
        }
    }

    /**
     * i and j are the scroll offset. The rink is painted from scratch each frame: ice colour,
     * tiled texture, then the lines, goal creases and face-off spots converted from world units.
     */
    private void drawField(int i, int j)
    {
        int iceColor = 10996696;
        int blueColor = 3827613;
        int redColor = 10830933;
        gameCanvas.scrGrap.setColor(iceColor);
        gameCanvas.scrGrap.fillRect(0, 0, CCanvas.WIDTH, CCanvas.HEIGHT);
        i += OFFSET_X;
        j += OFFSET_Y;
        int k = 4;
        int l = i + convert(1500);
        int i1 = j + convert(3000);
        // the ice texture is tiled so that it moves together with the scrolled field
        int j1 = (i + 640000) % 64 - 64;
        int k1 = (j + 640000) % 64 - 64;
        for(int l1 = 0; l1 < 5; l1++)
        {
            for(int i2 = 0; i2 < 4; i2++)
                gameCanvas.scrGrap.drawImage(textureImage, i2 * 64 + j1, l1 * 64 + k1, 20);

        }

        int j2 = convert(3000);
        gameCanvas.scrGrap.setColor(redColor);
        gameCanvas.scrGrap.fillRect(i, j + convert(3000), j2, k);
        gameCanvas.scrGrap.drawImage(roundImages[0], l, i1 + 2, 3);
        gameCanvas.scrGrap.drawImage(roundImages[2], i + j2, i1 + 2, 10);
        int k2 = j + convert(400);
        int l2 = j + convert(5600);
        gameCanvas.scrGrap.setColor(redColor);
        // The crease is an ellipse of radius 26 px squashed to 224/256 of its height: 52 px wide
        // and 45 px high. It is drawn red, then blue 3 px smaller. Finally an ice-coloured
        // rectangle covers the half beyond each goal line, leaving a half-ellipse in front of the
        // goal.
        int i3 = convert(266);
        int j3 = i3 << 1;
        int k3 = (j3 * 224) >> 8;
        int l3 = (i3 * 224) >> 8;
        gameCanvas.scrGrap.fillRoundRect(l - i3, k2 - l3, j3, k3, j3, k3);
        gameCanvas.scrGrap.fillRoundRect(l - i3, l2 - l3, j3, k3, j3, k3);
        gameCanvas.scrGrap.setColor(blueColor);
        int i4 = i3 - 3;
        int j4 = i4 << 1;
        int k4 = (j4 * 224) >> 8;
        int l4 = (i4 * 224) >> 8;
        gameCanvas.scrGrap.fillRoundRect(l - i4, k2 - l4, j4, k4, j4, k4);
        gameCanvas.scrGrap.fillRoundRect(l - i4, l2 - l4, j4, k4, j4, k4);
        gameCanvas.scrGrap.setColor(iceColor);
        int i5 = i4 + 3;
        int j5 = i5 << 1;
        int k5 = ((i5 * 224) >> 8) + 1;
        gameCanvas.scrGrap.fillRect(l - i5, k2 - k5, j5, k5);
        gameCanvas.scrGrap.fillRect(l - i5, l2, j5, k5);
        int l5 = convert(3000);
        gameCanvas.scrGrap.setColor(redColor);
        gameCanvas.scrGrap.fillRect(i, k2, l5, k);
        gameCanvas.scrGrap.fillRect(i, l2, l5, k);
        gameCanvas.scrGrap.setColor(blueColor);
        gameCanvas.scrGrap.fillRect(i, j + convert(2133), l5, k);
        gameCanvas.scrGrap.fillRect(i, j + convert(3867), l5, k);
        int i6 = i + convert(800);
        int j6 = i + convert(2200);
        int k6 = j + convert(1000);
        int l6 = j + convert(5000);
        gameCanvas.scrGrap.drawImage(roundImages[1], i6, k6, 3);
        gameCanvas.scrGrap.drawImage(roundImages[1], j6, k6, 3);
        gameCanvas.scrGrap.drawImage(roundImages[1], i6, l6, 3);
        gameCanvas.scrGrap.drawImage(roundImages[1], j6, l6, 3);
        // Marks 170 world units inside each blue line, in line with the x 800 and 2200 spots.
        int i7 = 170;
        gameCanvas.scrGrap.drawImage(roundImages[3], i6, j + convert(2133 + i7), 3);
        gameCanvas.scrGrap.drawImage(roundImages[3], i6, j + convert(3867 - i7), 3);
        gameCanvas.scrGrap.drawImage(roundImages[3], j6, j + convert(2133 + i7), 3);
        gameCanvas.scrGrap.drawImage(roundImages[3], j6, j + convert(3867 - i7), 3);
    }

    /**
     * Foul sequence: the camera follows the fouling player, whose AI keeps running through
     * explicit tactAI calls because tickPlay(false) skips AI. After the clock and score-bar
     * animations and the foul text, he is moved to the tribune and a face-off in the puck's
     * quadrant follows.
     */
    private void updateFoul()
    {
        switch(phase)
        {
        case 0: // '\0'
            tickPlay(false);
            drawView(false, players[foulPlayer].x, players[foulPlayer].y);
            yanim = CCanvas.HEIGHT;
            players[12].setMove((byte)2);
            players[foulPlayer].foul(20, puck);
            phase++;
            sndLoad(1);
            sndPlay();
            break;

        case 1: // '\001'
            players[foulPlayer].tactAI(foulPlayer, players, puck);
            tickPlay(false);
            drawView(false, players[foulPlayer].x, players[foulPlayer].y);
            if(drawTimeBox(timeLeft, CCanvas.WIDTH >> 1, -timeTable.getHeight(), true))
                if(drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight()))
                {
                    xanim = CCanvas.HEIGHT;
                    phase++;
                }
            break;

        case 2: // '\002'
            players[foulPlayer].tactAI(foulPlayer, players, puck);
            tickPlay(false);
            drawView(false, players[foulPlayer].x, players[foulPlayer].y);
            boolean flag = animateTransition();
            drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight());
            if(flag)
            {
                players[foulPlayer].getTribunePlace(foulPlayer);
                foulPlayer = -1;
                placeForKickoff((puck.y >= 3000 ? 3 : 1) + (puck.x <= 1500 ? 0 : 1));
                setState(GS_TIMKA);
            }
            break;
        }
    }

    /**
     * Each team's entries count from 0 separately. The index passed to drawFoulTime is the entry's
     * row within its own team; slot 12 is not included.
     */
    private void drawFoulTimes()
    {
        int i = 0;
        int j = 0;
        for(int k = 0; k < 12; k++)
            if(players[k].needDrawTime())
                if(players[k].team == teamPlayer)
                {
                    players[k].drawFoulTime(gameCanvas, i);
                    i++;
                } else
                {
                    players[k].drawFoulTime(gameCanvas, j);
                    j++;
                }

    }

    private void drawGameOver()
    {
        gameCanvas.scrGrap.setColor(0);
        gameCanvas.scrGrap.fillRect(0, 0, CCanvas.WIDTH, CCanvas.HEIGHT);
        gameCanvas.drawString("\u0418\u0433\u0440\u0430 \u041e\u043a\u043e\u043d\u0447\u0435\u043d\u0430", CCanvas.WIDTH >> 1, CCanvas.HEIGHT >> 1, 3);
    }

    /**
     * Phase 0 keeps recording and slides the clock away. Phase 1 shows the goal text and then
     * picks a GT_BULIT return, a replay or a direct restart. Phases 2 and 3 wipe into the replay
     * and play it back.
     */
    private void updateGoal()
    {
        switch(phase)
        {
        case 0: // '\0'
            tickPlay(false);
            drawView(false, puck.x, puck.y);
            recordReplay();
            if(drawTimeBox(timeLeft, CCanvas.WIDTH >> 1, -timeTable.getHeight(), true))
            {
                // counter is borrowed here as a slot base: a puck beyond the centre line makes
                // players 0 to 4 perform move 4, otherwise players 6 to 10.
                if(puck.y > 3000)
                    counter = 0;
                else
                    counter = 6;
                for(int j = 0; j < 5; j++)
                    players[j + counter].setMove((byte)4);

                counter = 0;
                // The goal text starts 15 px above the screen, and animateTransition moves it
                // down.
                xanim = -15;
                yanim = CCanvas.HEIGHT;
                phase++;
                sndLoad(2);
                sndPlay();
            }
            break;

        case 1: // '\001'
            tickPlay(false);
            drawView(false, puck.x, puck.y);
            if(counter < 20)
                recordReplay();
            else
                counter++;
            if(animateTransition())
                if(gameMode == GT_BULIT)
                {
                    setState(GS_BULIT);
                    // Enters GS_BULIT at phase 2 directly, with the score bar already in place, so
                    // the next attempt or the final check follows without animations.
                    yanim = CCanvas.HEIGHT - scoreLine.getHeight();
                    phase = 2;
                } else
                if(menu.Replay)
                {
                    // Starts playback at frame 0 with the camera centred on the first recorded
                    // puck position. CPlayer.replayMode stays on until updateTimka clears it.
                    xanim = 0;
                    replayFrame = 0;
                    puck.setReplayValues(0);
                    centerScroll();
                    CPlayer.replayMode = true;
                    phase++;
                } else
                {
                    setState(GS_TIMKA);
                }
            drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight());
            break;

        case 2: // '\002'
            if(animateReplayWipe(true))
                phase++;
            replayFrame++;
            break;

        case 3: // '\003'
            drawReplayFrame(replayFrame);
            drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight());
            replayFrame++;
            if(replayFrame >= replayCount)
            {
                // Only the half on the puck's side is returned: players 0 to 5, or 6 to 11 when
                // puck.y > 3000.
                returnPlayersToGame(false);
                placeForKickoff(0);
                setState(GS_TIMKA);
            }
            break;
        }
    }

    /**
     * Draws the stage screen from copies of one row image: a title row, then rows centred
     * vertically. Example: in a stage with six rows and 30 px rows on a 320 px screen, drawing
     * starts at (320 - 7·30) / 2 = 55.
     */
    public void drawGroup(Image image)
    {
        int i = image.getHeight();
        byte byte0 = 0;
        boolean flag = false;
        switch(matchType)
        {
        case 0: // '\0'
            byte0 = 4;
            flag = true;
            break;

        case 1: // '\001'
            byte0 = 6;
            flag = true;
            break;

        case 2: // '\002'
            byte0 = 4;
            flag = false;
            break;

        case 3: // '\003'
            byte0 = 2;
            flag = false;
            break;

        case 4: // '\004'
        case 5: // '\005'
            byte0 = 1;
            flag = false;
            break;
        }
        int j = (CCanvas.HEIGHT - (byte0 + 1) * i) >> 1;
        gameCanvas.scrGrap.drawImage(image, 0, j, 20);
        gameCanvas.drawString(stageTitle(), CCanvas.WIDTH >> 1, j + (i >> 1), 3);
        // Group stages list flag, long name and points per team. Knockout stages list the pairs
        // from Final[2k] and Final[2k+1] with short codes around a "vs." built in the canvas
        // character buffer.
        if(flag)
        {
            for(byte byte1 = 0; byte1 < byte0; byte1++)
            {
                j += i;
                byte byte2 = Final[byte1];
                gameCanvas.scrGrap.drawImage(image, 0, j, 20);
                gameCanvas.scrGrap.drawImage(flagImages[byte2], 10, j + (i >> 1), 6);
                gameCanvas.drawString(teamName[(byte2 << 1) + 1], 40, j + (i >> 1), 6);
                gameCanvas.drawString((new StringBuffer("")).append(teamScores[byte2]).toString(), CCanvas.WIDTH - 15, j + (i >> 1), 10);
            }

        } else
        {
            gameCanvas.chars[0] = 'v';
            gameCanvas.chars[1] = 's';
            gameCanvas.chars[2] = '.';
            for(byte byte3 = 0; byte3 < byte0; byte3++)
            {
                j += i;
                byte byte4 = Final[byte3 << 1];
                gameCanvas.scrGrap.drawImage(image, 0, j, 20);
                gameCanvas.scrGrap.drawImage(flagImages[byte4], 10, j + (i >> 1), 6);
                gameCanvas.drawString(teamName[byte4 << 1], 40, j + (i >> 1), 6);
                byte byte5 = Final[(byte3 << 1) + 1];
                gameCanvas.scrGrap.drawImage(flagImages[byte5], CCanvas.WIDTH - 10, j + (i >> 1), 10);
                gameCanvas.drawString(teamName[byte5 << 1], CCanvas.WIDTH - 40, j + (i >> 1), 10);
                gameCanvas.drawChars(gameCanvas.chars, 0, 3, CCanvas.WIDTH >> 1, j + (i >> 1), 3);
            }

        }
    }

    /**
     * Opening animation: a clip box grows from the centre by 10 px per frame in each direction,
     * with a white outline, until it covers the screen. Then the score bar rises and
     * GS_MATCH_START begins.
     */
    private void updateIntro()
    {
        switch(phase)
        {
        case 0: // '\0'
            xanim += 10;
            // Width is capped at the screen width, but the phase ends on height, so on a wide
            // screen the box keeps growing vertically at full width and the side lines are no
            // longer drawn.
            if(xanim > CCanvas.WIDTH)
            {
                xanim = CCanvas.WIDTH;
            }
            yanim += 10;
            if(yanim > CCanvas.HEIGHT)
            {
                gameCanvas.scrGrap.setClip(0, 0, CCanvas.WIDTH, CCanvas.HEIGHT);
                xanim = 0;
                yanim = CCanvas.HEIGHT;
                phase++;
            } else
            {
                int k = (CCanvas.WIDTH - xanim) >> 1;
                gameCanvas.scrGrap.setClip(k, (CCanvas.HEIGHT - yanim) >> 1, xanim, yanim);
            }
            updatePulse();
            drawView(true, puck.x, puck.y);
            if(yanim < CCanvas.HEIGHT)
            {
                int i1 = 0, j1 = 0, k1 = 0, l1 = 0;
                i1 = (CCanvas.WIDTH - xanim) >> 1;
                j1 = (CCanvas.WIDTH + xanim) >> 1;
                k1 = (CCanvas.HEIGHT - yanim) >> 1;
                l1 = (CCanvas.HEIGHT + yanim) >> 1;
                j1--;
                l1--;
                gameCanvas.scrGrap.setColor(0xffffff);
                gameCanvas.scrGrap.drawLine(i1, k1, j1, k1);
                gameCanvas.scrGrap.drawLine(i1, l1, j1, l1);
                if(xanim < CCanvas.WIDTH)
                {
                    gameCanvas.scrGrap.drawLine(i1, k1, i1, l1);
                    gameCanvas.scrGrap.drawLine(j1, k1, j1, l1);
                }
            }
            break;

        case 1: // '\001'
            updatePulse();
            drawView(true, puck.x, puck.y);
            if(drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight()))
                setState(GS_MATCH_START);
            break;
        }
    }

    /**
     * Same opening box as the intro, showing the game-over screen. In phase 1, after 50 frames,
     * the main menu is opened; release runs in every frame of that phase.
     */
    private void updateLose()
    {
        switch(phase)
        {
        case 0: // '\0'
            xanim += 10;
            if(xanim > CCanvas.WIDTH)
                xanim = CCanvas.WIDTH;
            yanim += 10;
            if(yanim > CCanvas.HEIGHT)
            {
                gameCanvas.scrGrap.setClip(0, 0, CCanvas.WIDTH, CCanvas.HEIGHT);
                xanim = 0;
                yanim = CCanvas.HEIGHT;
                phase++;
            } else
            {
                gameCanvas.scrGrap.setClip((CCanvas.WIDTH - xanim) >> 1, (CCanvas.HEIGHT - yanim) >> 1, xanim, yanim);
            }
            drawGameOver();
            if(yanim < CCanvas.HEIGHT)
            {
                int i = (CCanvas.WIDTH - xanim) >> 1;
                int j = ((CCanvas.WIDTH + xanim) >> 1) - 1;
                int k = (CCanvas.HEIGHT - yanim) >> 1;
                int l = ((CCanvas.HEIGHT + yanim) >> 1) - 1;
                gameCanvas.scrGrap.setColor(0xffffff);
                gameCanvas.scrGrap.drawLine(i, k, j, k);
                gameCanvas.scrGrap.drawLine(i, l, j, l);
                if(xanim < CCanvas.WIDTH)
                {
                    gameCanvas.scrGrap.drawLine(i, k, i, l);
                    gameCanvas.scrGrap.drawLine(j, k, j, l);
                }
            }
            break;

        case 1: // '\001'
            release(true, true);
            if(xanim > 50)
                menu.setType(CMenu.MT_MAIN);
            else
                xanim++;
            break;
        }
    }

    /**
     * Kickoff lead-in. Phase 0 places the score bar, phase 1 optionally slides in the period text,
     * phase 2 waits 15 frames, phase 3 drops the score bar off screen and whistles, and phase 4
     * waits a random delay and slot 12's animation before live play.
     */
    private void updateMatchStart()
    {
        switch(phase)
        {
        case 0: // '\0'
            updatePulse();
            drawView(true, puck.x, puck.y);
            yanim = CCanvas.HEIGHT - scoreLine.getHeight();
            drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight());
            phase++;
            // GT_BULIT and GT_EXTRA_TIME skip the period text. Other modes show it only when
            // startPeriod has set kickoffPending, starting the text 50 px right of the screen.
            switch(gameMode)
            {
            case GT_BULIT:
            case GT_EXTRA_TIME:
                phase++;
                break;

            default:
                if(kickoffPending)
                    xanim = CCanvas.WIDTH + 50;
                else
                    phase++;
                break;
            }
            break;

        case 1: // '\001'
            updatePulse();
            drawView(true, puck.x, puck.y);
            if(animateTransition())
            {
                kickoffPending = false;
                xanim = 0;
                phase++;
            }
            drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight());
            break;

        case 2: // '\002'
            updatePulse();
            drawView(true, puck.x, puck.y);
            drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight());
            if(xanim >= 15)
            {
                sndLoad(1);
                phase++;
            } else
            {
                xanim++;
            }
            break;

        case 3: // '\003'
            updatePulse();
            drawView(true, puck.x, puck.y);
            if(drawScoreBar(CCanvas.HEIGHT))
            {
                sndPlay();
                // Random delay of 10 to 29 frames before slot 12 finishes.
                xanim = 10 + Math.abs(rand.nextInt() % 20);
                players[12].setMove((byte)1);
                phase++;
            }
            break;

        case 4: // '\004'
            if(xanim == 0)
            {
                if(players[12].animation())
                {
                    // The clock box restarts above the screen and slides in during play. pause()
                    // restarts the clock from timeLeft, so the lead-in time is not counted.
                    timeBoxX = CCanvas.WIDTH >> 1;
                    timeBoxY = -timeTable.getHeight();
                    pause();
                    puck.visible = true;
                    replayCount = 0;
                    resetAiModes();
                    setState(GS_PLAY);
                    players[12].setMove((byte)0);
                }
            } else
            {
                xanim--;
                // The kick sound loaded here stays in sndPlayer, and shoot() plays it during live
                // play.
                if(xanim == 0)
                    sndLoad(0);
            }
            updatePulse();
            drawView(true, puck.x, puck.y);
            break;
        }
    }

    /**
     * Follows the world point (i, j). The camera target centres that point, clamped so the 322×658
     * px framed rink never leaves the screen. When clamping applies, k2 and l2 (the point's screen
     * position) move off centre by the clamped amount.
     */
    private void drawView(boolean flag, int i, int j)
    {
        int k = convert(i) + OFFSET_X;
        int l = convert(j) + OFFSET_Y;
        int i1 = k - (CCanvas.WIDTH >> 1);
        int j1 = l - (CCanvas.HEIGHT >> 1);
        int k1 = -i1;
        int l1 = -j1;
        // Largest scroll amounts. A screen at least as large as the frame gives a negative value
        // here, and the clamps then pin the view to 0.
        int i2 = 322 - CCanvas.WIDTH;
        int j2 = 658 - CCanvas.HEIGHT;
        int k2 = CCanvas.WIDTH >> 1;
        int l2 = CCanvas.HEIGHT >> 1;
        if(i1 < 0)
        {
            k1 = 0;
            k2 += i1;
        } else
        if(i1 > i2)
        {
            k1 = -i2;
            k2 += i1 - i2;
        }
        if(j1 < 0)
        {
            l1 = 0;
            l2 += j1;
        } else
        if(j1 > j2)
        {
            l1 = -j2;
            l2 += j1 - j2;
        }
        // move the view halfway towards its target when it is far away
        if(CVector.dist(scrollX, scrollY, k1, l1) > 10)
        {
            scrollX = (scrollX + k1) >> 1;
            scrollY = (scrollY + l1) >> 1;
            k2 += scrollX - k1;
            l2 += scrollY - l1;
            k1 = scrollX;
            l1 = scrollY;
        } else
        {
            scrollX = k1;
            scrollY = l1;
        }
        int i3 = k1 + OFFSET_X;
        int j3 = l1 + OFFSET_Y;
        int k3 = k1 + OFFSET_X + convert(1500);
        int l3 = l1 + OFFSET_Y + convert(400);
        int i4 = l1 + OFFSET_Y + convert(5600);
        // Layering: players behind the top goal line are drawn first, then the top goal, the
        // players between the goal lines, the bottom goal and finally the players beyond it. This
        // way players overlap the goals correctly.
        drawField(k1, l1);
        puck.draw(k2, l2, gameCanvas.scrGrap);
        drawBorder(k1, l1, true);
        drawPlayers(i3, j3, 0, 400);
        gameCanvas.scrGrap.drawImage(gateImages[0], k3, l3 + 3, 33);
        drawPlayers(i3, j3, 400, 5600);
        gameCanvas.scrGrap.drawImage(gateImages[1], k3, i4 - 3, 17);
        drawPlayers(i3, j3, 5600, 6000);
        drawBorder(k1, l1, false);
        if(flag)
            drawArrow(i3, j3);
        drawChargeBar();
    }

    /**
     * Draws players with y in [k, l). Each is insertion-sorted into drawOrder by ascending y, so
     * players lower on screen are drawn last and overlap those above.
     */
    private void drawPlayers(int i, int j, int k, int l)
    {
        byte byte0 = 0;
        for(byte byte1 = 0; byte1 < plCount; byte1++)
            if(players[byte1].y >= k && players[byte1].y < l)
            {
                // keep the players sorted by y so nearer ones are drawn last
                drawOrder[byte0] = byte1;
                for(byte byte2 = byte0; byte2 > 0 && players[drawOrder[byte2]].y < players[drawOrder[byte2 - 1]].y; byte2--)
                {
                    byte byte3 = drawOrder[byte2];
                    drawOrder[byte2] = drawOrder[byte2 - 1];
                    drawOrder[byte2 - 1] = byte3;
                }

                byte0++;
            }

        for(byte byte4 = 0; byte4 < byte0; byte4++)
            players[drawOrder[byte4]].draw(i, j, gameCanvas.scrGrap, drawOrder[byte4]);

    }

    /**
     * Loads recorded positions for frame i into the puck and every player, then draws. The replay
     * label blinks, shown during odd blocks of five frames.
     */
    private void drawReplayFrame(int i)
    {
        puck.setReplayValues(i);
        for(int j = 0; j < plCount; j++)
            players[j].setReplayValues(i);

        drawView(false, puck.x, puck.y);
        if((replayFrame / 5) % 2 == 1)
            gameCanvas.scrGrap.drawImage(textImages[6], CCanvas.WIDTH, 0, 24);
    }

    /**
     * Eases yanim half the way to target i per call and returns true once it has arrived. The >> 1
     * rounds down, so moving down it would stop 1 px short; the snap at distance 1 ends it.
     * Example: 320 → 295 → 282 → 276 → 273 → 271 → 270.
     */
    private boolean drawScoreBar(int i)
    {
        yanim = (yanim + i) >> 1;
        if(Math.abs(i - yanim) == 1)
            yanim = i;
        gameCanvas.scrGrap.drawImage(scoreLine, 0, yanim, 20);
        gameCanvas.scrGrap.drawImage(flagImages[teamPlayer], 21, yanim + 6, 20);
        gameCanvas.scrGrap.drawImage(flagImages[teamEnemy], CCanvas.WIDTH - 21, yanim + 6, 24);
        gameCanvas.drawString(teamName[teamPlayer << 1], 10, yanim + 28, 20);
        gameCanvas.drawString((new StringBuffer("")).append(playerScore).toString(), 55, yanim + 28, 24);
        gameCanvas.drawString(teamName[teamEnemy << 1], CCanvas.WIDTH - 10, yanim + 28, 24);
        gameCanvas.drawString((new StringBuffer("")).append(enemyScore).toString(), CCanvas.WIDTH - 55, yanim + 28, 20);
        return yanim == i;
    }

    /**
     * Stat bar 60 px wide centred on x i. It is made of 3 px segments, two per stat point, so a
     * stat of 10 fills all 20. Segment b is coloured red 12·(19-b), green 100+7·(b+1), shading
     * from red towards green.
     */
    public void drawStatLine(int i, int j, int k, byte byte0)
    {
        int l = 60;
        int i1 = i - (l >> 1);
        int j1 = l / 20;
        int k1 = 20;
        int l1 = (k1 / 10) * byte0;
        int i2 = 3;
        gameCanvas.scrGrap.setColor(0);
        gameCanvas.scrGrap.fillRoundRect(i1 - i2, j, l + (i2 << 1), k, k, k);
        gameCanvas.scrGrap.setColor(0xffffff);
        gameCanvas.scrGrap.drawRoundRect(i1 - i2, j, l + (i2 << 1), k, k, k);
        j += 2;
        k -= 3;
        for(byte byte1 = 0; byte1 < l1; byte1++)
        {
            gameCanvas.scrGrap.setColor((255 / k1) * (k1 - byte1 - 1), 100 + (155 / k1) * (byte1 + 1), 100);
            gameCanvas.scrGrap.fillRect(i1, j, j1, k);
            i1 += j1;
        }

    }

    /**
     * Slides the bar in from x 0 to 8 while charging and back when not, halving the distance each
     * frame. The orange fill is shotPower pixels high inside a 20 px frame, matching the 20
     * maximum.
     */
    private void drawChargeBar()
    {
        int i = 8;
        int j = 20;
        int k = keyCharging ? i : 0;
        if(chargeBarX != k)
        {
            chargeBarX = (chargeBarX + k) >> 1;
            if(Math.abs(chargeBarX - k) == 1)
                chargeBarX = k;
        }
        gameCanvas.scrGrap.setColor(0xff8822);
        gameCanvas.scrGrap.fillRect(chargeBarX - i, CCanvas.HEIGHT - shotPower, i - 1, shotPower);
        gameCanvas.scrGrap.setColor(0xffffff);
        gameCanvas.scrGrap.drawRect(chargeBarX - i, CCanvas.HEIGHT - j, i - 1, j);
    }

    /**
     * Moves the state's caption by one step and returns true once it has left the screen. Each
     * caption moves 8 px per frame, but only 1 px inside a middle band, so it lingers readable
     * before leaving.
     */
    private boolean animateTransition()
    {
        switch(state)
        {
        case GS_MATCH_START:
            // Period caption image period-1 is placed beside image 4, and the pair moves left from
            // where updateMatchStart started it.
            int i = period > 0 ? period - 1 : 0;
            int j = (xanim >= 70 && xanim <= CCanvas.WIDTH - 70) ? 1 : 8;
            xanim -= j;
            int k = (textImages[i].getWidth() + 10 + textImages[4].getWidth()) >> 1;
            gameCanvas.scrGrap.drawImage(textImages[i], xanim - k, 80, 6);
            gameCanvas.scrGrap.drawImage(textImages[4], xanim + k, 80, 10);
            return xanim < -k;

        case GS_GOAL:
            // The goal caption falls from above the screen and finishes below it. The foul and
            // face-off captions start at the screen height and rise until gone.
            xanim += (xanim >= 65 && xanim <= 95) ? 1 : 8;
            int l = textImages[5].getHeight() >> 1;
            gameCanvas.scrGrap.drawImage(textImages[5], CCanvas.WIDTH >> 1, xanim, 3);
            return xanim > CCanvas.HEIGHT + l;

        case GS_TIMEOUT:
            int i1 = (xanim >= 70 && xanim <= CCanvas.WIDTH - 70) ? 1 : 8;
            xanim -= i1;
            int j1 = (textImages[3].getWidth() + 10 + textImages[4].getWidth() + textImages[9].getWidth()) >> 1;
            gameCanvas.scrGrap.drawImage(textImages[3], xanim - j1, 80, 6);
            gameCanvas.scrGrap.drawImage(textImages[4], xanim + j1, 80, 10);
            gameCanvas.scrGrap.drawImage(textImages[9], xanim + j1, 80, 6);
            return xanim < -j1;

        case GS_FOUL:
            xanim -= (xanim >= 65 && xanim <= 95) ? 1 : 8;
            int k1 = textImages[7].getHeight() >> 1;
            gameCanvas.scrGrap.drawImage(textImages[7], CCanvas.WIDTH >> 1, xanim, 3);
            return xanim < -k1;

        case GS_FACE_OFF:
            xanim -= (xanim >= 65 && xanim <= 95) ? 1 : 8;
            int l1 = textImages[8].getHeight() >> 1;
            gameCanvas.scrGrap.drawImage(textImages[8], CCanvas.WIDTH >> 1, xanim, 3);
            return xanim < -l1;
        }
        return false;
    }

    /**
     * Moves the clock box halfway to (j, k) per call and returns true on arrival. Flag false omits
     * the text, which updateTimeout uses for blinking. The time prints as m:ss, e.g. 135 → "2:15",
     * with the period digit below.
     */
    private boolean drawTimeBox(int i, int j, int k, boolean flag)
    {
        if(timeBoxX != j)
        {
            if(Math.abs(timeBoxX - j) == 1)
                timeBoxX = j;
            timeBoxX = (j + timeBoxX) >> 1;
        }
        if(timeBoxY != k)
        {
            if(Math.abs(timeBoxY - k) == 1)
                timeBoxY = k;
            timeBoxY = (k + timeBoxY) >> 1;
        }
        gameCanvas.scrGrap.drawImage(timeTable, timeBoxX, timeBoxY, 17);
        if(flag)
        {
            // Minutes are one character, which covers the 180 s and 60 s limits set by
            // startPeriod.
            gameCanvas.chars[0] = (char)(48 + i / 60);
            gameCanvas.chars[1] = ':';
            int l = i % 60;
            gameCanvas.chars[2] = (char)(48 + l / 10);
            gameCanvas.chars[3] = (char)(48 + l % 10);
            gameCanvas.drawChars(gameCanvas.chars, 0, 4, timeBoxX, timeBoxY + 5, 17);
            gameCanvas.chars[0] = (char)(48 + period);
            gameCanvas.drawChars(gameCanvas.chars, 0, 1, timeBoxX, timeBoxY + 7 + gameCanvas.hFont, 17);
        }
        return timeBoxX == j && timeBoxY == k;
    }

    /**
     * End-of-time sequence. Phase 0 whistles, and phase 1 blinks the clock at the top for 40
     * frames before sliding it away. The mode then picks the next step: back to GS_BULIT, another
     * or final extra period, or the period caption of phase 2. Phase 3 waits 60 frames before
     * finishGame.
     */
    private void updateTimeout()
    {
        switch(phase)
        {
        case 0: // '\0'
            tickPlay(false);
            drawView(false, puck.x, puck.y);
            yanim = CCanvas.HEIGHT;
            sndLoad(1);
            sndPlay();
            phase++;
            break;

        case 1: // '\001'
            tickPlay(false);
            drawView(false, puck.x, puck.y);
            drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight());
            if(xanim < 40)
            {
                // (xanim / 5) % 2 hides the time digits in alternate blocks of five frames.
                drawTimeBox(timeLeft, CCanvas.WIDTH >> 1, 0, (xanim / 5) % 2 == 0);
                xanim++;
            } else
            {
                if(drawTimeBox(timeLeft, CCanvas.WIDTH >> 1, -timeTable.getHeight(), true))
                    switch(gameMode)
                    {
                    case GT_BULIT:
                        setState(GS_BULIT);
                        yanim = CCanvas.HEIGHT - scoreLine.getHeight();
                        phase = 2;
                        break;

                    case GT_EXTRA_TIME:
                        // Extra time has at most two periods. After the second, phase 3 is reached
                        // by skipping phase 2, and resolvePeriod decides the result.
                        if(period >= 2)
                        {
                            xanim = 0;
                            phase += 2;
                            resolvePeriod();
                            break;
                        }
                        startPeriod();
                        setState(GS_TIMKA);
                        break;

                    default:
                        xanim = CCanvas.WIDTH + 50;
                        phase++;
                        break;
                    }
            }
            break;

        case 2: // '\002'
            tickPlay(false);
            drawView(false, puck.x, puck.y);
            drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight());
            if(animateTransition())
                if(period >= 3)
                {
                    xanim = 0;
                    phase++;
                    resolvePeriod();
                } else
                {
                    startPeriod();
                    setState(GS_TIMKA);
                }
            break;

        case 3: // '\003'
            tickPlay(false);
            drawView(false, puck.x, puck.y);
            drawScoreBar(CCanvas.HEIGHT - scoreLine.getHeight());
            if(xanim >= 60)
            {
                finishGame();
            } else
            {
                xanim++;
                break;
            }
            break;

        default:
            return;
        }
    }

    /**
     * Wipe from the left at 8 px per frame. Content is clipped to the left of the white line, so
     * the new view spreads over the old one. The animated image rides on the line, and the result
     * is true once that image has passed the right edge.
     */
    private boolean animateReplayWipe(boolean flag)
    {
        xanim += 8;
        if(xanim < CCanvas.WIDTH)
        {
            gameCanvas.scrGrap.setClip(0, 0, xanim, CCanvas.HEIGHT);
        }
        int k = scoreLine.getHeight();
        if(flag)
        {
            drawReplayFrame(replayFrame);
        } else
        {
            updatePulse();
            drawView(true, puck.x, puck.y);
        }
        gameCanvas.scrGrap.setClip(0, 0, CCanvas.WIDTH, CCanvas.HEIGHT);
        gameCanvas.scrGrap.setColor(0xffffff);
        gameCanvas.scrGrap.drawLine(xanim, 0, xanim, CCanvas.HEIGHT);
        // Four images are shown for four frames each, so timkaFrame cycles through 0 to 15.
        gameCanvas.scrGrap.drawImage(timkaImages[timkaFrame >> 2], xanim, (CCanvas.HEIGHT - k) >> 1, 10);
        drawScoreBar(CCanvas.HEIGHT - k);
        timkaFrame++;
        if(timkaFrame >= 16)
            timkaFrame = 0;
        return xanim > CCanvas.WIDTH + timkaImages[0].getWidth();
    }

    /**
     * Transition into every restart: turns replay mode off, then wipes into the live view and
     * continues with GS_MATCH_START.
     */
    private void updateTimka()
    {
        switch(phase)
        {
        case 0: // '\0'
            yanim = CCanvas.HEIGHT - scoreLine.getHeight();
            CPlayer.replayMode = false;
            phase++;
            break;

        case 1: // '\001'
            if(animateReplayWipe(false))
                setState(GS_MATCH_START);
            break;
        }
    }

    /**
     * Phase 0 drops the game images and loads the win background and place image into the
     * textureImage and scoreLine fields, which drawWinScreen then reads. Phase 1 opens the box
     * animation. Phase 2 waits 150 frames and returns to the main menu.
     */
    private void updateWin()
    {
        switch(phase)
        {
        case 0: // '\0'
            players[0].releaseImages(true);
            release(true, true);
            CCanvas.cleanMem();
            try
            {
                textureImage = Image.createImage("/img/win_background.png");
                scoreLine = Image.createImage((new StringBuffer("/img/win")).append(winPlace).append(".png").toString());
            }
            catch(Exception exception)
            {
                System.err.println((new StringBuffer("CGame.drawWin(): ")).append(exception.toString()).toString());
            }
            phase++;
            break;

        case 1: // '\001'
            xanim += 10;
            if(xanim > CCanvas.WIDTH)
            {
                xanim = CCanvas.WIDTH;
            }
            yanim += 10;
            if(yanim > CCanvas.HEIGHT)
            {
                gameCanvas.scrGrap.setClip(0, 0, CCanvas.WIDTH, CCanvas.HEIGHT);
                xanim = 0;
                yanim = CCanvas.HEIGHT;
                phase++;
            } else
            {
                int k = (CCanvas.WIDTH - xanim) >> 1;
                gameCanvas.scrGrap.setClip(k, (CCanvas.HEIGHT - yanim) >> 1, xanim, yanim);
            }
            drawWinScreen(winPlace);
            if(yanim < CCanvas.HEIGHT)
            {
                int i1 = 0, j1 = 0, k1 = 0, l1 = 0;
                i1 = (CCanvas.WIDTH - xanim) >> 1;
                j1 = (CCanvas.WIDTH + xanim) >> 1;
                k1 = (CCanvas.HEIGHT - yanim) >> 1;
                l1 = (CCanvas.HEIGHT + yanim) >> 1;
                j1--;
                l1--;
                gameCanvas.scrGrap.setColor(0xffffff);
                gameCanvas.scrGrap.drawLine(i1, k1, j1, k1);
                gameCanvas.scrGrap.drawLine(i1, l1, j1, l1);
                if(xanim < CCanvas.WIDTH)
                {
                    gameCanvas.scrGrap.drawLine(i1, k1, i1, l1);
                    gameCanvas.scrGrap.drawLine(j1, k1, j1, l1);
                }
            }
            break;

        case 2: // '\002'
            if(xanim > 150)
            {
                textureImage = null;
                scoreLine = null;
                menu.setType(CMenu.MT_MAIN);
            } else
            {
                xanim++;
            }
            break;
        }
    }

    private void drawWinScreen(int i)
    {
        gameCanvas.scrGrap.drawImage(textureImage, 0, 0, 20);
        gameCanvas.scrGrap.drawImage(scoreLine, 5, CCanvas.HEIGHT - 5, 36);
        gameCanvas.drawString("\u041f\u043e\u0437\u0434\u0440\u0430\u0432\u043b\u044f\u0435\u043c!", CCanvas.WIDTH >> 1, 20, 17);
        String s = (new StringBuffer("\u0412\u044b \u0437\u0430\u043d\u044f\u043b\u0438 ")).append(placeText(i)).append(" \u043c\u0435\u0441\u0442\u043e!").toString();
        gameCanvas.drawString(s, CCanvas.WIDTH >> 1, 35, 17);
    }

    /**
     * Friendly matches return straight to their menu. Championship matches count the game, settle
     * the stage outcome by matchType, and then show the win screen, the lose screen or the table.
     * Within this flow, stage 0 and 1 eliminations leave state unchanged here and reach GS_LOSE
     * through gameOver below.
     */
    private void finishGame()
    {
        if(gameMode == GT_FRIENDLY)
        {
            release(true, true);
            menu.loadImages();
            menu.setType(CMenu.MT_FRIENDLY);
        } else
        {
            myGameNum++;
            gamePlayed = true;
            gameOver = false;
            winPlace = -1;
            switch(matchType)
            {
            case 0: // '\0'
                if(myGameNum >= 3)
                {
                    // Simulates the rest of the first stage up to day 6 (gameNum 24) and sorts the
                    // group. Fourth place is eliminated, and any other place moves on to stage 1.
                    sortStageTo(6);
                    sortStage();
                    if(teamPlayer == Final[3])
                        gameOver = true;
                    else
                        matchType = advanceStage();
                }
                break;

            case 1: // '\001'
                if(myGameNum >= 6)
                {
                    // Simulates up to day 11 (gameNum 42). Places 4 to 6 of the group of six are
                    // eliminated.
                    sortStageTo(11);
                    sortStage();
                    for(byte byte0 = 3; byte0 < 6; byte0++)
                        if(teamPlayer == Final[byte0])
                        {
                            gameOver = true;
                            break;
                        }

                    if(!gameOver)
                        matchType = advanceStage();
                }
                break;

            case 2: // '\002'
                if(playerScore < enemyScore)
                {
                    setState(GS_LOSE);
                    break;
                }
                // A winner stored in the odd slot of its pair is moved to the even slot, where
                // advanceStage expects the winners. Example: the game ends at gameNum 43, so
                // advanceStage compacts the semi-finalists and returns 3.
                for(byte byte1 = 0; byte1 < 8; byte1++)
                    if(Final[byte1] == teamPlayer)
                    {
                        if(byte1 % 2 == 1)
                        {
                            Final[byte1 - 1] = teamPlayer;
                            Final[byte1] = teamEnemy;
                        }
                        break;
                    }

                matchType = advanceStage();
                break;

            case 3: // '\003'
                if(playerScore > enemyScore)
                {
                    // nextOpponent has already settled the other semi-final with its winner in the
                    // even slot. A win sends the user to stage 5 against that winner, and a loss
                    // to stage 4 against its loser.
                    teamEnemy = (Final[0] != teamPlayer && Final[1] != teamPlayer) ? Final[0] : Final[2];
                    matchType = 5;
                } else
                {
                    teamEnemy = (Final[0] != teamPlayer && Final[1] != teamPlayer) ? Final[1] : Final[3];
                    matchType = 4;
                }
                Final[0] = teamPlayer;
                Final[1] = teamEnemy;
                break;

            case 4: // '\004'
                if(playerScore > enemyScore)
                    winPlace = 2;
                else
                    setState(GS_LOSE);
                break;

            case 5: // '\005'
                if(playerScore > enemyScore)
                    winPlace = 0;
                else
                    winPlace = 1;
                break;
            }
            // Only the bronze and final matches set winPlace. A lost quarter-final or bronze match
            // has already set GS_LOSE, which skips the table.
            if(winPlace != -1)
                setState(GS_WIN);
            else
            if(state != GS_LOSE)
            {
                if(gameOver)
                    setState(GS_LOSE);
                else
                    sortStage();
                menu.setType(CMenu.MT_TABLE);
            }
        }
    }

    /**
     * Looks at game gameNum of the current stage. It returns the user's opponent when the user
     * plays in it; otherwise it plays the game out with cpuGameResult and returns -1. Knockout
     * stages settle every non-user pair in Final at once and store each winner in the even slot.
     */
    private byte nextOpponent()
    {
        byte byte0 = -1;
        int l = 0;
        int i1 = 0;
        switch(matchType)
        {
        case 5: // '\005'
            return Final[1];

        case 4: // '\004'
            return Final[1];

        case 0: // '\0'
            int i = gameNum << 1;
            l = gameSchedule[i];
            i1 = gameSchedule[i + 1];
            if(l == teamPlayer)
                byte0 = (byte)i1;
            else
            if(i1 == teamPlayer)
                byte0 = (byte)l;
            else
                cpuGameResult(l, i1);
            break;

        case 1: // '\001'
            int j = gameNum << 1;
            l = mapTeam(gameSchedule[j], 4);
            i1 = mapTeam(gameSchedule[j + 1], 4);
            if(l == teamPlayer)
                byte0 = (byte)i1;
            else
            if(i1 == teamPlayer)
                byte0 = (byte)l;
            else
                cpuGameResult(l, i1);
            break;

        case 2: // '\002'
            for(byte byte1 = 0; byte1 < 4; byte1++)
            {
                int k = byte1 << 1;
                l = Final[k];
                i1 = Final[k + 1];
                if(l == teamPlayer)
                {
                    byte0 = (byte)i1;
                    continue;
                }
                if(i1 == teamPlayer)
                {
                    byte0 = (byte)l;
                    continue;
                }
                byte j2 = cpuGameResult(l, i1);
                if(Final[k] != j2)
                {
                    Final[k + 1] = Final[k];
                    Final[k] = j2;
                }
            }

            break;

        case 3: // '\003'
            for(byte byte2 = 0; byte2 < 2; byte2++)
            {
                int i2 = byte2 << 1;
                l = Final[i2];
                i1 = Final[i2 + 1];
                if(l == teamPlayer)
                {
                    byte0 = (byte)i1;
                    continue;
                }
                if(i1 == teamPlayer)
                {
                    byte0 = (byte)l;
                    continue;
                }
                byte j2 = cpuGameResult(l, i1);
                if(Final[i2] != j2)
                {
                    Final[i2 + 1] = Final[i2];
                    Final[i2] = j2;
                }
            }

            break;
        }
        return byte0;
    }

    /**
     * Centres the camera on the puck at once, without clamping, so the next drawView eases from
     * there instead of sliding across the rink.
     */
    private void centerScroll()
    {
        scrollX = (CCanvas.WIDTH >> 1) - OFFSET_X - convert(puck.x);
        scrollY = (CCanvas.HEIGHT >> 1) - OFFSET_Y - convert(puck.y);
    }

    /**
     * First slot in [i, j) whose player has no foulDone flag, falling back to j-1 when every one
     * has it.
     */
    private byte firstAvailable(int i, int j)
    {
        for(int k = i; k < j; k++)
            if(!players[k].foulDone)
                return (byte)k;

        return (byte)(j - 1);
    }

    /**
     * Stores the current puck and player state at index replayCount. Up to 200 frames are stored;
     * from then on true is passed and replayCount stays at 200.
     */
    private void recordReplay()
    {
        boolean flag = replayCount >= 200;
        for(int i = 0; i < plCount; i++)
            players[i].getReplayValues(replayCount, flag);

        puck.getReplayValues(replayCount, flag);
        if(replayCount < 200)
            replayCount++;
    }

    private String stageTitle()
    {
        switch(matchType)
        {
        case 0: // '\0'
            return (new StringBuffer("\u0413\u0440\u0443\u043f\u043f\u0430 ")).append(group).toString();

        case 1: // '\001'
            return (new StringBuffer("\u0413\u0440\u0443\u043f\u043f\u0430 ")).append(group).toString();

        case 2: // '\002'
            return "\u0427\u0435\u0442\u0432\u0435\u0440\u0442\u044c\u0444\u0438\u043d\u0430\u043b";

        case 3: // '\003'
            return "\u041f\u043e\u043b\u0443\u0444\u0438\u043d\u0430\u043b";

        case 4: // '\004'
            return "\u0418\u0433\u0440\u0430 \u0437\u0430 \u0411\u0440\u043e\u043d\u0437\u0443";

        case 5: // '\005'
            return "\u0424\u0438\u043d\u0430\u043b";
        }
        return "\u043f\u0443\u0441\u0442\u043e";
    }

    private String placeText(int i)
    {
        switch(i)
        {
        case 0: // '\0'
            return "1\u043e\u0435";

        case 1: // '\001'
            return "2\u043e\u0435";

        case 2: // '\002'
            return "3\u044c\u0435";
        }
        return " ";
    }

    /**
     * Turns a two-digit schedule code into a teamPlace position: (tens - 1) + (ones - 1)·i.
     * Example with i = 4: 21 gives 1 and 34 gives 2 + 12 = 14.
     */
    private byte mapTeam(byte byte0, int i)
    {
        int j = byte0 / 10 - 1 + ((byte0 % 10) - 1) * i;
        return teamPlace[j];
    }

    /**
     * Which half counts for which side flips with sidesSwapped. Without a swap, a goal beyond the
     * centre line (y > 3000) counts for the enemy; in odd periods, one below it does.
     */
    private void scoreGoal()
    {
        boolean flag = sidesSwapped ? puck.y < 3000 : puck.y > 3000;
        if(flag)
            enemyScore++;
        else
            playerScore++;
        setState(GS_GOAL);
        puck.goal();
    }

    /**
     * In live play, raw keys are checked first: digits 1, 3, 7 and 9 push diagonally, '#' starts a
     * charge and '*' passes. Other keys fall through to game actions. The diagonal step (21, 22)
     * has length √925 ≈ 30.4, about the straight step of 30.
     */
    public void keyPressed(int i)
    {
        int j = gameCanvas.getGameAction(i);
        switch(state)
        {
        case GS_PLAY:
            switch(i)
            {
            case '1':
                moveKeyDown = true;
                plActive.addSpeed(-21, -22);
                break;

            case '3':
                moveKeyDown = true;
                plActive.addSpeed(21, -22);
                break;

            case '7':
                moveKeyDown = true;
                plActive.addSpeed(-21, 22);
                break;

            case '9':
                moveKeyDown = true;
                plActive.addSpeed(21, 22);
                break;

            case '#':
                holdKey(i);
                break;

            case '*':
                passBall();
                break;

            default:
                switch(j)
                {
                case Canvas.UP:
                    moveKeyDown = true;
                    plActive.addSpeed(0, -30);
                    break;

                case Canvas.LEFT:
                    moveKeyDown = true;
                    plActive.addSpeed(-30, 0);
                    break;

                case Canvas.RIGHT:
                    moveKeyDown = true;
                    plActive.addSpeed(30, 0);
                    break;

                case Canvas.DOWN:
                    moveKeyDown = true;
                    plActive.addSpeed(0, 30);
                    break;

                case Canvas.FIRE:
                    holdKey(i);
                    break;
                }
                break;
            }
            break;

        case GS_GOAL:
            // FIRE skips the goal animation and replay, except in GT_BULIT mode, whose restart is
            // handled by GS_BULIT.
            if(j == Canvas.FIRE && gameMode != GT_BULIT)
            {
                returnPlayersToGame(false);
                placeForKickoff(0);
                setState(GS_TIMKA);
            }
            break;

        case GS_FACE_OFF:
            if(j == Canvas.FIRE)
            {
                placeForKickoff((puck.y >= 3000 ? 3 : 1) + (puck.x <= 1500 ? 0 : 1));
                setState(GS_TIMKA);
            }
            break;

        case GS_FOUL:
            if(j == Canvas.FIRE)
            {
                placeForKickoff((puck.y >= 3000 ? 3 : 1) + (puck.x <= 1500 ? 0 : 1));
                players[foulPlayer].getTribunePlace(foulPlayer);
                foulPlayer = -1;
                setState(GS_TIMKA);
            }
            break;
        }
    }

    /**
     * A shot fires only on release of the key that holdKey recorded, with power doubled to 0 to
     * 40. Any release ends a movement press.
     */
    public void keyReleased(int i)
    {
        if(state == GS_PLAY && i == releasedKey)
        {
            shoot(shotPower << 1);
            keyCharging = false;
        }
        if(moveKeyDown)
            moveKeyDown = false;
    }

    /**
     * With the puck, it plays the currently loaded sound and shoots; the side index passed flips
     * with sidesSwapped. Without the puck, the release calls takeOff instead.
     */
    private void shoot(int i)
    {
        if(puck.user == plActive)
        {
            sndPlay();
            plActive.shotToGate(players, puck, sidesSwapped ? 1 : 0, i);
        } else
        {
            plActive.takeOff(players, puck);
        }
    }

    /**
     * Loads the field graphics in a fixed order while advancing the loading bar from 25 to 100.
     * All loads share one try, so the first failure leaves every later image null and is only
     * logged.
     */
    public void loadImages()
    {
        try
        {
            gateImages = CCanvas.loadSprites(Image.createImage("/img/gate.png"), 1, 2);
            gameCanvas.drawLoadingBar(25);
            Image aimage[] = CCanvas.loadSprites(Image.createImage("/img/border0.png"), 2, 1);
            gameCanvas.drawLoadingBar(30);
            for(byte byte0 = 0; byte0 < 2; byte0++)
                borderImages[byte0] = aimage[byte0];

            gameCanvas.drawLoadingBar(35);
            Image aimage1[] = CCanvas.loadSprites(Image.createImage("/img/border1.png"), 2, 1);
            gameCanvas.drawLoadingBar(40);
            for(byte byte1 = 0; byte1 < 2; byte1++)
                borderImages[2 + byte1] = aimage1[byte1];

            gameCanvas.drawLoadingBar(45);
            for(byte byte2 = 0; byte2 < 4; byte2++)
                borderImages[4 + byte2] = Image.createImage((new StringBuffer("/img/border")).append(2 + byte2).append(".png").toString());

            gameCanvas.drawLoadingBar(50);
            textureImage = Image.createImage("/img/texture.png");
            gameCanvas.drawLoadingBar(55);
            roundImages[0] = Image.createImage("/img/round0.png");
            gameCanvas.drawLoadingBar(60);
            roundImages[1] = Image.createImage("/img/round1.png");
            gameCanvas.drawLoadingBar(65);
            roundImages[2] = Image.createImage("/img/round2.png");
            gameCanvas.drawLoadingBar(70);
            roundImages[3] = Image.createImage("/img/round3.png");
            gameCanvas.drawLoadingBar(75);
            scoreLine = Image.createImage("/img/scoreline.png");
            gameCanvas.drawLoadingBar(80);
            for(int i = 0; i < 10; i++)
                textImages[i] = Image.createImage((new StringBuffer("/img/text/")).append(i).append(".png").toString());

            gameCanvas.drawLoadingBar(85);
            timkaImages[0] = Image.createImage("/img/timka0.png");
            timkaImages[1] = Image.createImage("/img/timka1.png");
            gameCanvas.drawLoadingBar(90);
            timkaImages[2] = Image.createImage("/img/timka2.png");
            timkaImages[3] = Image.createImage("/img/timka3.png");
            gameCanvas.drawLoadingBar(95);
            timeTable = Image.createImage("/img/time_table0.png");
            gameCanvas.drawLoadingBar(100);
        }
        catch(Exception exception)
        {
            System.err.println((new StringBuffer("CGame.load(): ")).append(exception.toString()).toString());
        }
    }

    /**
     * Both teams' sprites are loaded through slot 0 with a flag for the user's side, then memory
     * is cleaned.
     */
    public void loadPlayerImages()
    {
        players[0].loadImages(true, teamPlayer, gameCanvas);
        gameCanvas.drawLoadingBar(10);
        players[0].loadImages(false, teamEnemy, gameCanvas);
        gameCanvas.drawLoadingBar(20);
        CCanvas.cleanMem();
    }

    /**
     * Finds the player in slots 0 to 4 nearest (1500, 5600) and the one in slots 6 to 10 nearest
     * (1500, 400), using squared distance. Players flagged both foulDone and ownAI are skipped.
     * The start value 0x44aa200 (72,000,000) limits the search to about 8485 units, and with no
     * candidate the previous index stays.
     */
    private void findNearestToGoals()
    {
        int i = 0x44aa200;
        int byte1 = 1500;
        int j = 5600;
        for(int byte2 = 0; byte2 < 5; byte2++)
        {
            boolean flag = players[byte2].foulDone && players[byte2].ownAI;
            if(flag)
                continue;
            int k1 = players[byte2].x - byte1;
            int i2 = players[byte2].y - j;
            int l = k1 * k1 + i2 * i2;
            if(l < i)
            {
                i = l;
                gmin0 = byte2;
            }
        }

        int i1 = 0x44aa200;
        int j1 = 400;
        for(int byte5 = 6; byte5 < 11; byte5++)
        {
            boolean flag1 = players[byte5].foulDone && players[byte5].ownAI;
            if(flag1)
                continue;
            int j2 = players[byte5].x - byte1;
            int k2 = players[byte5].y - j1;
            int l1 = j2 * j2 + k2 * k2;
            if(l1 < i1)
            {
                i1 = l1;
                gmin1 = byte5;
            }
        }

    }

    /**
     * For the given player, finds the nearest other player in slots 0 to 4 and in 6 to 10, and
     * sorts the two results into partner and enemy by his teamTop flag. A group with no candidate
     * yields index -1 and the square root of the start bound. A null player leaves the fields
     * unchanged.
     */
    public void nearPlayer(CPlayer cplayer)
    {
        int i = 0x44aa200;
        int byte1 = -1;
        int byte2 = -1;
        if(cplayer != null)
        {
            for(int byte3 = 0; byte3 < 5; byte3++)
            {
                boolean flag = (players[byte3] == cplayer) || (players[byte3].foulDone && players[byte3].ownAI);
                if(flag)
                    continue;
                int i1 = players[byte3].x - cplayer.x;
                int j1 = players[byte3].y - cplayer.y;
                int k = i1 * i1 + j1 * j1;
                if(k < i)
                {
                    i = k;
                    byte1 = byte3;
                }
            }

            int i2 = 0x44aa200;
            for(int byte5 = 6; byte5 < 11; byte5++)
            {
                boolean flag1 = (players[byte5] == cplayer) || (players[byte5].foulDone && players[byte5].ownAI);
                if(flag1)
                    continue;
                int j2 = players[byte5].x - cplayer.x;
                int k2 = players[byte5].y - cplayer.y;
                int l = j2 * j2 + k2 * k2;
                if(l < i2)
                {
                    i2 = l;
                    byte2 = byte5;
                }
            }

            if(cplayer.teamTop)
            {
                partnermin = byte1;
                enemymin = byte2;
                partnerS = CVector.sqrt(i);
                enemyS = CVector.sqrt(i2);
            } else
            {
                partnermin = byte2;
                enemymin = byte1;
                partnerS = CVector.sqrt(i2);
                enemyS = CVector.sqrt(i);
            }
        }
    }

    /**
     * Resets the championship. With gameNum 0, advanceStage builds the user's group in Final and
     * returns stage 0.
     */
    public void newGame()
    {
        myGameNum = 0;
        gameNum = 0;
        for(byte byte0 = 0; byte0 < teamCount; byte0++)
            teamScores[byte0] = 0;

        day = 0;
        matchType = advanceStage();
    }

    /**
     * Each call advances the period, resets every player and sets the clock to 180 s, or 60 s in
     * extra time. Before the first extra period, all players are returned and slots 3 and 9 are
     * taken off.
     */
    private void startPeriod()
    {
        period++;
        for(byte byte0 = 0; byte0 < plCount; byte0++)
            players[byte0].returnToGame(false);

        if(gameMode == GT_EXTRA_TIME)
        {
            timeLimit = 60;
            if(period == 1)
            {
                returnPlayersToGame(true);
                players[3].gameOff(3);
                players[9].gameOff(9);
            }
        } else
        {
            kickoffPending = true;
            timeLimit = 180;
        }
        timeLeft = timeLimit;
        // Odd periods put the user's team in slots 0 to 5 and even periods in slots 6 to 11.
        // placeForKickoff and scoreGoal follow the same parity.
        sidesSwapped = period % 2 == 1;
        if(sidesSwapped)
        {
            for(byte byte1 = 0; byte1 < 6; byte1++)
            {
                players[byte1].config(true, teamPlayer, playerRoles[byte1]);
                players[6 + byte1].config(false, teamEnemy, playerRoles[byte1]);
            }

        } else
        {
            for(byte byte2 = 0; byte2 < 6; byte2++)
            {
                players[byte2].config(false, teamEnemy, playerRoles[byte2]);
                players[6 + byte2].config(true, teamPlayer, playerRoles[byte2]);
            }

        }
        players[12].config(false, (byte)-1, (byte)3);
        placeForKickoff(0);
    }

    /**
     * Without the puck, control switches to the teammate nearest the puck. With it, a pass is
     * made, and control follows the receiver only when a type 2 player passed and pass returned an
     * index.
     */
    private void passBall()
    {
        if(puck.user != plActive)
            selectNearestPlayer(puck.x, puck.y);
        else
        {
            byte byte0 = plActive.pass(players, puck);
            if(plActive.type == 2 && byte0 != -1)
                plActive = players[byte0];
        }
    }

    /**
     * Freezes the clock at timeLeft as the new limit and restarts the timestamps. checkTimeUp then
     * counts only time after this call. Each player is paused as well.
     */
    public void pause()
    {
        pauseStart = System.currentTimeMillis();
        timeLimit = timeLeft;
        foStart = System.currentTimeMillis();
        for(int i = 0; i < plCount; i++)
            players[i].pause();

    }

    /**
     * Simulates whole days until day reaches i. teamEnemy is left holding the last opponent found,
     * or -1.
     */
    private void sortStageTo(int i)
    {
        while(day < i) 
        {
            teamEnemy = -1;
            while(gameNum < dayEnds[day]) 
            {
                byte byte0 = nextOpponent();
                if(byte0 != -1)
                    teamEnemy = byte0;
                gameNum++;
            }
            day++;
        }
        sortStage();
    }

    /**
     * Only a free puck can be captured. Slots are checked in order 0 to 11, so the lowest slot
     * wins a tie, and slot 12 never captures. A capture by the user's team moves control to the
     * capturing player.
     */
    private boolean checkPuckCapture()
    {
        if(puck.user == null)
        {
            for(byte byte0 = 0; byte0 < 12; byte0++)
                if(puck.checkLastUser(players[byte0]) && players[byte0].captured(puck))
                {
                    players[byte0].capturePuck(null, puck);
                    if(players[byte0].type == 2)
                        foStart = System.currentTimeMillis();
                    if(players[byte0].team == teamPlayer)
                        plActive = players[byte0];
                    return true;
                }

        }
        return false;
    }

    /**
     * Pushes apart pairs closer than 220 units. The push factor 30720/d - 128, in 1/256 units,
     * applies to each player. Example: at d 120 the factor is 128, so each moves half the gap away
     * and the distance doubles to 240; at d 220 the factor is 11. Zero distance is skipped.
     */
    private void separatePlayers()
    {
        for(int i = 0; i < plCount; i++)
        {
            int j = 0;
            for(int k = i + 1; k < plCount; k++)
            {
                int l = 110 + 110;
                int i1 = players[i].x - players[k].x;
                if(Math.abs(i1) > l)
                    continue;
                int j1 = players[i].y - players[k].y;
                if(Math.abs(j1) > l)
                    continue;
                int k1 = CVector.sqrt((long)i1 * (long)i1 + (long)j1 * (long)j1);
                if(k1 > l || k1 == 0)
                    continue;
                k1 = 30720 / k1 - 0x80;
                players[i].x += (k1 * i1) >> 8;
                players[i].y += (k1 * j1) >> 8;
                players[k].x -= (k1 * i1) >> 8;
                players[k].y -= (k1 * j1) >> 8;
                // After a push the inner scan restarts from i+1, since the move can create new
                // overlaps. At most 15 restarts are made per player so the loop ends.
                if(j < 15)
                {
                    j++;
                    k = i;
                }
            }

        }

    }

    /**
     * Always drops the field images. With flag, it also closes the sound and releases player
     * sprites, passing flag1 on.
     */
    public void release(boolean flag, boolean flag1)
    {
        if(flag)
        {
            sndDelete();
            players[0].releaseImages(flag1);
        }
        for(byte byte0 = 0; byte0 < 8; byte0++)
            borderImages[byte0] = null;

        for(int i = 0; i < 2; i++)
            gateImages[i] = null;

        textureImage = null;
        for(int j = 0; j < 4; j++)
            roundImages[j] = null;

        scoreLine = null;
        for(int k = 0; k < 10; k++)
            textImages[k] = null;

        for(int l = 0; l < 4; l++)
            timkaImages[l] = null;

        timeTable = null;
    }

    private void returnPlayersToGame(boolean flag)
    {
        int i = 0;
        int j = 6;
        if(flag)
            j = 12;
        else
        if(puck.y > 3000)
        {
            i = 6;
            j = 12;
        }
        for(int k = i; k < j; k++)
            players[k].returnToGame(false);

    }

    /**
     * A decided match gives the winner's players move 4 and 3 points. A knockout draw in normal
     * mode restarts as GT_EXTRA_TIME from period 0. A draw in any other mode takes all players off
     * and starts GT_BULIT at phase 2, with xanim 100 so the first attempt starts at once. A group
     * draw gives 1 point each.
     */
    private void resolvePeriod()
    {
        if(playerScore > enemyScore)
        {
            setTeamMove(teamPlayer);
            teamScores[teamPlayer] += 3;
        } else
        if(playerScore < enemyScore)
        {
            setTeamMove(teamEnemy);
            teamScores[teamEnemy] += 3;
        } else
        switch(matchType)
        {
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            if(gameMode == GT_CHAMPIONSHIP)
            {
                setType(GT_EXTRA_TIME);
                period = 0;
                startPeriod();
                setState(GS_TIMKA);
            } else
            {
                for(byte byte0 = 0; byte0 < plCount; byte0++)
                    players[byte0].gameOff(byte0);

                setType(GT_BULIT);
                setState(GS_BULIT);
                yanim = CCanvas.HEIGHT - scoreLine.getHeight();
                xanim = 100;
                phase = 2;
            }
            break;

        case 0: // '\0'
        case 1: // '\001'
            teamScores[teamPlayer]++;
            teamScores[teamEnemy]++;
            break;
        }
    }

    /**
     * Sets up one attempt with a 5 s clock: slot 6 starts at the centre spot holding the puck, and
     * slot 5 stands at y 510 in front of the goal. Even counts give the user the shooter in slot
     * 6, odd counts give the user slot 5. period is set to 1 or 0 to match.
     */
    private void startShootout()
    {
        timeLeft = timeLimit = 5;
        players[6].foulDone = false;
        players[6].ownAI = false;
        players[6].col = true;
        players[5].foulDone = false;
        players[5].ownAI = false;
        players[5].col = true;
        if(penaltyCount % 2 == 0)
        {
            sidesSwapped = false;
            period = 1;
            players[6].config(true, teamPlayer, CPlayer.TYPE_ATTACKER);
            players[5].config(false, teamEnemy, (byte)2);
            plActive = players[6];
        } else
        {
            sidesSwapped = true;
            period = 0;
            players[6].config(false, teamEnemy, CPlayer.TYPE_ATTACKER);
            players[5].config(true, teamPlayer, (byte)2);
            plActive = players[5];
        }
        players[6].x = 1500;
        players[6].y = 3000;
        players[6].setMove(CPlayer.GM_KICK);
        players[6].setSpeed(0, 0);
        players[6].setDir(CPlayer.PD_UP);
        puck.user = players[6];
        players[6].tact(puck);
        players[5].x = 1500;
        players[5].y = 400 + 110;
        players[5].setSpeed(0, 0);
        centerScroll();
    }

    /**
     * Code 0 sets up a centre kickoff. Codes 1 to 4 use the face-off spots: odd codes at x 800 and
     * even ones at x 2200, codes from 3 on at y 5000 and the others at y 1000. Fouled players go
     * to the tribune, and players with foulDone keep their position.
     */
    private void placeForKickoff(int i)
    {
        int j = 0;
        int k = 0;
        for(byte byte0 = 0; byte0 < 12; byte0++)
        {
            if(players[byte0].inFoul())
                players[byte0].getTribunePlace(byte0);
            players[byte0].setMove(CPlayer.GM_STAY);
        }

        switch(i)
        {
        case 0: // '\0'
            j = 1500;
            k = 3000;
            for(byte byte1 = 1; byte1 < 6; byte1++)
            {
                if(!players[byte1].foulDone)
                {
                    players[byte1].x = startCoords[byte1 << 1];
                    players[byte1].y = startCoords[(byte1 << 1) + 1];
                    players[byte1].setDir(CPlayer.PD_DOWN);
                    players[byte1].setMove(CPlayer.GM_STAY);
                }
                byte byte2 = (byte)(byte1 + 6);
                if(!players[byte2].foulDone)
                {
                    players[byte2].x = startCoords[byte2 << 1];
                    players[byte2].y = startCoords[(byte2 << 1) + 1];
                    players[byte2].setDir(CPlayer.PD_UP);
                    players[byte2].setMove(CPlayer.GM_STAY);
                }
            }

            players[12].x = 1500;
            players[12].y = 3000;
            players[12].setSide(1);
            puck.x = 1500;
            puck.y = 3000;
            break;

        default:
            j = i % 2 != 1 ? 2200 : 800;
            k = i >= 3 ? 5000 : 1000;
            // For spots in the far half, the slot layout is mirrored along the rink (fh - y) and
            // the two halves of slots trade coordinate sets.
            if(i > 2)
            {
                for(int l = 0; l < 5; l++)
                {
                    byte byte5 = (byte)(12 + l);
                    byte byte9 = (byte)(l + 6);
                    if(!players[byte9].foulDone)
                    {
                        players[byte9].x = startCoords[byte5 << 1];
                        players[byte9].y = fh - startCoords[(byte5 << 1) + 1];
                        players[byte9].setDir(CPlayer.PD_UP);
                        players[byte9].setMove(CPlayer.GM_STAY);
                    }
                    byte5 += 6;
                    byte byte13 = (byte)l;
                    if(!players[byte13].foulDone)
                    {
                        players[byte13].x = startCoords[byte5 << 1];
                        players[byte13].y = fh - startCoords[(byte5 << 1) + 1];
                        players[byte13].setDir(CPlayer.PD_DOWN);
                        players[byte13].setMove(CPlayer.GM_STAY);
                    }
                }

            } else
            {
                for(int i1 = 0; i1 < 5; i1++)
                {
                    byte byte6 = (byte)(12 + i1);
                    byte byte10 = (byte)i1;
                    if(!players[byte10].foulDone)
                    {
                        players[byte10].x = startCoords[byte6 << 1];
                        players[byte10].y = startCoords[(byte6 << 1) + 1];
                        players[byte10].setDir(CPlayer.PD_DOWN);
                        players[byte10].setMove(CPlayer.GM_STAY);
                    }
                    byte6 += 6;
                    byte byte14 = (byte)(i1 + 6);
                    if(!players[byte14].foulDone)
                    {
                        players[byte14].x = startCoords[byte6 << 1];
                        players[byte14].y = startCoords[(byte6 << 1) + 1];
                        players[byte14].setDir(CPlayer.PD_UP);
                        players[byte14].setMove(CPlayer.GM_STAY);
                    }
                }

            }
            puck.x = j;
            puck.y = k;
            players[5].x = 1500;
            players[5].y = 530;
            players[5].setDir(CPlayer.PD_DOWN);
            players[5].setMove(CPlayer.GM_STAY);
            players[11].x = 1500;
            players[11].y = 5470;
            players[11].setDir(CPlayer.PD_UP);
            players[11].setMove(CPlayer.GM_STAY);
            players[12].x = j;
            players[12].y = k;
            switch(i)
            {
            case 1: // '\001'
                players[12].setSide(0);
                break;

            case 2: // '\002'
                players[12].setSide(1);
                break;

            case 3: // '\003'
                players[12].setSide(0);
                break;

            case 4: // '\004'
                players[12].setSide(1);
                break;
            }
            break;
        }
        players[12].setMove(CPlayer.GM_STAY);
        players[12].setDir(i % 2 != 0 ? (byte)3 : (byte)2);
        players[12].side = i % 2 != 0 ? (byte)0 : (byte)1;
        players[12].resetAI();
        puck.setSpeed(0, 0, 0, null);
        puck.user = null;
        puck.visible = false;
        // The first available player on each side takes the draw, 165 units above and below the
        // puck. Control goes to the user's side, which is slots 0 to 5 when sidesSwapped.
        byte byte3 = firstAvailable(0, 6);
        byte byte4 = firstAvailable(6, 12);
        players[byte3].x = j;
        players[byte3].y = k - 160 - 5;
        players[byte3].setDir(CPlayer.PD_DOWN);
        players[byte3].setMove(CPlayer.GM_KICK);
        players[byte4].x = j;
        players[byte4].y = k + 160 + 5;
        players[byte4].setDir(CPlayer.PD_UP);
        players[byte4].setMove(CPlayer.GM_KICK);
        if(sidesSwapped)
            players[byte4].startMatch(byte3);
        else
            players[byte3].startMatch(byte4);
        plActive = players[sidesSwapped ? byte3 : byte4];
        centerScroll();
    }

    private void setTeamMove(byte byte0)
    {
        for(int i = 0; i < plCount; i++)
            if(byte0 == players[i].team && players[i].type != 2)
                players[i].setMove((byte)4);

    }

    /**
     * Every state change restarts the new state's phase and animation counters. Code that needs
     * other starting values, as in updateGoal, resolvePeriod and updateTimeout, sets them right
     * after this call.
     */
    private void setState(byte byte0)
    {
        phase = 0;
        xanim = 0;
        yanim = 0;
        state = byte0;
    }

    public void setType(byte byte0)
    {
        gameMode = byte0;
    }

    private void sndDelete()
    {
        try
        {
            if(sndPlayer != null)
            {
                sndPlayer.close();
                sndPlayer = null;
            }
        }
        catch(Exception exception)
        {
            System.err.println((new StringBuffer("CGame.sndDelete(): ")).append(exception.toString()).toString());
        }
    }

    /**
     * Replaces any current sound with one of three MIDI resources: 0 for the kick, 1 for the
     * whistle, 2 for the goal. Its VolumeControl goes to the menu so the volume setting applies.
     * Nothing is played until sndPlay.
     */
    private void sndLoad(int i)
    {
        sndDelete();
        try
        {
            InputStream inputstream = null;
            switch(i)
            {
            case 0: // '\0'
                inputstream = getClass().getResourceAsStream("/snd/kick.mid");
                break;

            case 1: // '\001'
                inputstream = getClass().getResourceAsStream("/snd/whistle.mid");
                break;

            case 2: // '\002'
                inputstream = getClass().getResourceAsStream("/snd/goal.mid");
                break;
            }
            sndPlayer = Manager.createPlayer(inputstream, "audio/midi");
            sndPlayer.realize();
            menu.sndVolume = (VolumeControl)sndPlayer.getControl("VolumeControl");
            menu.setVolume();
            sndPlayer.setLoopCount(1);
            inputstream = null;
        }
        catch(Exception exception)
        {
            System.err.println((new StringBuffer("CGame.sndLoad(): ")).append(exception.toString()).toString());
        }
    }

    /**
     * Plays whatever sound sndLoad last prepared, and only when sounds are enabled in the menu.
     */
    private void sndPlay()
    {
        if(menu.Sounds)
            try
            {
                sndPlayer.start();
            }
            catch(Exception exception)
            {
                System.err.println((new StringBuffer("CGame.sndPlay(): ")).append(exception.toString()).toString());
            }
    }

    /**
     * Only the group stages have a table, so knockout stages are left as they are.
     */
    private void sortStage()
    {
        switch(matchType)
        {
        case 0: // '\0'
            sortTable(4, 1, Final);
            break;

        case 1: // '\001'
            sortTable(6, 1, Final);
            break;
        }
    }

    /**
     * Sorts j consecutive blocks of i team indices in place. Higher points come first, and equal
     * points are ordered by the higher teamRating. Example: at 4 points each, ratings 3580 and
     * 3500 order as 3580 first.
     */
    private void sortTable(int i, int j, byte abyte0[])
    {
        for(byte byte0 = 0; byte0 < j; byte0++)
        {
            for(int l = 0; l < i - 1; l++)
            {
                for(int j1 = l + 1; j1 < i; j1++)
                {
                    boolean flag = false;
                    if(teamScores[abyte0[byte0 * i + j1]] > teamScores[abyte0[byte0 * i + l]])
                        flag = true;
                    else
                    if(teamScores[abyte0[byte0 * i + j1]] == teamScores[abyte0[byte0 * i + l]] && teamRating[abyte0[byte0 * i + j1]] > teamRating[abyte0[byte0 * i + l]])
                        flag = true;
                    if(flag)
                    {
                        byte byte1 = abyte0[byte0 * i + l];
                        abyte0[byte0 * i + l] = abyte0[byte0 * i + j1];
                        abyte0[byte0 * i + j1] = byte1;
                    }
                }

            }

        }

    }

    /**
     * In the championship, whole days are simulated until one contains the user's game, and its
     * opponent becomes teamEnemy. Then the match state is reset and the first period starts with
     * the intro.
     */
    public void start()
    {
        if(gameMode == GT_CHAMPIONSHIP)
            do
            {
                teamEnemy = -1;
                while(gameNum < dayEnds[day]) 
                {
                    byte byte0 = nextOpponent();
                    if(byte0 != -1)
                        teamEnemy = byte0;
                    gameNum++;
                }
                day++;
            } while(teamEnemy == -1);
        enemyScore = 0;
        playerScore = 0;
        penaltyCount = 0;
        period = 0;
        for(int i = 0; i < plCount; i++)
            players[i].returnToGame(true);

        startPeriod();
        setState(GS_INTRO);
    }

    /**
     * The key is recorded even without the puck, so its release still reaches shoot, which then
     * calls takeOff. Charging starts only while plActive holds the puck.
     */
    private void holdKey(int i)
    {
        releasedKey = i;
        if(puck.user == plActive)
        {
            shotPower = 0;
            keyCharging = true;
        }
    }

    /**
     * Picks the user-team player nearest (i, j), excluding plActive and type 2 players. Only
     * distances below 9000 count, and with no match control stays where it was.
     */
    private void selectNearestPlayer(int i, int j)
    {
        byte byte0 = -1;
        int k = 9000;
        for(byte byte1 = 0; byte1 < plCount; byte1++)
            if(teamPlayer == players[byte1].team && players[byte1] != plActive && players[byte1].type != 2)
            {
                int l = CVector.dist(i, j, players[byte1].x, players[byte1].y);
                if(l < k)
                {
                    byte0 = byte1;
                    k = l;
                }
            }

        if(byte0 != -1)
            plActive = players[byte0];
    }

    /**
     * Flag true is a live tick: charging, clock update, distance queries, AI and foul detection,
     * then goal and capture checks on the puck. Flag false keeps players and puck moving for the
     * animations without AI, scoring or captures.
     */
    private void tickPlay(boolean flag)
    {
        updatePulse();
        if(flag)
        {
            if(keyCharging)
            {
                if(shotPower < 20)
                    shotPower++;
                if(puck.user != plActive)
                    keyCharging = false;
            }
            checkTimeUp();
            updateMinDistances();
            findNearestToGoals();
            nearPlayer(puck.user != null ? puck.user : null);
            updateAiModes();
            for(byte byte0 = 0; byte0 < plCount; byte0++)
            {
                if(players[byte0] != plActive)
                    players[byte0].tactAI(byte0, players, puck);
                // A foul is called on a foulDone player with his ownAI off while his own team
                // holds the puck; the last such slot in the loop is kept.
                if(players[byte0].foulDone && !players[byte0].ownAI && puck.user != null && puck.user.team == players[byte0].team)
                {
                    setState(GS_FOUL);
                    foulPlayer = byte0;
                }
            }

        }
        for(byte byte1 = 0; byte1 < plCount; byte1++)
            players[byte1].tact(byte1, players, puck);

        // Pairwise collisions cover slots 0 to 11 only, while separatePlayers also includes slot
        // 12.
        for(int i = 0; i < 11; i++)
        {
            for(int j = i + 1; j < 12; j++)
                players[i].collision(players[j]);

        }

        separatePlayers();
        if(puck.user == null)
        {
            if(flag)
            {
                if(puck.tact())
                    scoreGoal();
                else
                    checkPuckCapture();
            } else
            {
                puck.tact();
            }
        } else
        {
            puck.user.tact(puck);
            // A type 2 holder keeps the puck for at most 3 s after foStart before a face-off is
            // called.
            if(puck.user.type == 2 && flag && System.currentTimeMillis() - foStart > 3000L)
                setState(GS_FACE_OFF);
        }
    }

    /**
     * Example: limit 180 and 45 s since pauseStart give 135. The result goes negative once time
     * has run out, hence the <= test.
     */
    private boolean checkTimeUp()
    {
        timeLeft = (int)((long)timeLimit - (System.currentTimeMillis() - pauseStart) / 1000L);
        return timeLeft <= 0;
    }

    /**
     * Same search as findNearestToGoals, measured to the puck. It also refreshes washerup.
     */
    private void updateMinDistances()
    {
        int i = 0x44aa200;
        for(int byte1 = 0; byte1 < 5; byte1++)
        {
            boolean flag = players[byte1].foulDone && players[byte1].ownAI;
            if(flag)
                continue;
            int l = players[byte1].x - puck.x;
            int j1 = players[byte1].y - puck.y;
            int k = l * l + j1 * j1;
            if(k < i)
            {
                i = k;
                min0 = byte1;
            }
        }

        int i1 = 0x44aa200;
        for(int byte3 = 6; byte3 < 11; byte3++)
        {
            boolean flag1 = players[byte3].foulDone && players[byte3].ownAI;
            if(flag1)
                continue;
            int k1 = players[byte3].x - puck.x;
            int l1 = players[byte3].y - puck.y;
            int j = k1 * k1 + l1 * l1;
            if(j < i1)
            {
                i1 = j;
                min1 = byte3;
            }
        }

        if(puck.y < 3000)
            washerup = true;
        else
            washerup = false;
    }
}
