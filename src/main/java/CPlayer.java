/*
 * Models one rink participant (field player, goalkeeper or referee) on a 3000 by 6000 world rink.
 * It holds position, velocity, facing, animation state and per-player AI state. tact(minPl, pl,
 * pu) runs one movement step: friction, wall handling and animation. tactAI picks the behaviour:
 * field players go to aiAttacker or aiDefender, goalkeepers to aiGoalkeeper, referees to
 * aiReferee, and any player with ownAI set to the scripted aiOwn states for penalties, face-off
 * and waiting. The AI acts through addSpeed/setSpeed, goTo, passTo, shotToGate and takeOff, which
 * change the shared CPuck's user and speed, while static fields (sprites, aimode0/aimode1, togate,
 * gateX, lastShooter) are shared by every player.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CPlayer
{
	public static final int SIZE = 120;
	/**
	 * Three parallel animation tables indexed by move + group * 6, where group is 0 for attackers
	 * and defenders, 1 for goalkeepers and 2 for the referee; animFrames holds the frames per
	 * facing.
	 */
	private static final byte[] animFrames = {4, 4, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 4, 2, 1, 1, 1, 1};
	/**
	 * Sprite index is animOffsets + dir * animFrames + animFrame; a field player in PM_KICK (slot
	 * 2) facing PD_RIGHT (3) gets 32 + 3 * 2 + animFrame, so 38 or 39.
	 */
	private static final byte[] animOffsets = {0, 16, 32, 40, 48, 56, 64, 68, 70, 72, 72, 72, 0, 16, 24, 24, 24, 24};
	/**
	 * animation() advances a frame only once moveTimer exceeds this value, so a delay of 3 shows
	 * each frame for 4 ticks.
	 */
	private static final byte[] animDelays = {3, 3, 2, 2, 4, 3, 8, 4, 4, 8, 8, 4, 2, 4, 8, 1, 1, 1};
    /**
     * Facing codes; because draw multiplies dir by the frames per facing, each move's sprites run
     * up, down, left, right in that order.
     */
    public static final byte PD_UP = 0;
    public static final byte PD_DOWN = 1;
    public static final byte PD_LEFT = 2;
    public static final byte PD_RIGHT = 3;
    /**
     * The GM_ codes share values with the PM_ codes, and field players are given GM_ values
     * directly: GM_KICK (1) is PM_CAPTURED and GM_LOW_DEFENCE (2) is PM_KICK for them.
     */
    public static final byte GM_STAY = 0;
    public static final byte GM_KICK = 1;
    public static final byte GM_LOW_DEFENCE = 2;
    public static final byte GM_DEFENCE = 3;
    public static final byte PM_EMPTY = 0;
    public static final byte PM_CAPTURED = 1;
    public static final byte PM_KICK = 2;
    public static final byte PM_FIGHT = 3;
    public static final byte PM_WIN = 4;
    public static final byte PM_FALL = 5;
    /**
     * Referee moves; tactReferee animates RM_WASHER and RM_PENALTY and leaves RM_MOVE alone.
     */
    public static final byte RM_MOVE = 0;
    public static final byte RM_WASHER = 1;
    public static final byte RM_PENALTY = 2;
    /**
     * Much of the code tests type == 2 directly rather than TYPE_GOALKEEPER.
     */
    public static final byte TYPE_ATTACKER = 0;
    public static final byte TYPE_DEFENDER = 1;
    public static final byte TYPE_GOALKEEPER = 2;
    public static final byte TYPE_REFEREE = 3;
    /**
     * Sprite frames shared by all players: 74 per team set (30 + 30 + 14 cut from three sheets in
     * loadImages) and 28 for the referee; draw takes imagesPrimary when mirrored is set, otherwise
     * imagesSecondary.
     */
    private static Image[] imagesPrimary = new Image[74];
    private static Image[] imagesSecondary = new Image[74];
    private static Image[] refereeImages = new Image[28];
    /**
     * When set, draw shows the stored frame restored by setReplayValues instead of recomputing it
     * from move, dir and animFrame.
     */
    public static boolean replayMode = false;
    /**
     * World position; while col is set keepInField holds it at least 110 inside the 3000 by 6000
     * rink.
     */
    public int x;
    public int y;
    /**
     * Velocity added to the position on each tact call; setSpeed caps it and keeps aim and dir in
     * line with it.
     */
    public CVector VSp;
    /**
     * Facing vector of length 110 along the last non-zero velocity; kickPuck puts the puck at
     * position + aim.
     */
    private CVector aim;
    public byte type;
    public byte dir;
    /**
     * Current pose code, read as GM_, PM_ or RM_ depending on type; setting it through setMove
     * also restarts the animation counters.
     */
    private byte move;
    /**
     * Width of one type group in the animation tables.
     */
    private byte moveTypes;
    /**
     * Sprite index drawn; draw recomputes it outside replay mode and the replay buffers store it.
     */
    private byte frame;
    private byte animFrame;
    /**
     * Ticks spent on the current animation frame; AI_GAME_START also counts this field down as the
     * face-off delay.
     */
    private byte moveTimer;
    public byte team;
    /**
     * Chooses the sprite set in draw and which side of the centre line (y 2780 or 3220) the
     * penalty walk uses.
     */
    private boolean mirrored;
    /**
     * Selects aimode0 and the downward attack toward gate 1; the teamTop branches of the AI work
     * with pl[0..4], the others with pl[6..10].
     */
    public boolean teamTop;
    /**
     * When false, keepInField is skipped, so the player can leave the rink for the penalty box,
     * the bench or the referee's off-board spot.
     */
    public boolean col;
    private byte aiState;
    /**
     * Calls since moveTo last re-aimed the velocity; it re-aims on every fourth call.
     */
    private byte moveCounter;
    /**
     * Referee side: 0 works along the left board (x 111), any other value along the right board (x
     * 2889).
     */
    public byte side;
    /**
     * Ticks to hold the last frame of a fall or penalty animation before returning to stay.
     */
    private byte waitTimer;
    /**
     * Time stamp the penalty countdown measures from; -1 until pause() sets it, and while -1
     * AI_ON_BORDER does not count down.
     */
    private long pauseTime;
    /**
     * Seconds left, shown by drawFoulTime; foulLength is the amount the countdown subtracts
     * elapsed time from, rebased by pause().
     */
    private short foulSecondsLeft;
    private short foulLength;
    /**
     * Current and target screen x of the penalty clock panel; drawFoulTime moves timeX halfway to
     * timeTargetX per call.
     */
    private int timeX;
    private int timeTargetX;
    private static Image openBorderImage;
    private static Image timeTableImage;
    /**
     * Extra attack-line depth added for pl[0] or taken away for pl[6] in aiDefender.
     */
    private static int defenceShift = 500;
    /**
     * When set, tactAI runs the scripted aiOwn states instead of the role AI.
     */
    public boolean ownAI;
    /**
     * Set by goTo while it routes around the back of a goal; the role AI then skips its end-line
     * push.
     */
    private boolean nearWall;
    /**
     * Zone point followed by chaseTarget.
     */
    private boolean hasTarget;
    private int targetX;
    private int targetY;
    /**
     * Set by takeOff when this player's tackle knocks the holder over, and by gameOff; combined
     * with ownAI it marks a player off play, and the pass code skips such players.
     */
    public boolean foulDone;
    /**
     * Player that made the last kick; the AI does not pass to it.
     */
    private static CPlayer lastShooter;
    /**
     * Tactic mode per side, shared by every player: aimode0 for teamTop players, aimode1 for the
     * rest, holding AI_ATTACK, AI_DEFENCE or AI_ATTACKLINE and switched by the role AI and
     * shotToGate.
     */
    public static int aimode1;
    public static int aimode0;
    /**
     * Gate (0 or 1) a shotToGate shot is heading for, or -1; while set, aiGoalkeeper moves to
     * gateX, and any later kick or capture resets it.
     */
    public static int togate;
    /**
     * Aim point of the last shotToGate, shared by both goalkeepers.
     */
    private static int gateX;
    private static int gateY;
    /**
     * A goalkeeper heads back to x 1500 while the puck's x is within this distance of it.
     */
    private static int centerRange = 500;
    private static final int scaleUnit = 1000;
    private byte startPlayer;
    public static final int AI_BEGIN = 0;
    public static final int AI_ATSTART = 1;
    public static final int AI_DEFENCE = 2;
    public static final int AI_ATTACK = 3;
    public static final int AI_ATTACKLINE = 4;
    public static final int AI_FOUL = 5;
    public static final int AI_TO_BORDER = 6;
    public static final int AI_FROM_BORDER = 7;
    public static final int AI_ON_BORDER = 8;
    public static final int AI_GAME_START = 9;
    public static final int AI_WAIT = 10;
    /**
     * r is the player radius (the 110 used by the wall checks), rCap the puck capture distance
     * (160, whose square is the 25600 tested in captured).
     */
    public static final int r = 110;
    public static final int rCap = 160;
    /**
     * Replay history of 200 entries per player: position and sprite frame, written by
     * getReplayValues and read by setReplayValues.
     */
    private short replayX[] = new short [200];
    private short replayY[] = new short [200];
    private byte[] replayFrames;
    private int spare;
    
    private int unusedInt;

    /**
     * The argument only sets teamTop; team stays 0 and type TYPE_ATTACKER until config, and the
     * player starts at the rink centre (1500, 3000).
     */
    public CPlayer(boolean team)
    {
    	replayFrames = new byte [200];
        x = 0;
        y = 0;
        VSp = null;
        aim = null;
        type = TYPE_ATTACKER;
        dir = PD_UP;
        move = GM_STAY;
        moveTypes = 6;
        frame = 0;
        animFrame = 0;
        moveTimer = 0;
        this.team = 0;
        mirrored = false;
        teamTop = false;
        col = true;
        aiState = AI_BEGIN;
        moveCounter = 0;
        side = 0;
        waitTimer = 0;
        pauseTime = 0L;
        foulSecondsLeft = 0;
        foulLength = 0;
        timeX = 0;
        timeTargetX = 0;
        ownAI = false;
        nearWall = false;
        hasTarget = false;
        foulDone = false;
        startPlayer = -1;
        teamTop = team;
        VSp = new CVector();
        aim = new CVector();
        x = 1500;
        y = 3000;
    }

    /**
     * Attacker role AI. minPl is compared with CGame.min0/min1 and indexes CGame.zones as this
     * player's slot. Puck chase, tackle and pass come first, then avoidBorders or the chase decide
     * movement, and only otherwise the side's aimode; any exception is printed and the rest of the
     * step dropped.
     */
    private void aiAttacker(byte minPl, CPlayer[] pl, CPuck pu)
    {
        try {
            boolean mSet = false;
            // A puck held by an opponent is tackled by a standing non-goalkeeper within 270 of a
            // non-goalkeeper holder, but only after the holder has had it for more than 12 of its
            // capture counts.
            if(pu.user == null)
            {
                // Only the min0/min1 player chases a loose puck, and not when it sits in a goal
                // mouth: within 225 of x 1500 and within 120 of y 400 or y 5600.
                if(minPl == CGame.min0 || minPl == CGame.min1)
                    if(Math.abs(pu.x - 1500) > 225 ||
                            Math.abs(pu.y - 400) > 120 &&
                            Math.abs(pu.y - 5600) > 120)
                    {
                        goTo(pu.x, pu.y, pu);
                        mSet = true;
                    }
            } else
            if(pu.user != this && type != 2
                    && pu.user.type != 2
                    && move == GM_STAY
                    && team != pu.user.team
                    && CVector.dist(x, y, pu.user.x, pu.user.y) <= 270 && pu.capturecnt > 12)
            	takeOff(pl, pu);
            // Holding for over 5 counts with an opponent closer than 330 (CGame.enemyS) passes to
            // CGame.partnermin, unless that partner made the last kick, so the two do not keep
            // returning the puck to each other.
            if(pu.user == this)
                if(CGame.enemymin != -1 && CGame.enemyS < 330)
                    if(pu.capturecnt > 5)
                        if(CGame.partnermin != -1 && lastShooter != pl[CGame.partnermin])
                        	passTo(pl[CGame.partnermin], pu);
            // Priority: avoidBorders steering, then the loose-puck chase set above, and only then
            // the tactics below.
            if(avoidBorders());
            else
            if(mSet);
            else
            {
                // At or behind y 510 or y 5490 (the goalkeeper lines) the player is pushed back
                // toward mid-rink, unless goTo is routing it around a goal or the puck is itself
                // in that end zone and not held by this player.
                if(!nearWall)
                    if((pu.user == this || pu.y > 510) && y <= 510)
                    	addSpeed(0, 10);
                    else
                    if((pu.user == this || pu.y < 5490) && y >= 5490)
                    	addSpeed(0, -10);
                // The shared aimode0 drives the top side toward y 5600: AI_ATTACK skates down
                // until y 4500, then switches the whole side to AI_ATTACKLINE.
                if(teamTop)
                    switch(aimode0)
                    {
                    case AI_ATTACK:
                        if(y >= 4500)
                            aimode0 = AI_ATTACKLINE;
                        else
                        	addSpeed(0, 5);
                        break;

                    case AI_DEFENCE:
                        // Only the min0 chaser goes for the puck, stopping within 270 of a holder
                        // so the tackle range applies; a puck held by a goalkeeper is left alone
                        // and the player heads for zone point CGame.zones[2 * minPl],
                        // CGame.zones[2 * minPl + 1] + CGame.zonesdy.
                        if(minPl == CGame.min0 && pu.getUserType() != 2)
                        {
                            if(pu.user != null)
                            {
                                if(CVector.dist(x, y, pu.user.x, pu.user.y) > 270)
                                	goTo(pu.user.x, pu.user.y, pu);
                            } else
                            {
                            	goTo(pu.x, pu.y, pu);
                            }
                            break;
                        }
                        setTarget(CGame.zones[minPl << 1], CGame.zones[(minPl << 1) + 1] + CGame.zonesdy);
                        chaseTarget(pu);
                        break;

                    // While above y 5600 the player brakes by 6 once past y 2500 and otherwise
                    // accelerates down; holding the puck for over 5 counts in front of y 5490 it
                    // shoots at gate 1.
                    case AI_ATTACKLINE:
                        if(y < 5600)
                            if(y > 2500)
                                VSp.setAbs(VSp.abs() - 6);
                            else
                            	addSpeed(0, 5);
                        if(pu.user == this && y < 5490 && pu.capturecnt > 5)
                        	shotToGate(pl, pu, 1, 0);
                        break;
                    }
                else
                    switch(aimode1)
                    {
                    // Bottom side mirrors the top with aimode1: attack upward to y 1500, brake
                    // below y 3500 on the attack line, shoot at gate 0 from beyond y 510.
                    case AI_ATTACK:
                        if(y <= 1500)
                            aimode1 = AI_ATTACKLINE;
                        else
                        	addSpeed(0, -5);
                        break;

                    case AI_DEFENCE:
                        if(minPl == CGame.min1 && pu.getUserType() != 2)
                        {
                            if(pu.user != null)
                            {
                                if(CVector.dist(x, y, pu.user.x, pu.user.y) > 270)
                                	goTo(pu.user.x, pu.user.y, pu);
                            } else
                            {
                            	goTo(pu.x, pu.y, pu);
                            }
                            break;
                        }
                        setTarget(CGame.zones[minPl << 1], CGame.zones[(minPl << 1) + 1] + CGame.zonesdy);
                        chaseTarget(pu);
                        break;

                    case AI_ATTACKLINE:
                        if(y > 400)
                            if(y < 3500)
                                VSp.setAbs(VSp.abs() - 6);
                            else
                            	addSpeed(0, -5);
                        if(pu.user == this && y > 510 && pu.capturecnt > 5)
                        	shotToGate(pl, pu, 0, 0);
                        break;
                    }
            }
        }
        catch(Exception e)
        {
            System.err.println((new StringBuffer()).append("AIAttacker: ").append(e.toString()).toString());
        }
    }

    /**
     * True when another player is within 320 (two radii plus 100) and one more step of both
     * velocities would not increase the distance, e.g. 300 apart now and 290 after the step;
     * aiReferee uses it to avoid players.
     */
    public boolean AICollision(CPlayer pl[])
    {
        for(byte i = 0; i < CGame.plCount; i++)
        {
            if(this == pl[i])
                continue;
            int dist = CVector.abs(pl[i].x - x, pl[i].y - y);
            if((dist < 110 + 110 + 100) && CVector.abs((pl[i].x + pl[i].VSp.vx) - (x + VSp.vx), (pl[i].y + pl[i].VSp.vy) - (y + VSp.vy)) <= dist)
                return true;
        }

        return false;
    }

    /**
     * Defender role AI, with the same opening steps as aiAttacker; it differs in looking for free
     * passes on the attack, shadowing the puck on defence and passing to the side's
     * CGame.gmin0/gmin1 player on the attack line.
     */
    private void aiDefender(byte minPl, CPlayer[] pl, CPuck pu)
    {
        try {
            boolean mSet = false;
            // The tackle range below works out to r + 170 = 280, because the holder has already
            // been required not to be a goalkeeper.
            if(pu.user == null)
            {
                if(minPl == CGame.min0 || minPl == CGame.min1)
                    if(minPl == CGame.min0 || minPl == CGame.min1)
                        if(Math.abs(pu.x - 1500) > 225 ||
                                Math.abs(pu.y - 400) > 120 &&
                                Math.abs(pu.y - 5600) > 120)
                        {
                            goTo(pu.x, pu.y, pu);
                            mSet = true;
                        }
            } else
            if(pu.user != this && type != 2
                    && pu.user.type != 2
                    && move == GM_STAY
                    && pu.user.team != team
                    && CVector.dist(x, y, pu.user.x, pu.user.y) <= r + ((pu.user.type == 2) ? rCap : 
                170) && pu.capturecnt > 12)
            	takeOff(pl, pu);
            if(pu.user == this)
                if(CGame.enemymin != -1 && CGame.enemyS < 330)
                    if(pu.capturecnt > 5)
                        if(CGame.partnermin != -1 && lastShooter != pl[CGame.partnermin])
                        	passTo(pl[CGame.partnermin], pu);
            if(avoidBorders());
            else
            if(mSet);
            else
            {
                if(!nearWall)
                    if((pu.user == this || pu.y > 510) && y <= 510)
                    	addSpeed(0, 10);
                    else
                    if((pu.user == this || pu.y < 5490) && y >= 5490)
                    	addSpeed(0, -10);
                if(teamTop)
                    switch(aimode0)
                    {
                    case AI_ATTACK:
                        if(y >= 4500)
                        {
                            aimode0 = AI_ATTACKLINE;
                            break;
                        }
                        addSpeed(0, 5);
                        // Holding longer than a random 5..29 counts passes to pl[1] or pl[2]; the
                        // & 0xff > 128 test (127 of 256 values) picks which is tried first,
                        // skipping a blocked lane (isFreeForPass) or a player off for a foul, and
                        // each break after a pass leaves the switch.
                        if(pu.user == this && pu.capturecnt > 5 + CGame.rand.nextInt(25))
                            if((CGame.rand.nextInt() & 0xff) > 128)
                            {
                                if(isFreeForPass(pl, pl[1]) && !(pl[1].foulDone && pl[1].ownAI))
                                {
                                	passTo(pl[1], pu);
                                    break;
                                }
                                if(isFreeForPass(pl, pl[2]) && !(pl[2].foulDone && pl[2].ownAI))
                                	passTo(pl[2], pu);
                            } else
                            if(isFreeForPass(pl, pl[2]) && !(pl[2].foulDone && pl[2].ownAI))
                            {
                            	passTo(pl[2], pu);
                                break;
                            }
                            else
                            if(isFreeForPass(pl, pl[1]) && !(pl[1].foulDone && pl[1].ownAI))
                            	passTo(pl[1], pu);
                        break;

                    case AI_DEFENCE:
                        // Non-chasers (not min0, or the puck held by a goalkeeper) pick a shadow;
                        // the min0 chaser goes for the puck unless it lies in a goal mouth, where
                        // it only drops its zone target.
                        if(minPl != CGame.min0 || pu.getUserType() == 2)
                        {
                            // Among pl[0..4] picks the player nearest the puck in x that is not
                            // holding it, not off for a foul and lower on the rink than the puck;
                            // type == 1 always holds here because tactAI calls aiDefender only for
                            // defenders.
                            int nearPlX = -1;
                            int min = 3000;
                            for(int i = 0; i < 5; i++)
                                if(!(pl[i].foulDone && pl[i].ownAI) && type == 1 && pl[i] != pu.user && pl[i].y > pu.y)
                                {
                                    int dx = Math.abs(pl[i].x - pu.x);
                                    if(dx < min)
                                    {
                                        nearPlX = i;
                                        min = dx;
                                    }
                                }

                            // Only that nearest player shadows the puck, accelerating by 5
                            // sideways until within 160 in x; the rest, and everyone when nobody
                            // qualified and nearPlX stayed -1, return to their zone point.
                            if(minPl != nearPlX)
                            {
                                setTarget(CGame.zones[minPl << 1], CGame.zones[(minPl << 1) + 1] + CGame.zonesdy);
                                chaseTarget(pu);
                                break;
                            }
                            if(Math.abs(x - pu.x) >= 160)
                                if(x < pu.x)
                                	addSpeed(5, 0);
                                else
                                	addSpeed(-5, 0);
                        } else
                        if(Math.abs(pu.x - 1500) <= 225
                                && (Math.abs(pu.y - 400) <= 120 || Math.abs(pu.y - 5600) <= 120))
                            hasTarget = false;
                        else
                        if(pu.user != null)
                        {
                            if(CVector.dist(x, y, pu.user.x, pu.user.y) > 270)
                            	goTo(pu.user.x, pu.user.y, pu);
                        } else
                        {
                        	goTo(pu.x, pu.y, pu);
                        }
                        break;

                    case AI_ATTACKLINE:
                        // Attack line at y 2500, or 3000 for pl[0]; holding the puck almost still
                        // (speed under 10) for over 5 counts, the gmin0 player shoots at gate 1
                        // when in front of y 5490, anyone else passes to pl[CGame.gmin0].
                        int tY = 2500;
                        if(this == pl[0])
                            tY += defenceShift;
                        if(y > tY)
                            VSp.setAbs(VSp.abs() - 6);
                        else
                        	addSpeed(0, 5);
                        if(pu.user == this && VSp.abs() < 10 && pu.capturecnt > 5)
                            if(CGame.gmin0 == minPl)
                            {
                                if(y < 5490)
                                	shotToGate(pl, pu, 1, 0);
                            } else
                            {
                            	passTo(pl[CGame.gmin0], pu);
                            }
                        break;
                    }
                else
                    switch(aimode1)
                    {
                    // Mirror of the top branch using pl[7]/pl[8], pl[6..10], an attack line at y
                    // 3500 (3000 for pl[6]) and gate 0.
                    case AI_ATTACK:
                        if(y <= 1500)
                        {
                            aimode1 = AI_ATTACKLINE;
                            break;
                        }
                        addSpeed(0, -5);
                        if(pu.user == this && pu.capturecnt > 5 + CGame.rand.nextInt(25))
                            if((CGame.rand.nextInt() & 0xff) > 128)
                            {
                                if(isFreeForPass(pl, pl[7]) && !(pl[7].foulDone && pl[7].ownAI))
                                {
                                	passTo(pl[7], pu);
                                    break;
                                }
                                if(isFreeForPass(pl, pl[8]) && !(pl[8].foulDone && pl[8].ownAI))
                                	passTo(pl[8], pu);
                            } else
                            if(isFreeForPass(pl, pl[8]) && !(pl[8].foulDone && pl[8].ownAI))
                            {
                            	passTo(pl[8], pu);
                                break;
                            }
                            else
                            if(isFreeForPass(pl, pl[7]) && !(pl[7].foulDone && pl[7].ownAI))
                            	passTo(pl[7], pu);
                        break;

                    case AI_DEFENCE:
                        if(minPl != CGame.min1 || pu.getUserType() == 2)
                        {
                            int nearPlX = -1;
                            int min = 3000;
                            for(int i = 6; i < 11; i++)
                                if(!(pl[i].foulDone && pl[i].ownAI) && type == 1 && pl[i] != pu.user && pl[i].y < pu.y)
                                {
                                    int dx = Math.abs(pl[i].x - pu.x);
                                    if(dx < min)
                                    {
                                        nearPlX = i;
                                        min = dx;
                                    }
                                }

                            if(minPl != nearPlX)
                            {
                                setTarget(CGame.zones[minPl << 1], CGame.zones[(minPl << 1) + 1] + CGame.zonesdy);
                                chaseTarget(pu);
                                break;
                            }
                            if(Math.abs(x - pu.x) >= 160)
                                if(x < pu.x)
                                	addSpeed(5, 0);
                                else
                                	addSpeed(-5, 0);
                        } else
                        if(Math.abs(pu.x - 1500) <= 225
                                && (Math.abs(pu.y - 400) <= 120 || Math.abs(pu.y - 5600) <= 120))
                            hasTarget = false;
                        else
                        if(pu.user != null)
                        {
                            if(CVector.dist(x, y, pu.user.x, pu.user.y) > 270)
                            	goTo(pu.user.x, pu.user.y, pu);
                        } else
                        {
                        	goTo(pu.x, pu.y, pu);
                        }
                        break;

                    case AI_ATTACKLINE:
                        int tY = 3500;
                        if(this == pl[6])
                            tY -= defenceShift;
                        if(y < tY)
                            VSp.setAbs(VSp.abs() - 6);
                        else
                        	addSpeed(0, -5);
                        if(pu.user == this && VSp.abs() < 10 && pu.capturecnt > 5)
                            if(CGame.gmin1 == minPl)
                            {
                                if(y > 510)
                                	shotToGate(pl, pu, 0, 0);
                            } else
                            {
                            	passTo(pl[CGame.gmin1], pu);
                            }
                        break;
                    }
            }
        }
        catch(Exception e)
        {
            System.err.println((new StringBuffer()).append("AIDefender: ").append(e.toString()).toString());
        }
    }

    /**
     * Goalkeeper AI, idle while a save or kick pose plays. It takes the puck outright from an
     * opponent within 270 after 12 counts, with no random roll as in takeOff. It slides along its
     * line at 14 per step toward a target x and clears the puck to CGame.partnermin.
     */
    private void aiGoalkeeper(CPlayer[] pl, CPuck pu)
    {
        byte speed = 14;
        if(move != GM_STAY)
        {
            return;
        } else
        {
            if(pu.user != null && team != pu.user.team
                    && move == GM_STAY
                    && CVector.dist(x, y, pu.user.x, pu.user.y) <= 270 && pu.capturecnt > 12)
            {
                CGame.foStart = System.currentTimeMillis();
                capturePuck(pu.user, pu);
            }
            // Target x: gateX while a shot is heading for a gate, x 1500 while the puck's x is
            // within 500 of it, otherwise the side the puck is on; at a fixed target it stops once
            // within 55, e.g. puck at x 800 is 700 out, so the keeper keeps accelerating left.
            if(togate != -1)
            {
                if(Math.abs(gateX - x) < 55)
                	setSpeed(0, 0);
                else
                if(gateX > x)
                	addSpeed(speed, 0);
                else
                	addSpeed(-speed, 0);
            } else
            if(Math.abs(pu.x - 1500) < centerRange)
            {
                if(Math.abs(x - 1500) < 55)
                	setSpeed(0, 0);
                else
                if(x < 1500)
                	addSpeed(speed, 0);
                else
                	addSpeed(-speed, 0);
            } else
            if(pu.x < 1500)
            	addSpeed(-speed, 0);
            else
            	addSpeed(speed, 0);
            // Clears only after 5 counts with no opponent within 330, and only to a partner in
            // front of its own goal line (below y 400 for the top side, above y 5600 for the
            // other).
            if(teamTop)
            {
                if(pu.user == this && pu.capturecnt > 5 && CGame.enemyS > 330)
                    if(CGame.partnermin != -1 && pl[CGame.partnermin].y > 400)
                    	passTo(pl[CGame.partnermin], pu);
            } else
            if(pu.user == this && pu.capturecnt > 5 && CGame.enemyS > 330)
                if(CGame.partnermin != -1 && pl[CGame.partnermin].y < 5600)
                	passTo(pl[CGame.partnermin], pu);
            return;
        }
    }

    /**
     * Scripted behaviour while ownAI is set. The penalty route goes AI_FOUL to the left board at x
     * 110, AI_TO_BORDER off the rink, AI_ON_BORDER seated with a countdown, and AI_FROM_BORDER
     * back to x 110 before control returns to the role AI. mPl serves as the bench slot.
     */
    private void aiOwn(byte mPl, CPlayer[] pl, CPuck pu)
    {
        switch(aiState)
        {
        case AI_FOUL:
            // Box entry beside the centre line, y 2780 when mirrored, else 3220; col is cleared on
            // arrival so keepInField lets the player pass x 110.
            if(moveTo(50, 110, 3000 + 220 * (mirrored ? -1 : 1)))
            {
                aiState = AI_TO_BORDER;
                col = false;
            }
            break;

        case AI_TO_BORDER:
            // A zero-length penalty skips the bench and turns straight back.
            if(moveTo(50, -300, y))
                if(foulLength > 0)
                {
                    aiState = AI_ON_BORDER;
                    // seat on the penalty bench outside the rink
                    x = -600 - mPl * 320;
                    // Slots are 320 apart: mPl 0 sits at x -600, mPl 1 at -920.
                    break;
                } else
                {
                    aiState = AI_FROM_BORDER;
                }
            break;

        case AI_FROM_BORDER:
            // Back at x 110: wall checks resume, the role AI takes over, and aiState is left at
            // AI_FOUL for the next penalty.
            if(moveTo(50, 110, y))
            {
                aiState = AI_FOUL;
                col = true;
                ownAI = false;
                foulDone = false;
            }
            break;

        case AI_ON_BORDER:
            // Counts only after pause() has stamped pauseTime; remaining is foulLength minus whole
            // elapsed seconds, e.g. 120 with 30500 ms elapsed gives 90.
            if(pauseTime != -1L)
            {
                foulSecondsLeft = (short)(int)((long)foulLength - (System.currentTimeMillis() - pauseTime) / 1000L);
                if(foulSecondsLeft <= 0)
                {
                    aiState = AI_FROM_BORDER;
                    // Time up: the clock panel slides back to the screen edge and the player
                    // reappears at x -300 beside the centre line for the walk back.
                    timeTargetX = teamTop ? 0 : 176;
                    x = -300;
                    y = 3000 + 220 * (teamTop ? -1 : 1);
                }
            }
            break;

        case AI_GAME_START:
            // Face-off delay of 3..7 set by startMatch; when it runs out the start player leaves
            // its carrying pose and this player's takeOff passes a loose puck within 180.
            moveTimer--;
            if(moveTimer <= 0)
            {
                if(pl[startPlayer].move == GM_KICK)
                	pl[startPlayer].setMove(GM_STAY);
                takeOff(pl, pu);
                ownAI = false;
            }
            break;

        case AI_WAIT:
            // Waiting players brake by 8 per step and stay in this state until their aiState or
            // ownAI is changed from outside aiOwn.
            VSp.setAbs(VSp.abs() - 8);
            break;
        }
    }

    /**
     * Referee along one side board: AI_BEGIN walks to x 111 or 2889, AI_ATSTART follows the puck's
     * y, a nearby player sends it off to x -50 or 3050, AI_ON_BORDER waits until everyone is over
     * 520 away, and AI_FROM_BORDER returns it to AI_BEGIN.
     */
    private void aiReferee(CPlayer[] pl, CPuck pu)
    {
        switch(aiState)
        {
        case AI_BEGIN:
            // The walking velocity is set before AICollision so the test sees the intended step;
            // on a threat the referee stops and faces the rink instead.
            VSp.vx = (side == 0) ? -30 : 30;
            if(AICollision(pl))
            {
                setSpeed(0, 0);
                dir = (side == 0) ? PD_RIGHT : PD_LEFT;
                break;
            }
            if(side == 0)
            {
                if(moveTo(30, 111, y))
                {
                    dir = 3;
                    aiState = AI_ATSTART;
                }
            } else
            {
                VSp.vx = 30;
                if(moveTo(30, 2889, y))
                {
                    dir = 2;
                    aiState = AI_ATSTART;
                }
            }
            break;

        case AI_ATSTART:
            if(AICollision(pl))
            {
                aiState = AI_TO_BORDER;
                break;
            }
            if(y != pu.y)
            {
                int tY = pu.y;
                // The followed y is clamped to 2133..3867, within 867 of the centre line.
                if(tY < 2133)
                    tY = 2133;
                if(tY > 3867)
                    tY = 3867;
                if(moveTo(30, x, tY))
                    dir = (side == 0) ? PD_RIGHT : PD_LEFT;
            }
            break;

        case AI_TO_BORDER:
            int tX = (side == 0) ? -50 : 3050;
            if(moveTo(60, tX, y))
            {
                aiState = AI_ON_BORDER;
                dir = (side == 0) ? PD_RIGHT : PD_LEFT;
            }
            break;

        case AI_FROM_BORDER:
            tX = (side == 0) ? 111 : 2889;
            if(moveTo(60, tX, y))
            {
                aiState = AI_BEGIN;
                dir = (side == 0) ? PD_RIGHT : PD_LEFT;
            }
            break;
        case AI_ON_BORDER:
            if(getMinDist(pl) > 520)
                aiState = AI_FROM_BORDER;
            break;
        }
    }

    /**
     * Steers toward (aimX, aimY) at speed vAbs and returns true on arrival. Within vAbs of the
     * target it snaps there and stops, so the next step cannot overshoot. From rest it aims at
     * once; while moving it re-aims on every fourth call, mixing the current velocity with the
     * full offset before resetting the speed to vAbs.
     */
    private boolean moveTo(int vAbs, int aimX, int aimY)
    {
        int dx = aimX - x;
        int dy = aimY - y;
        if(CVector.abs(dx, dy) < vAbs)
        {
            x = aimX;
            y = aimY;
            setSpeed(0, 0);
            return true;
        } else
        {
            if(VSp.vx == 0 && VSp.vy == 0)
            {
                moveCounter = 0;
                addSpeed(dx, dy);
                VSp.setAbs(vAbs);
            } else
            {
                moveCounter++;
                if(moveCounter >= 4)
                {
                    moveCounter = 0;
                    addSpeed(dx, dy);
                    VSp.setAbs(vAbs);
                }
            }
            return false;
        }
    }

    /**
     * Adds to the current velocity and goes through setSpeed, so the speed cap, aim and facing
     * follow.
     */
    public void addSpeed(int vx, int vy)
    {
    	setSpeed(VSp.vx + vx, VSp.vy + vy);
    }

    /**
     * Advances the current move's animation by one step and returns true on the step the last
     * frame wraps back to 0, which callers use to end one-shot poses.
     */
    public boolean animation()
    {
        int type_ = (type > 0) ? type - 1 : type;
        int mvt = move + (type_ * moveTypes);
        boolean finish = false;
        moveTimer++;
        if(moveTimer > animDelays[mvt])
        {
            moveTimer = 0;
            animFrame++;
            if(animFrame >= animFrames[mvt])
            {
                finish = true;
                animFrame = 0;
            }
        }
        return finish;
    }

    /**
     * Distance of pl2 from the line through this player and pl1, or 100000 unless pl2 projects
     * strictly between them. Reading sMul as the dot and vMul as the cross product: this at (0,0),
     * pl1 at (0,1000), pl2 at (200,500) gives 200000 / 1000 = 200; pl2 at (200,-100) fails the
     * first test and gives 100000.
     */
    public int between(CPlayer pl1, CPlayer pl2)
    {
        int res = 100000;
        int ax = pl2.x - x;
        int ay = pl2.y - y;
        int bx = pl1.x - x;
        int by = pl1.y - y;
        int cx = pl2.x - pl1.x;
        int cy = pl2.y - pl1.y;
        int dx = x - pl1.x;
        int dy = y - pl1.y;
        int scalarA = CVector.sMul(ax, ay, bx, by);
        int scalarB = CVector.sMul(cx, cy, dx, dy);
        if(scalarA > 0 && scalarB > 0)
        {
            int sABS = CVector.sqrt(bx * bx + by * by);
            res = Math.abs(CVector.vMul(ax, ay, bx, by) / sABS);
        }
        return res;
    }

    /**
     * Makes this player the puck user and restarts pu.capturecnt, the count the AI compares with 5
     * and 12. When taken from a player pl, this player plays its tackle pose (GM_DEFENCE for a
     * goalkeeper, GM_LOW_DEFENCE otherwise) and pl leaves its carrying pose; a pending togate shot
     * is cancelled.
     */
    public void capturePuck(CPlayer pl, CPuck pu)
    {
        if(pl != null)
        {
        	setMove((type == 2) ? GM_DEFENCE : GM_LOW_DEFENCE);
            if(pl.move == GM_KICK)
            	pl.setMove(GM_STAY);
        }
        pu.user = this;
        pu.capturecnt = 0;
        togate = -1;
    }

    /**
     * The puck counts as within reach inside 160 of the centre. Field players take it in the
     * GM_KICK (carrying) pose, goalkeepers must pass captureGoalkeeper, and referees never take
     * it; a puck exactly at the centre is taken without a pose change.
     */
    public boolean captured(CPuck pu)
    {
        int dx = pu.x - x;
        int dy = pu.y - y;
        if(dx * dx + dy * dy <= 25600)
        {
            if(dx == 0 && dy == 0)
                return true;
            switch(type)
            {
            case TYPE_ATTACKER:
            case TYPE_DEFENDER:
            	setMove(GM_KICK);
                return true;

            case TYPE_GOALKEEPER:
                return captureGoalkeeper(pu);
            }
        }
        return false;
    }

    /**
     * When two players overlap (centres under 220 apart) both move back toward where they were a
     * step ago and take the mean velocity. The search starts at position minus velocity; each of
     * four passes takes the midpoint toward the current position and keeps it while the pair is
     * still over 220 apart, otherwise the candidates become the current positions.
     */
    public boolean collision(CPlayer pl)
    {
        int dx = x - pl.x;
        int dy = y - pl.y;
        if(CVector.sqrt(dx * dx + dy * dy) < 220)
        {
            int ax = x - VSp.vx;
            int ay = y - VSp.vy;
            int bx = pl.x - pl.VSp.vx;
            int by = pl.y - pl.VSp.vy;
            for(byte i = 0; i < 4; i++)
            {
                // + binds tighter than >>, so this is (ax + x) >> 1.
                int ax1 = ax + x >> 1;
                int ay1 = ay + y >> 1;
                int bx1 = bx + pl.x >> 1;
                int by1 = by + pl.y >> 1;
                dx = ax1 - bx1;
                dy = ay1 - by1;
                if(CVector.sqrt(dx * dx + dy * dy) > 220)
                {
                    ax = ax1;
                    ay = ay1;
                    bx = bx1;
                    by = by1;
                } else
                {
                    ax = x;
                    ay = y;
                    bx = pl.x;
                    by = pl.y;
                }
            }

            x = ax;
            y = ay;
            pl.x = bx;
            pl.y = by;
            // Velocities average per axis, e.g. 40 and -20 give 10 for both players.
            int nX = pl.VSp.vx + VSp.vx >> 1;
            int nY = pl.VSp.vy + VSp.vy >> 1;
            pl.setSpeed(nX, nY);
            setSpeed(nX, nY);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Wall handling: rectangle clamp, rounded corners, then interior line segments, each
     * cancelling the velocity component into the wall.
     */
    private void keepInField()
    {
        int fX = 3000;
        int fY = 6000;
        int fC = 800;
        int oldVX = VSp.vx;
        int oldVY = VSp.vy;
        // Clamp to 110..2890 by 110..5890, one radius inside the rink, zeroing that axis's
        // velocity.
        if(x < 110)
        {
            x = 110;
            setSpeed(0, oldVY);
        }
        if(x > fX - 110)
        {
            setSpeed(0, oldVY);
            x = fX - 110;
        }
        if(y < 110)
        {
        	setSpeed(oldVX, 0);
            y = 110;
        }
        if(y > fY - 110)
        {
        	setSpeed(oldVX, 0);
            y = fY - 110;
        }
        // Each corner is rounded with radius 800: inside a corner square pushOut pulls the player
        // toward the point 800 in from both edges.
        if(x < fC && y < fC)
            pushOut(fC, fC, fC);
        if(x < fC && y > fY - fC)
            pushOut(fC, fY - fC, fC);
        if(x > fX - fC && y > fY - fC)
            pushOut(fX - fC, fY - fC, fC);
        if(x > fX - fC && y < fC)
            pushOut(fX - fC, fC, fC);
        // Segments come from CGame.line, 12 entries of bx, by, ex, ey, horizontal when by == ey;
        // the range checks take bx <= ex and by <= ey. The closest segment under 110, measured to
        // its end point beyond either end, wins; this local side hides the side field.
        byte side = -1;
        int minLDist = 110;
        for(byte li = 0; li < 12; li++)
        {
            int bx = CGame.line[(li << 2) + 0];
            int by = CGame.line[(li << 2) + 1];
            int ex = CGame.line[(li << 2) + 2];
            int ey = CGame.line[(li << 2) + 3];
            if(by == ey)
            {
                if(x <= bx - 110 || x >= ex + 110 || Math.abs(y - by) >= 110)
                    continue;
                int curDist = 0;
                if(x < bx)
                    curDist = CVector.dist(x, y, bx, by);
                else
                if(x > ex)
                    curDist = CVector.dist(x, y, ex, by);
                else
                    curDist = Math.abs(y - by);
                if(curDist < 110 && minLDist > curDist)
                {
                    side = (byte)li;
                    minLDist = curDist;
                }
            } else
            {
                if(y <= by - 110 || y >= ey + 110 || Math.abs(x - bx) >= 110)
                    continue;
                int curDist = 0;
                if(y < by)
                    curDist = CVector.dist(x, y, bx, by);
                else
                if(y > ey)
                    curDist = CVector.dist(x, y, bx, ey);
                else
                    curDist = Math.abs(x - bx);
                if(curDist < 110 && minLDist > curDist)
                {
                    side = (byte)li;
                    minLDist = curDist;
                }
            }
        }

        // Pushes out along the segment's normal to exactly 110 on the player's side, e.g. a
        // horizontal line at y 400 and a player at y 450 gives a 60 push to y 510.
        if(side != -1)
        {
            int bx = CGame.line[(side << 2) + 0];
            int by = CGame.line[(side << 2) + 1];
            int ex = CGame.line[(side << 2) + 2];
            int ey = CGame.line[(side << 2) + 3];
            if(by == ey)
            {
                int ddy = 110 - minLDist;
                y += (y > by) ? ddy : -ddy;
                setSpeed(VSp.vx, 0);
            } else
            {
                int ddx = 110 - minLDist;
                x += (x > bx) ? ddx : -ddx;
                setSpeed(0, VSp.vy);
            }
        }
    }

    /**
     * A referee also stops using the wall checks.
     */
    public void config(boolean m, byte tm, byte t)
    {
        mirrored = m;
        team = tm;
        type = t;
        if(type == TYPE_REFEREE)
            col = false;
    }

    /**
     * Pulls the player toward (cX, cY) until it is within r - 110, shrinking the offset by 5/r per
     * round, with x and y holding the offset during the loop. For r 800 and offset (-600, -600) it
     * stops at scale 650/800, offset (-487, -487), so the top-left corner gives (313, 313); a
     * player already inside stays put.
     */
    private void pushOut(int cX, int cY, int r)
    {
        int q = 1000;
        int ax = x - cX;
        int ay = y - cY;
        int r0 = r - 110;
        int aR = 0;
        x = ax;
        y = ay;
        for(; x * x + y * y >= r0 * r0; aR += 5)
        {
            int aRC = ((r - aR) * q) / r;
            x = (ax * aRC) / q;
            y = (ay * aRC) / q;
        }

        x += cX;
        y += cY;
    }

    /**
     * Horizontal facing when |aim.cos| exceeds 707, which is 1000 times cos 45 degrees if cos is
     * per mille; vertical otherwise, by the sign of vy.
     */
    private void updateDir()
    {
        int aCos = aim.cos;
        if(aCos < 0)
            aCos = -aCos;
        if(aCos > 707)
            dir = (aim.vx > 0) ? PD_RIGHT : PD_LEFT;
        else
            dir = (aim.vy > 0) ? PD_DOWN : PD_UP;
    }

    /**
     * Skips players more than 32 pixels outside a 176 by 208 screen, recomputes the sprite frame
     * outside replay mode, and draws it centred on the converted position.
     */
    public void draw(int offX, int offY, Graphics g, byte topLayer)
    {
        int dx = 32;
        int dy = 32;
        int sX = offX + CGame.convert(x);
        int sY = offY + CGame.convert(y);
        if(sX < -dx || sX > 176 + dx)
            return;
        if(sY < -dy || sY > 208 + dy)
            return;
        if(!replayMode)
        {
            int type_ = (type > 0) ? type - 1 : type;
            frame = (byte)(animOffsets[type_ * moveTypes + move] +
                    dir * animFrames[type_ * moveTypes + move] +
                    animFrame);            
        }
        Image img = null;
        switch(type)
        {
        case TYPE_ATTACKER:
        case TYPE_DEFENDER:
        case TYPE_GOALKEEPER:
            img = mirrored ? imagesPrimary[frame] : imagesSecondary[frame];
            break;

        case TYPE_REFEREE:
            img = refereeImages[frame];
            break;
        }
        // While walking to or from the box, a field player also draws the open-board image against
        // the left screen edge, level with the box entry y 3000 ± 220.
        if(ownAI)
            switch(aiState)
            {
            case AI_TO_BORDER:
            case AI_FROM_BORDER:
                if(type != TYPE_REFEREE)
                {
                    int aimY = 3000 + 220 * (mirrored ? -1 : 1);
                    int bDY = offY + CGame.convert(aimY);
                    g.drawImage(openBorderImage, offX, bDY, Graphics.VCENTER | Graphics.RIGHT);
                }
                break;

            default:
                break;
            }
        g.drawImage(img, sX, sY, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Draws the penalty clock in row par. timeX moves halfway to timeTargetX per call: 0 toward 40
     * goes 20, 30, 35, 37, 38, 39 and then stays at 39 because of integer halving.
     */
    public void drawFoulTime(CCanvas can, int par)
    {
        int tDx = timeTableImage.getWidth();
        int tDy = timeTableImage.getHeight();
        int ddx = 1;
        timeX = (timeX + timeTargetX) >> ddx;
        short timeOut = foulSecondsLeft;
        // Formats foulSecondsLeft as M:SS by adding each digit to '0', e.g. 75 gives 1:15; only
        // one minute digit is written.
        can.chars[0] = (char)(48 + (int)(timeOut / 60));
        can.chars[1] = ':';
        short seconds = (short)(timeOut % 60);
        can.chars[2] = (char)(48 + (int)(seconds / 10));
        can.chars[3] = (char)(48 + (int)(seconds % 10));
        int y = par * tDy;
        int anc = Graphics.TOP;
        // Top-side panels hang by their right edge from the left screen border, others by their
        // left edge from x 176, so timeX 0 or 176 keeps them off screen.
        anc |= teamTop ? Graphics.RIGHT : Graphics.LEFT;
        can.scrGrap.drawImage(timeTableImage, timeX, y, anc);
        y += 5;
        int drawX = timeX + (teamTop ? -(tDx >> 1) : (tDx >> 1));
        can.drawChars(can.chars, 0, 4, drawX, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Starts a penalty of fLength seconds: drops a held puck, sets the clock panel to slide in by
     * one panel width from its screen edge, and hands the player to aiOwn at AI_FOUL with the
     * countdown frozen until pause(). needDrawTime and inFoul also need foulDone, which this
     * method leaves alone.
     */
    public void foul(int fLength, CPuck pu)
    {
        if(pu.user == this)
        {
        	pu.user = null;
        	setMove(GM_STAY);
        }
        int tDx = timeTableImage.getWidth();
        timeX = teamTop ? 0 : 176;
        timeTargetX = teamTop ? tDx : 176 - tDx;
        aiState = AI_FOUL;
        pauseTime = -1L;
        foulLength = (short)fLength;
        foulSecondsLeft = foulLength;
        ownAI = true;
    }

    /**
     * Takes the player out of play in AI_WAIT; unless FPosition is -1 it is also moved to bench
     * slot x = -600 - 320 * FPosition (2 gives -1240) with wall checks off.
     */
    public void gameOff(int FPosition)
    {
        foulDone = true;
        ownAI = true;
        aiState = AI_WAIT;
        if(FPosition != -1)
        {
            col = false;
            x = -600 - FPosition * 320;
        }
    }

    /**
     * Nearest other player's distance, 6000 when none is closer; aiReferee waits for it to exceed
     * 520.
     */
    public int getMinDist(CPlayer pl[])
    {
        int min = 6000;
        for(byte i = 0; i < CGame.plCount; i++)
        {
            if(this == pl[i])
                continue;
            int dist = CVector.abs(pl[i].x - x, pl[i].y - y);
            if(dist < min)
                min = dist;
        }

        return min;
    }

    /**
     * Closest other player with the same team value, or -1 when none is within 9000.
     */
    private byte findNearestTeammate(CPlayer[] pl)
    {
        byte tM = -1;
        int min = 9000;
        for(byte i = 0; i < CGame.plCount; i++)
            if(team == pl[i].team && this != pl[i])
            {
                int dist = CVector.dist(x, y, pl[i].x, pl[i].y);
                if(min > dist)
                {
                    tM = i;
                    min = dist;
                }
            }

        return tM;
    }

    /**
     * Closest teammate within 3000 lying ahead of the current velocity (positive cosAngle to it),
     * or -1.
     */
    private byte findTeammateForward(CPlayer[] pl)
    {
        int min = 3000;
        byte tM = -1;
        for(byte i = 0; i < CGame.plCount; i++)
        {
            if(team != pl[i].team || this == pl[i])
                continue;
            int dx = pl[i].x - x;
            int dy = pl[i].y - y;
            if(VSp.cosAngle(dx, dy) <= 0)
                continue;
            int d = CVector.dist(x, y, pl[i].x, pl[i].y);
            if(min > d)
            {
                min = d;
                tM = (byte)i;
            }
        }

        return tM;
    }

    /**
     * With shift, every entry moves down one and the newest goes to slot 199, so the buffers hold
     * the last 200 entries oldest first; otherwise the values go to slot rtw, which must be
     * 0..199.
     */
    public void getReplayValues(short rtw, boolean shift)
    {
      if(shift)
      {
        int max = 200;
        for(int i = 0; i < max - 1; i++)
        {
            replayX[i] = replayX[i + 1];
            replayY[i] = replayY[i + 1];
            replayFrames[i] = replayFrames[i + 1];
        }

        replayX[max - 1] = (short)x;
        replayY[max - 1] = (short)y;
        replayFrames[max - 1] = frame;
      } else
      {
        replayX[rtw] = (short)x;
        replayY[rtw] = (short)y;
        replayFrames[rtw] = frame;
      }
    }

    /**
     * Parks the player on bench slot FPosition (x -600 - 320 * FPosition) beside the centre line,
     * y 2780 for the top side or 3220 otherwise, in AI_ON_BORDER with wall checks off.
     */
    public void getTribunePlace(byte FPosition)
    {
        ownAI = true;
        aiState = AI_ON_BORDER;
        col = false;
        x = -600 - FPosition * 320;
        y = 3000 + 220 * (teamTop ? -1 : 1);
    }

    /**
     * A save is tried only while standing; pu.isCaught decides it from teamStat[team * 3 + 1]. A
     * catch shows GM_DEFENCE and returns true, a miss GM_LOW_DEFENCE and false, and either pose
     * blocks new attempts until tactGoalkeeper ends it.
     */
    private boolean captureGoalkeeper(CPuck pu)
    {
        if(move != GM_STAY)
        {
            return false;
        } else
        {
            if(pu.isCaught(CGame.teamStat[team * 3 + 1]))
            {
            	setMove(GM_DEFENCE);
                return true;
            }
            else
            	setMove(GM_LOW_DEFENCE);
            return false;
        }
    }

    /**
     * True while serving a foul, excluding players parked in AI_WAIT by gameOff.
     */
    public boolean inFoul()
    {
        return foulDone && aiState != AI_WAIT;
    }

    /**
     * Loads one team's sprite set. The top call fills imagesPrimary plus the shared referee,
     * open-board and clock images, and returns early once imagesPrimary[0] exists; the other call
     * refills imagesSecondary every time. Each set is two sheets cut 6 by 5 (frames 0..29 and
     * 30..59) and one cut 5 by 3 of which 14 frames go to 60..73; an error stops loading, and
     * cleanMem runs in every case.
     */
    public void loadImages(boolean top, int tC, CCanvas cc)
    {
        Image img = null;
        try
        {
            if(top)
            {
                if(imagesPrimary[0] != null)
                    return;
                img = cc.imageColorsChange(tC, 0, "/img/player0.png");
                Image in[] = CCanvas.loadSprites(img, 6, 5);
                for(int id = 0; id < 30; id++)
                    imagesPrimary[id] = in[id];
                img = cc.imageColorsChange(tC, 0, "/img/player1.png");
                in = CCanvas.loadSprites(img, 6, 5);
                for(int id = 0; id < 30; id++)
                    imagesPrimary[30 + id] = in[id];
                img = cc.imageColorsChange(tC, 0, "/img/player2.png");
                in = CCanvas.loadSprites(img, 5, 3);
                for(int id = 0; id < 14; id++)
                    imagesPrimary[60 + id] = in[id];
                img = Image.createImage("/img/referee.png");
                in = CCanvas.loadSprites(img, 6, 5);
                for(int id = 0; id < 28; id++)
                    refereeImages[id] = in[id];
                openBorderImage = Image.createImage("/img/open_border.png");
                timeTableImage = Image.createImage("/img/time_table1.png");
            } else
            {
                img = cc.imageColorsChange(tC, 1, "/img/player0.png");
                Image in[] = CCanvas.loadSprites(img, 6, 5);
                for(int id = 0; id < 30; id++)
                    imagesSecondary[id] = in[id];
                img = cc.imageColorsChange(tC, 1, "/img/player1.png");
                in = CCanvas.loadSprites(img, 6, 5);
                for(int id = 0; id < 30; id++)
                    imagesSecondary[30 + id] = in[id];
                img = cc.imageColorsChange(tC, 1, "/img/player2.png");
                in = CCanvas.loadSprites(img, 5, 3);
                for(int id = 0; id < 14; id++)
                    imagesSecondary[60 + id] = in[id];
            }
        }
        catch(Exception e)
        {
            System.err.println((new StringBuffer()).append("CPlayer.loadImages() error: ").append(e.toString()).toString());
        }
        CCanvas.cleanMem();
    }

    /**
     * Beyond 240 of the zone target (57600 = 240 squared) it steers with goTo; inside it brakes by
     * 6 per step and drops the target once the speed is under 10.
     */
    private void chaseTarget(CPuck pu)
    {
        if(hasTarget)
            if(CVector.dist2(x, y, targetX, targetY) <= 57600)
            {
                if(VSp.abs() < 10)
                    hasTarget = false;
                else
                    VSp.setAbs(VSp.abs() - 6);
            } else
            {
            	goTo(targetX, targetY, pu);
            }
    }

    /**
     * The clock is drawn only while seated on the bench.
     */
    public boolean needDrawTime()
    {
        return foulDone && aiState == AI_ON_BORDER;
    }

    /**
     * Within 445 of x 1500 and at y 750 or less, or 5250 or more, it steers around the goal and
     * returns true so callers skip other steering. Behind a goal line (y under 400 or over 5600)
     * it pushes toward the end board, sideways by the sign of VSp.getVX(VSp.abs()); in front it
     * pushes toward mid-rink and away from x 1500, 10 per axis, clearing any zone target.
     */
    private boolean avoidBorders()
    {
        boolean res = false;
        if(Math.abs(x - 1500) <= 445)
        {
            if(y <= 750)
            {
                int vx = (x - 1500 > 0) ? 10 : -10;
                int vy;
                if(y < 400)
                {
                    vy = -10;
                    if(VSp.getVX(VSp.abs()) > 0)
                        vx = 10;
                    else
                        vx = -10;
                } else
                {
                    vy = 10;
                }
                addSpeed(vx, vy);
                res = true;
                hasTarget = false;
            } else
            if(y >= 5250)
            {
                int vx = (x - 1500 > 0) ? 10 : -10;
                int vy;
                if(y > 5600)
                {
                    vy = 10;
                    if(VSp.getVX(VSp.abs()) > 0)
                        vx = 10;
                    else
                        vx = -10;
                } else
                {
                    vy = -10;
                }
                addSpeed(vx, vy);
                res = true;
                hasTarget = false;
            }
        }
        return res;
    }

    /**
     * A receiver more than 1000 away (1000000 = 1000 squared) is never free. Otherwise each
     * opposing field player (pl[6..10] for the top side, pl[0..4] else) is tested with between,
     * and one within 330 of the lane blocks the pass.
     */
    private boolean isFreeForPass(CPlayer[] pl, CPlayer pl0)
    {
        if(CVector.dist2(x, y, pl0.x, pl0.y) > 1000000)
            return false;
        byte teamStartP = 0;
        byte teamEndP = 5;
        if(teamTop)
        {
            teamStartP = 6;
            teamEndP = 11;
        }
        boolean res = true;
        for(int i = teamStartP; i < teamEndP; i++)
        {
            if(between(pl0, pl[i]) > 330)
                continue;
            res = false;
            break;
        }

        return res;
    }

    /**
     * Prefers the nearest teammate ahead, then the nearest at all; returns its index, or -1 with
     * no kick when there is none.
     */
    public byte pass(CPlayer[] pl, CPuck pu)
    {
        togate = -1;
        byte tM = findTeammateForward(pl);
        if(tM == -1)
            tM = findNearestTeammate(pl);
        if(tM != -1)
        	passTo(pl[tM], pu);
        return tM;
    }

    /**
     * Kicks at speed 100 toward where pl0 should be: flight time is distance / 100, scaled by
     * 200/256 for the lead, so 1000 away gives 10 and then 7, and the aim is pl0's position plus 7
     * times its velocity components as pl0.VSp reports them for this player's speed.
     */
    public void passTo(CPlayer pl0, CPuck pu)
    {
        togate = -1;
        int nX = pl0.x;
        int nY = pl0.y;
        int speed = 100;
        int spCoef = 200;
        int time = CVector.dist(x, y, nX, nY) / speed;
        int spTime = (spCoef * time) >> 8;
        int prX = nX + spTime * pl0.VSp.getVX(VSp.abs());
        int prY = nY + spTime * pl0.VSp.getVY(VSp.abs());
        kickPuck(pu, prX - x, prY - y, speed);
    }

    /**
     * Banks the seconds left into foulLength and restarts the clock from now, so the AI_ON_BORDER
     * countdown runs on from the remaining time; only players with foulDone are affected.
     */
    public void pause()
    {
        if(foulDone)
        {
            foulLength = foulSecondsLeft;
            pauseTime = System.currentTimeMillis();
        }
    }

    /**
     * After this, any call that touches VSp, aim or the replay arrays throws NullPointerException.
     */
    public void release()
    {
    	replayX = null;
    	replayY = null;
    	replayFrames = null;
        VSp = null;
        aim = null;
    }

    /**
     * Always clears imagesSecondary; with timeTable also the primary, referee, open-board and
     * clock images, which loadImages(true, ...) then reloads because its early return tests
     * imagesPrimary[0].
     */
    public void releaseImages(boolean timeTable)
    {
        if(timeTable)
        {
            openBorderImage = null;
            for(byte i = 0; i < 74; i++)
                imagesPrimary[i] = null;

            for(byte i = 0; i < 28; i++)
                refereeImages[i] = null;

            timeTableImage = null;
        }
        for(byte i = 0; i < 74; i++)
            imagesSecondary[i] = null;
    }

    public void resetAI()
    {
        aiState = AI_BEGIN;
    }

    /**
     * Returns the player to the role AI with wall checks on, except one parked in AI_WAIT when box
     * is false; aiState itself is left unchanged.
     */
    public void returnToGame(boolean box)
    {
        if(!box && aiState == AI_WAIT)
        {
            return;
        } else
        {
            col = true;
            foulDone = false;
            ownAI = false;
            return;
        }
    }

    public void setDir(byte nDir)
    {
        dir = nDir;
    }

    /**
     * Always restarts the animation at frame 0 with a fresh tick count, even for the same move.
     */
    public void setMove(byte nMove)
    {
        move = nMove;
        moveTimer = 0;
        animFrame = 0;
    }

    /**
     * Replay slot rtw must be 0..199.
     */
    public void setReplayValues(int rtw)
    {
        x = replayX[rtw];
        y = replayY[rtw];
        frame = replayFrames[rtw];
    }

    /**
     * Moves the referee 190 toward its board: from x 1500 that is 1310 for side 0 and 1690
     * otherwise.
     */
    public void setSide(int nSide)
    {
        side = (byte)nSide;
        x += 190 * (side == 0 ? -1 : 1);
    }

    /**
     * Passes VSp.setDir the requested components with a limit of 80 for team -1, otherwise 60 + 2
     * * teamStat[team * 3 + 2] (a stat of 10 gives 80). A non-zero velocity also points aim along
     * it at length 110, so a stopped player keeps its last aim; goalkeepers keep their facing.
     */
    public void setSpeed(int vX, int vY)
    {
        int maxVel = 80;
        if(team != -1)
            maxVel = (maxVel - 20) + (CGame.teamStat[team * 3 + 2] * 2);
        VSp.setDir(vX, vY, maxVel);
        if(vX != 0 || vY != 0)
        {
        	aim.setDir(VSp.vx, VSp.vy, 1000);
        	aim.setAbs(110);
        }
        if(type != TYPE_GOALKEEPER)
        	updateDir();
    }

    public void setType(byte nType)
    {
        type = nType;
    }

    /**
     * Shoots along aim at the current speed plus 60.
     */
    public void shot(CPuck pu)
    {
        int speed = VSp.abs() + 60;
        kickPuck(pu, aim.vx, aim.vy, speed);
    }

    /**
     * Records lastShooter, clears togate, puts the puck one aim length (110) ahead and launches
     * it. The speed gains 3 * teamStat[team * 3] and, when the puck's user is not CGame.plActive,
     * another 20..39 at random; field players then show the PM_KICK pose, goalkeepers GM_KICK.
     */
    private void kickPuck(CPuck pu, int kX, int kY, int speed)
    {
        lastShooter = this;
        togate = -1;
        pu.x = x + aim.vx;
        pu.y = y + aim.vy;
        int throwProblem = 3 * CGame.teamStat[team * 3];
        if(pu.user != CGame.plActive)
            throwProblem += 20 + Math.abs(CGame.rand.nextInt() % 20);
        pu.setSpeed(kX, kY, speed + throwProblem, this);
        switch(type)
        {
        default:
            break;

        case TYPE_ATTACKER:
        case TYPE_DEFENDER:
        	setMove(GM_LOW_DEFENCE);
            break;

        case TYPE_GOALKEEPER:
        	setMove(GM_KICK);
            break;
        }
    }

    /**
     * Shoots at gate 0 (y 400, goalkeeper pl[5]) or gate 1 (y 5600, pl[11]) at speed 100 + plus
     * and sets the shooting side to AI_ATTACK, the other to AI_DEFENCE. gateX = (3000 + rand %
     * 450) >> 1 lies within 1275..1724 and is redrawn up to 10 times while within 160 of the
     * goalkeeper's x.
     */
    public void shotToGate(CPlayer[] pl, CPuck pu, int gate, int plus)
    {
        CPlayer gateman;
        if(gate == 0)
        {
            gateY = 510;
            aimode0 = AI_DEFENCE;
            aimode1 = AI_ATTACK;
            gateman = pl[5];
        } else
        {
            gateY = 5490;
            aimode0 = AI_ATTACK;
            aimode1 = AI_DEFENCE;
            gateman = pl[11];
        }
        int count = 0;
        do
        {
            int gateX1 = 3000 + CGame.rand.nextInt() % 450;
            gateX = gateX1 >> 1;
            count++;
        } while(Math.abs(gateman.x - gateX) < 160 && count < 10);
        if(gate == 0)
        {
            gateY = 400;
            aimode0 = AI_DEFENCE;
            aimode1 = AI_ATTACK;
        } else
        {
            gateY = 5600;
            aimode0 = AI_ATTACK;
            aimode1 = AI_DEFENCE;
        }
        kickPuck(pu, gateX - x, gateY - y, 100 + plus);
        // togate is set after kickPuck because kickPuck clears it.
        if(gate == 0)
            togate = 0;
        else
            togate = 1;
    }

    /**
     * Starts the face-off in aiOwn's AI_GAME_START with a delay of 3..7 in moveTimer; startPl is
     * the player whose GM_KICK pose ends when the delay runs out.
     */
    public void startMatch(byte startPl)
    {
        startPlayer = startPl;
        ownAI = true;
        aiState = AI_GAME_START;
        moveTimer = (byte)(3 + Math.abs(CGame.rand.nextInt() % 5));
    }

    /**
     * One movement step: friction of 1, position += velocity, wall handling unless col is cleared,
     * then the type's animation; minPl and pl are not read here.
     */
    public void tact(byte minPl, CPlayer[] pl, CPuck pu)
    {
    	VSp.setAbs(VSp.abs() - 1);
        x += VSp.vx;
        y += VSp.vy;
        if(col)
        	keepInField();
        switch(type)
        {
        case TYPE_REFEREE:
        	tactReferee();
            break;

        case TYPE_GOALKEEPER:
        	tactGoalkeeper();
            break;

        case TYPE_ATTACKER:
        case TYPE_DEFENDER:
            tactPlayer(pu);
            break;
        }
    }

    /**
     * Keeps a held puck in front by facing: 150 ahead and 30 aside vertically, 120 ahead
     * horizontally.
     */
    public void tact(CPuck pu)
    {
        int dx = 0;
        int dy = 0;
        switch(dir)
        {
        case PD_UP:
            dx = -30;
            dy = -150;
            break;

        case PD_DOWN:
            dx = 30;
            dy = 150;
            break;

        case PD_LEFT:
            dx = -120;
            dy = 0;
            break;

        case PD_RIGHT:
            dx = 120;
            dy = 0;
            break;
        }
        pu.x = x + dx;
        pu.y = y + dy;
    }

    /**
     * Referees always use aiReferee; others use aiOwn while ownAI is set, else their role AI.
     */
    public void tactAI(byte minPl, CPlayer[] pl, CPuck pu)
    {
        switch(type)
        {
        case TYPE_ATTACKER:
            if(ownAI)
                aiOwn(minPl, pl, pu);
            else
            	aiAttacker(minPl, pl, pu);
            break;

        case TYPE_DEFENDER:
            if(ownAI)
                aiOwn(minPl, pl, pu);
            else
            	aiDefender(minPl, pl, pu);
            break;

        case TYPE_GOALKEEPER:
            if(ownAI)
                aiOwn(minPl, pl, pu);
            else
            	aiGoalkeeper(pl, pu);
            break;

        case TYPE_REFEREE:
        	aiReferee(pl, pu);
            break;
        }
    }

    /**
     * Pins the goalkeeper to its line, y 510 for the top side and 5490 otherwise, with x in
     * 1302..1697; any save or kick pose returns to GM_STAY after one animation cycle.
     */
    private void tactGoalkeeper()
    {
        if(teamTop)
            y = 510;
        else
            y = 5490;
        if(x < 1302)
            x = 1302;
        else
        if(x > 1697)
            x = 1697;
        switch(move)
        {
        default:
            break;

        case GM_STAY:
        	animation();
            break;

        case GM_KICK:
            if(animation())
            	setMove(GM_STAY);
            break;

        case GM_LOW_DEFENCE:
            if(animation())
            	setMove(GM_STAY);
            break;

        case GM_DEFENCE:
            if(animation())
            	setMove(GM_STAY);
            break;
        }
    }

    private void tactPlayer(CPuck pu)
    {
        switch(move)
        {
        default:
            break;

        // Skating frames run only while moving; standing still shows frame 0.
        case PM_EMPTY:
        case PM_CAPTURED:
            if(VSp.abs() > 0)
                animation();
            else
                animFrame = 0;
            break;

        // After the kick or tackle animation the player shows carrying (GM_KICK) if it ended up
        // with the puck, else empty.
        case PM_KICK:
            if(animation())
                if(pu.user == this)
                	setMove(GM_KICK);
                else
                	setMove(GM_STAY);
            break;

        case PM_WIN:
            animation();
            break;

        // A fall plays once, holds frame 1 (its last) for 10 steps and then stands, braking by 4
        // per step throughout.
        case PM_FALL:
            if(waitTimer <= 0)
            {
                if(animation())
                {
                    waitTimer = 10;
                    animFrame = 1;
                }
            } else
            {
                waitTimer--;
                if(waitTimer == 0)
                	setMove(GM_STAY);
            }
            VSp.setAbs(VSp.abs() - 4);
            break;
        }
    }

    private void tactReferee()
    {
        switch(move)
        {
        default:
            break;

        case RM_WASHER:
            if(animation())
            	setMove(GM_STAY);
            break;

        // The penalty sign plays once, holds frame 0 for 10 steps, then returns to RM_MOVE
        // (GM_STAY has the same value).
        case RM_PENALTY:
            if(waitTimer <= 0)
            {
                if(animation())
                {
                    waitTimer = 10;
                    animFrame = 0;
                }
            } else
            {
                waitTimer--;
                if(waitTimer == 0)
                	setMove(GM_STAY);
            }
            break;
        }
    }

    /**
     * With a loose puck within 180 the player passes it on. Against a non-goalkeeper holder within
     * 270 the tackle works when |rand % 150| exceeds 10 times the holder team's teamStat[... * 3 +
     * 1]; a stat of 5 needs over 50, so 99 of 150 values. The tackle pose plays either way.
     */
    public void takeOff(CPlayer[] pl, CPuck pu)
    {
        if(pu.user == null)
        {
            if(CVector.dist(x, y, pu.x, pu.y) <= 180)
            	pass(pl, pu);
        } else
        if(pu.user.type != 2 && CVector.dist(x, y, pu.user.x, pu.user.y) <= 270
                && Math.abs(CGame.rand.nextInt() % 150) > 10 * CGame.teamStat[pu.user.team * 3 + 1])
        {
            // A successful tackle knocks the holder over 30% of the time from behind the holder's
            // aim (cosAngle below 0), 10% otherwise, marking foulDone; the puck is taken in both
            // cases.
            if(pu.user.aim.cosAngle(x - pu.user.x, y - pu.user.y) < 0)
            {
                if(Math.abs(CGame.rand.nextInt() % 100) < 30)
                {
                    pu.user.setMove(PM_FALL);
                    foulDone = true;
                }
            } else
            if(Math.abs(CGame.rand.nextInt() % 100) < 10)
            {
                pu.user.setMove(PM_FALL);
                foulDone = true;
            }
            capturePuck(pu.user, pu);
        }
        switch(type)
        {
        default:
            break;

        case TYPE_ATTACKER:
        case TYPE_DEFENDER:
        	setMove(GM_LOW_DEFENCE);
            break;

        case TYPE_GOALKEEPER:
        	setMove(GM_KICK);
            break;
        }
    }

    /**
     * Sets the zone target only when it is more than 240 away; nearer, any earlier target stays.
     */
    private void setTarget(int aimX, int aimY)
    {
        if(CVector.dist2(x, y, aimX, aimY) > 57600)
        {
            targetX = aimX;
            targetY = aimY;
            hasTarget = true;
        }
    }

    /**
     * Steers toward (aimX, aimY) by adding 5 per axis in one of eight directions, unless
     * avoidBorders already steered. A target behind a goal line near x 1500 becomes a point beside
     * the goal (x 1055 or 1945) while the player is within 400 in front of that line, and nearWall
     * tells the role AI not to push it back from the end.
     */
    private void goTo(int aimX, int aimY, CPuck pu)
    {
        nearWall = false;
        if(avoidBorders());
        else
        {
            if(Math.abs(aimX - 1500) < 225)
                if(aimY < 400)
                {
                    if(y > 400 && y < 800)
                    {
                        if(x > 1500)
                            aimX = 1945;
                        else
                            aimX = 1055;
                        nearWall = true;
                    }
                } else
                if(aimY > 5600 && y < 5600 && y > 5200)
                {
                    if(x > 1500)
                        aimX = 1945;
                    else
                        aimX = 1055;
                    nearWall = true;
                }
            // Example: dx 100, dy -300 gives 100 < 126, so straight up; dx 200 gives 200 > 126 but
            // 84 < 300, so up and to the right.
            int dx = aimX - x;
            int dy = aimY - y;
            int adx = Math.abs(dx);
            int ady = Math.abs(dy);
            // 108/256 is roughly tan(22.5 deg): picks one of eight move directions
            if(dy < 0)
                if(adx < (ady * 108 >> 8))
                	addSpeed(0, -5);
                else
                if((adx * 108 >> 8) > ady)
                {
                    if(dx > 0)
                    	addSpeed(5, 0);
                    else
                    	addSpeed(-5, 0);
                } else
                if(dx > 0)
                	addSpeed(5, -5);
                else
                	addSpeed(-5, -5);
            else
            if(adx < (ady * 108 >> 8))
            	addSpeed(0, 5);
            else
            if((adx * 108 >> 8) > ady)
            {
                if(dx > 0)
                	addSpeed(5, 0);
                else
                	addSpeed(-5, 0);
            } else
            if(dx > 0)
            	addSpeed(5, 5);
            else
            	addSpeed(-5, 5);
            // Brakes by 6 within 330 of the target (108900 = 330 squared) while the puck is loose,
            // so the player does not skate past it.
            if(pu.user == null && (dx * dx + dy * dy) < 108900 && VSp.abs() > 20)
                VSp.setAbs(VSp.abs() - 6);
        }
    }
}
