/*
 * Runs the screens outside the match as a state machine on type. keyPressed moves the cursor,
 * cycles the team on offer or calls choose and pickTeam, and those change screen through setType,
 * which resets the cursor and friendly step and reloads the menu images once they have been freed.
 * draw renders by type. The loading type does its work inside draw: it frees the menu images,
 * loads the game's images and switches to the match, after which CCanvas draws the game instead of
 * this class.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * The screens around the match: main menu, team choice, friendly, settings, pause, the
 * championship table, the loading step and the match view. CCanvas draws the current screen
 * every frame and hands it the keys outside the match.
 */
public class CMenu
{
    /**
     * Screen codes held in type. draw and keyPressed switch on them, and main, settings and pause
     * all fall to the item list.
     */
    public static final byte MT_MAIN = 0;
    public static final byte MT_CHAMPIONSHIP = 1;
    public static final byte MT_SETTINGS = 2;
    public static final byte MT_LOADING = 3;
    public static final byte MT_MATCH = 4;
    public static final byte MT_FRIENDLY = 7;
    public static final byte MT_PAUSE = 11;
    public static final byte MT_TABLE = 12;
    /**
     * Also shown by CCanvas.drawLoadingBar.
     */
    public static final String TEXT_LOADING = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...";
    /**
     * Order matches the cases 0..3 of choose(MT_MAIN, i).
     */
    private static final String mainItems[] = {
        "\u0427\u0435\u043c\u043f\u0438\u043e\u043d\u0430\u0442", "\u0422\u043e\u0432\u0430\u0440\u0438\u0449\u0435\u0441\u043a\u0438\u0439 \u043c\u0430\u0442\u0447", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "\u0412\u044b\u0445\u043e\u0434"
    };
    /**
     * Index 0 resumes the match, index 1 releases it and returns to the main menu.
     */
    private static final String pauseItems[] = {
        "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", "\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e"
    };
    /**
     * Indexed by a flag: 0 for false, 1 for true.
     */
    private static final String onOff[] = {
        "\u0432\u044b\u043a\u043b", "\u0432\u043a\u043b"
    };
    /**
     * Sounds and Replay are flipped by settings items 0 and 2.
     */
    public boolean Sounds;
    public boolean Replay;
    /**
     * Stays null until it is assigned from outside this class, and setVolume does nothing while it
     * is null.
     */
    public VolumeControl sndVolume;
    /**
     * Volume level 0..100 in steps of 20.
     */
    private int volume;
    public byte type;
    /**
     * Cursor index into the current items() list, reset to 0 by setType.
     */
    private byte item;
    /**
     * Index of the team on offer, kept in 0..teamCount-1 by modular stepping. setType does not
     * reset it, so the last choice carries over between screens.
     */
    private byte team;
    /**
     * Friendly match: 0 while the user picks his team, 1 while he picks the opponent.
     */
    private byte step;
    private CCanvas canvas;
    private CMidlet midlet;
    private Image background;
    private Image row;

    public CMenu(CCanvas canvas, CMidlet midlet)
    {
        this.canvas = canvas;
        this.midlet = midlet;
        Sounds = true;
        Replay = true;
        sndVolume = null;
        volume = 60;
        type = MT_MAIN;
        item = 0;
        team = 0;
        step = 0;
    }

    /**
     * Called after every volume change, so the control follows the value shown on the settings
     * screen.
     */
    public void setVolume()
    {
        if(sndVolume != null)
            sndVolume.setLevel(volume);
    }

    public void loadImages()
    {
        try
        {
            background = Image.createImage("/img/menu/background.png");
            row = Image.createImage("/img/menu/row.png");
        }
        catch(Exception exception)
        {
            System.err.println((new StringBuffer("CMenu.loadImages(): ")).append(exception.toString()).toString());
        }
    }

    /**
     * Menu images are loaded only when row is null, which happens once the loading step has freed
     * them, and never for the loading or match screens. Example: table, FIRE, loading frees them,
     * match; a later pause reloads them.
     */
    public void setType(byte type)
    {
        item = 0;
        step = 0;
        if(type != MT_MATCH && type != MT_LOADING && row == null)
            loadImages();
        this.type = type;
    }

    public boolean inMatch()
    {
        return type == MT_MATCH;
    }

