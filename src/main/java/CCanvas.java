import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Full-screen canvas: everything is drawn into a 176 x 208 off-screen image (scrGrap), which
 * paint() puts on the screen. Keys go to the game during a match and to the menu otherwise.
 */
public class CCanvas extends Canvas
{
    public static final int WIDTH = 176;
    public static final int HEIGHT = 208;
    /**
     * Frame interval in milliseconds that CTimer sleeps out.
     */
    public static final int FRAME_TIME = 40;
    public Graphics scrGrap;
    public char chars[];
    public int hFont;
    public CMenu menu;
    public CGame game;
    private Image buffer;
    private Font font;
    private static final int crcTable[] = new int[256];

    static
    {
        for(int n = 0; n < 256; n++)
        {
            int c = n;
            for(int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
            crcTable[n] = c;
        }
    }

    public CCanvas(CMidlet midlet)
    {
        setFullScreenMode(true);
        buffer = Image.createImage(WIDTH, HEIGHT);
        scrGrap = buffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        hFont = font.getHeight();
        chars = new char[4];
        menu = new CMenu(this, midlet);
        game = new CGame(this, menu);
        menu.setType(CMenu.MT_MAIN);
    }

    /**
     * One frame: the match or the menu, then the buffer goes to the screen.
     */
    public int draw()
    {
        if(menu.inMatch())
            game.draw();
        else
            menu.draw();
        repaint();
        serviceRepaints();
        return FRAME_TIME;
    }

    public void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int key)
    {
        if(!menu.inMatch())
            menu.keyPressed(key);
        else
        if(key == -6 || key == -7)
            game.commandAction(true);
        else
            game.keyPressed(key);
    }

    protected void keyReleased(int key)
    {
        if(menu.inMatch())
            game.keyReleased(key);
    }

    /**
     * White text in the canvas font. VCENTER, which MIDP text does not take, centres the line on
     * y.
     */
    public void drawString(String s, int x, int y, int anchor)
    {
        drawChars(s.toCharArray(), 0, s.length(), x, y, anchor);
    }

    public void drawChars(char c[], int off, int len, int x, int y, int anchor)
    {
        if((anchor & Graphics.VCENTER) != 0)
        {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= hFont >> 1;
        }
        scrGrap.setFont(font);
        scrGrap.setColor(0xffffff);
        scrGrap.drawChars(c, off, len, x, y, anchor);
    }

    /**
     * Filled triangle in the current colour, tip at (x, y), pointing dir (0 up, 1 down, 2 left, 3
     * right), size px long.
     */
    public void drawTriangle(int x, int y, int dir, int size)
    {
        int h = size >> 1;
        switch(dir)
        {
        case 0:
            scrGrap.fillTriangle(x, y, x - h, y + size, x + h, y + size);
            break;

        case 1:
            scrGrap.fillTriangle(x, y, x - h, y - size, x + h, y - size);
            break;

        case 2:
            scrGrap.fillTriangle(x, y, x + size, y - h, x + size, y + h);
            break;

        case 3:
            scrGrap.fillTriangle(x, y, x - size, y - h, x - size, y + h);
            break;
        }
    }

    /**
     * Draws the progress bar and shows it at once.
     */
    public void drawLoadingBar(int percent)
    {
        int w = 120;
        int x = (WIDTH - w) >> 1;
        int y = HEIGHT >> 1;
        scrGrap.setClip(0, 0, WIDTH, HEIGHT);
        scrGrap.setColor(0);
        scrGrap.fillRect(0, 0, WIDTH, HEIGHT);
        drawString(CMenu.TEXT_LOADING, WIDTH >> 1, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
        scrGrap.drawRect(x, y, w, 8);
        scrGrap.setColor(0xff8822);
        scrGrap.fillRect(x + 2, y + 2, ((w - 3) * percent) / 100, 5);
        repaint();
        serviceRepaints();
    }

    /**
     * Cuts a sheet into cols x rows equal frames, row by row.
     */
    public static Image[] loadSprites(Image sheet, int cols, int rows)
    {
        int w = sheet.getWidth() / cols;
        int h = sheet.getHeight() / rows;
        Image frames[] = new Image[cols * rows];
        for(int j = 0; j < rows; j++)
        {
            for(int i = 0; i < cols; i++)
                frames[j * cols + i] = Image.createImage(sheet, i * w, j * h, w, h, Sprite.TRANS_NONE);

        }

        return frames;
    }

    public static void cleanMem()
    {
        System.gc();
    }

    /**
     * Loads an indexed PNG with palette entries 0..3 replaced by the team's kit shades
     * (CGame.plcolors[team][part]), the PLTE chunk's CRC written anew.
     */
    public Image imageColorsChange(int team, int part, String res)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream(res);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for(int b = in.read(); b != -1; b = in.read())
                out.write(b);

            in.close();
            byte data[] = out.toByteArray();
            int len = data.length;
            // chunks follow the 8-byte signature: length, type, data, CRC
            int pos = 8;
            while(pos + 8 <= len)
            {
                int size = readInt(data, pos);
                if(data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E')
                {
                    for(int i = 0; i < 4; i++)
                    {
                        for(int c = 0; c < 3; c++)
                            data[pos + 8 + i * 3 + c] = CGame.plcolors[team][part][i][c];

                    }

                    int crc = 0xffffffff;
                    for(int i = pos + 4; i < pos + 8 + size; i++)
                        crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);

                    crc = ~crc;
                    for(int i = 0; i < 4; i++)
                        data[pos + 8 + size + i] = (byte)(crc >>> (24 - (i << 3)));

                    break;
                }
                pos += size + 12;
            }
            return Image.createImage(data, 0, len);
        }
        catch(Exception exception)
        {
            System.err.println((new StringBuffer("CCanvas.imageColorsChange(): ")).append(exception.toString()).toString());
        }
        return null;
    }

    private static int readInt(byte data[], int pos)
    {
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
    }
}