    /**
     * Draws the current screen. The loading step runs here, on the frame's thread, so that the
     * loading bar shows.
     */
    public void draw()
    {
        // The menu images are dropped and memory collected before the game's images load, so both
        // sets are never held together. The early return is needed because background is now null.
        if(type == MT_LOADING)
        {
            background = null;
            row = null;
            CCanvas.cleanMem();
            canvas.game.loadPlayerImages();
            canvas.game.loadImages();
            setType(MT_MATCH);
            return;
        }
        // Full clip, so the background covers the whole buffer whatever clip earlier drawing left.
        canvas.scrGrap.setClip(0, 0, CCanvas.WIDTH, CCanvas.HEIGHT);
        canvas.scrGrap.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch(type)
        {
        case MT_CHAMPIONSHIP:
        case MT_FRIENDLY:
            drawTeam();
            break;

        case MT_TABLE:
            canvas.game.drawGroup(row);
            break;

        default:
            drawItems(items());
            break;
        }
    }

    /**
     * The settings list is rebuilt on each call so its text shows the current values.
     */
    private String[] items()
    {
        switch(type)
        {
        case MT_SETTINGS:
            String settings[] = {
                (new StringBuffer("\u0417\u0432\u0443\u043a: ")).append(onOff[Sounds ? 1 : 0]).toString(),
                (new StringBuffer("\u0413\u0440\u043e\u043c\u043a\u043e\u0441\u0442\u044c: ")).append(volume).toString(),
                (new StringBuffer("\u041f\u043e\u0432\u0442\u043e\u0440 \u0433\u043e\u043b\u0430: ")).append(onOff[Replay ? 1 : 0]).toString(),
                "\u041d\u0430\u0437\u0430\u0434"
            };
            return settings;

        case MT_PAUSE:
            return pauseItems;
        }
        return mainItems;
    }

    private void drawItems(String text[])
    {
        int h = row.getHeight();
        // Centres the block of rows, e.g. 4 items with row height 20 give y = (208 - 80) / 2 = 64.
        int y = (CCanvas.HEIGHT - text.length * h) >> 1;
        for(byte i = 0; i < text.length; i++)
        {
            canvas.scrGrap.drawImage(row, 0, y, Graphics.TOP | Graphics.LEFT);
            canvas.drawString(text[i], CCanvas.WIDTH >> 1, y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);
            if(i == item)
            {
                canvas.scrGrap.setColor(0xff8822);
                // A right-pointing cursor with its tip at x 16 marks the selected row.
                canvas.drawTriangle(16, y + (h >> 1), 3, 8);
            }
            y += h;
        }

    }

    /**
     * The team on offer: its full name between arrows and its three stats.
     */
    private void drawTeam()
    {
        // Layout: heading at y 30, name row at 60, then one stat line every row height plus 4.
        int h = row.getHeight();
        int y = 30;
        canvas.drawString(step == 0 ? "\u0412\u0430\u0448\u0430 \u043a\u043e\u043c\u0430\u043d\u0434\u0430" : "\u0421\u043e\u043f\u0435\u0440\u043d\u0438\u043a", CCanvas.WIDTH >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += 30;
        canvas.scrGrap.drawImage(row, 0, y, Graphics.TOP | Graphics.LEFT);
        // Two name entries per team; the second one is shown here.
        canvas.drawString(CGame.teamName[team * 2 + 1], CCanvas.WIDTH >> 1, y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);
        canvas.scrGrap.setColor(0xff8822);
        // Arrows at both edges point outward, matching LEFT and RIGHT cycling the team.
        canvas.drawTriangle(6, y + (h >> 1), 2, 8);
        canvas.drawTriangle(CCanvas.WIDTH - 6, y + (h >> 1), 3, 8);
        for(byte i = 0; i < CGame.teamStatCount; i++)
        {
            y += h + 4;
            canvas.drawString(CGame.teamStatName[i], 8, y, Graphics.TOP | Graphics.LEFT);
            // Stats are read with a stride of 3 per team.
            canvas.game.drawStatLine(130, y, 12, CGame.teamStat[team * 3 + i]);
        }

    }

    /**
     * Soft keys arrive as raw codes -7 and -6. Every other key is mapped to a game action first.
     */
    public void keyPressed(int key)
    {
        // the right soft key goes back a screen
        if(key == -7)
        {
            if(type == MT_PAUSE)
            {
                // The right soft key on pause resumes, just like choosing item 0.
                choose(MT_PAUSE, (byte)0);
                return;
            }
            // leaving the championship frees its match and kit images
            if(type == MT_TABLE)
                canvas.game.release(true, true);
            setType(MT_MAIN);
            return;
        }
        // The left soft key does nothing on these screens.
        if(key == -6)
            return;
        int action = canvas.getGameAction(key);
        switch(type)
        {
        case MT_MAIN:
        case MT_SETTINGS:
        case MT_PAUSE:
            // Wraps around: with n = 4, UP from item 0 gives (0 + 3) % 4 = 3.
            int n = items().length;
            if(action == Canvas.UP)
                item = (byte)((item + n - 1) % n);
            else
            if(action == Canvas.DOWN)
                item = (byte)((item + 1) % n);
            else
            if(action == Canvas.FIRE)
                choose(type, item);
            else
            if(type == MT_SETTINGS && item == 1 && (action == Canvas.LEFT || action == Canvas.RIGHT))
            {
                // LEFT and RIGHT clamp to 0..100, while FIRE on the same item cycles (see choose).
                volume = action == Canvas.LEFT ? Math.max(0, volume - 20) : Math.min(100, volume + 20);
                setVolume();
            }
            break;

        case MT_CHAMPIONSHIP:
        case MT_FRIENDLY:
            // Same wrap-around as the item cursor, over teamCount teams.
            if(action == Canvas.LEFT)
                team = (byte)((team + CGame.teamCount - 1) % CGame.teamCount);
            else
            if(action == Canvas.RIGHT)
                team = (byte)((team + 1) % CGame.teamCount);
            else
            if(action == Canvas.FIRE)
                pickTeam();
            break;

        case MT_TABLE:
            // When gameOver is set, FIRE switches straight to the match type without the loading
            // step. Otherwise the next championship game is set up, started and loaded.
            if(action == Canvas.FIRE)
                if(canvas.game.gameOver)
                {
                    setType(MT_MATCH);
                } else
                {
                    canvas.game.setType(CGame.GT_CHAMPIONSHIP);
                    canvas.game.start();
                    setType(MT_LOADING);
                }
            break;
        }
    }

    /**
     * The screen is passed in so the soft-key handler can run the pause choice without moving the
     * cursor.
     */
    private void choose(byte screen, byte i)
    {
        switch(screen)
        {
        case MT_MAIN:
            switch(i)
            {
            case 0:
                setType(MT_CHAMPIONSHIP);
                break;

            case 1:
                setType(MT_FRIENDLY);
                break;

            case 2:
                setType(MT_SETTINGS);
                break;

            case 3:
                // destroyApp stops the timer thread before the MIDlet reports itself destroyed.
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                break;
            }
            break;

        case MT_SETTINGS:
            switch(i)
            {
            case 0:
                Sounds = !Sounds;
                break;

            case 1:
                // Cycles 0, 20, ..., 100, then back to 0.
                volume = volume >= 100 ? 0 : volume + 20;
                setVolume();
                break;

            case 2:
                Replay = !Replay;
                break;

            case 3:
                setType(MT_MAIN);
                break;
            }
            break;

        case MT_PAUSE:
            if(i == 0)
            {
                canvas.game.pause();
                setType(MT_MATCH);
            } else
            {
                // Quitting a match frees its images just as leaving the table does.
                canvas.game.release(true, true);
                setType(MT_MAIN);
            }
            break;
        }
    }

    /**
     * A championship takes one pick, starts a new tournament and shows its table. A friendly takes
     * two picks, with step telling the user's team from the opponent, and then starts match type 0
     * through the loading screen.
     */
    private void pickTeam()
    {
        CGame game = canvas.game;
        if(type == MT_CHAMPIONSHIP)
        {
            game.teamPlayer = team;
            game.gameOver = false;
            game.newGame();
            setType(MT_TABLE);
        } else
        if(step == 0)
        {
            game.teamPlayer = team;
            step = 1;
        } else
        {
            game.teamEnemy = team;
            game.matchType = 0;
            game.setType(CGame.GT_FRIENDLY);
            game.start();
            setType(MT_LOADING);
        }
    }
}
