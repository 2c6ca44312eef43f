import javax.microedition.lcdui.Graphics;

/**
 * The puck in rink units (3000 x 6000). A free puck slides with friction 1 a tick, rebounds off
 * the boards (corners rounded at radius 800) and the goal frames (CGame.line segments 2..11), and
 * scores when it crosses a goal mouth (segments 0 and 1) into the net.
 */
public class CPuck
{
    public int x;
    public int y;
    public CPlayer user;
    public int capturecnt;
    public boolean visible;
    private CVector speed;
    private CPlayer lastUser;
    private short replayX[];
    private short replayY[];

    public CPuck()
    {
        x = 1500;
        y = 3000;
        user = null;
        capturecnt = 0;
        visible = false;
        speed = new CVector();
        lastUser = null;
        replayX = new short[CGame.replayTacts];
        replayY = new short[CGame.replayTacts];
    }

    /**
     * Frees the puck and sends it along (vx, vy) at the given speed; kicker is its last user.
     */
    public void setSpeed(int vx, int vy, int speed, CPlayer kicker)
    {
        user = null;
        lastUser = kicker;
        this.speed.setDir(vx, vy, Integer.MAX_VALUE);
        this.speed.setAbs(speed);
    }

    /**
     * One tick of a free puck; true on the tick it goes into a goal.
     */
    public boolean tact()
    {
        int nx = x + speed.vx;
        int ny = y + speed.vy;
        // the first segment that the path crosses: the mouths score, the frames rebound
        int hit = -1;
        long hitT = 1001L;
        for(byte li = 0; li < CGame.lineCount; li++)
        {
            int bx = CGame.line[li << 2];
            int by = CGame.line[(li << 2) + 1];
            int ex = CGame.line[(li << 2) + 2];
            int ey = CGame.line[(li << 2) + 3];
            long t = by == ey ? crossAt(y, ny, by, x, nx, bx, ex) : crossAt(x, nx, bx, y, ny, by, ey);
            if(t < hitT)
            {
                // a mouth counts only when crossed into its net
                if(li == 0 && speed.vy >= 0 || li == 1 && speed.vy <= 0)
                    continue;
                hit = li;
                hitT = t;
            }
        }

        if(hit == 0 || hit == 1)
        {
            x += (int)((speed.vx * hitT) / 1000L);
            y = CGame.line[(hit << 2) + 1] + (hit == 0 ? -60 : 60);
            return true;
        }
        if(hit != -1)
            if(CGame.line[(hit << 2) + 1] == CGame.line[(hit << 2) + 3])
            {
                ny = (CGame.line[(hit << 2) + 1] << 1) - ny;
                speed.vy = -speed.vy;
            } else
            {
                nx = (CGame.line[hit << 2] << 1) - nx;
                speed.vx = -speed.vx;
            }
        x = nx;
        y = ny;
        keepInField();
        speed.setAbs(speed.abs() - 1);
        if(lastUser != null && CVector.dist(x, y, lastUser.x, lastUser.y) > CPlayer.rCap)
            lastUser = null;
        return false;
    }

    /**
     * Where the path from a0 to a1 crosses the line a = la, in thousandths of the path, when the
     * other coordinate (b0 to b1) is then within lb0..lb1; 1001 when it does not.
     */
    private static long crossAt(int a0, int a1, int la, int b0, int b1, int lb0, int lb1)
    {
        if(a0 == a1 || (a0 < la) == (a1 < la))
            return 1001L;
        long t = ((long)(la - a0) * 1000L) / (a1 - a0);
        long b = b0 + ((b1 - b0) * t) / 1000L;
        return b >= lb0 && b <= lb1 ? t : 1001L;
    }

    /**
     * Boards and rounded corners: the puck is put back on the rink and the velocity component
     * against the surface is reversed.
     */
    private void keepInField()
    {
        if(x < 0)
        {
            x = -x;
            if(speed.vx < 0)
                speed.vx = -speed.vx;
        }
        if(x > CGame.fw)
        {
            x = (CGame.fw << 1) - x;
            if(speed.vx > 0)
                speed.vx = -speed.vx;
        }
        if(y < 0)
        {
            y = -y;
            if(speed.vy < 0)
                speed.vy = -speed.vy;
        }
        if(y > CGame.fh)
        {
            y = (CGame.fh << 1) - y;
            if(speed.vy > 0)
                speed.vy = -speed.vy;
        }
        int cx = x < CGame.fr ? CGame.fr : x > CGame.fw - CGame.fr ? CGame.fw - CGame.fr : x;
        int cy = y < CGame.fr ? CGame.fr : y > CGame.fh - CGame.fr ? CGame.fh - CGame.fr : y;
        int dx = x - cx;
        int dy = y - cy;
        int d = CVector.abs(dx, dy);
        if(d > CGame.fr)
        {
            x = cx + (dx * CGame.fr) / d;
            y = cy + (dy * CGame.fr) / d;
            int vn = CVector.sMul(speed.vx, speed.vy, dx, dy);
            if(vn > 0)
            {
                speed.vx -= (int)((2L * vn * dx) / ((long)d * d));
                speed.vy -= (int)((2L * vn * dy) / ((long)d * d));
            }
        }
    }

    /**
     * False only for the last kicker while the puck is still within his reach.
     */
    public boolean checkLastUser(CPlayer p)
    {
        return p != lastUser;
    }

    public boolean stopped()
    {
        return user != null || speed.vx == 0 && speed.vy == 0;
    }

    /**
     * The puck stops in the net.
     */
    public void goal()
    {
        setSpeed(0, 0, 0, null);
    }

    public boolean isCaught(int defence)
    {
        return Math.abs(CGame.rand.nextInt() % 100) < 40 + 4 * defence;
    }

    public int getUserType()
    {
        return user != null ? user.type : -1;
    }

    public void getReplayValues(short i, boolean shift)
    {
        if(shift)
        {
            System.arraycopy(replayX, 1, replayX, 0, CGame.replayTacts - 1);
            System.arraycopy(replayY, 1, replayY, 0, CGame.replayTacts - 1);
            i = CGame.replayTacts - 1;
        }
        replayX[i] = (short)x;
        replayY[i] = (short)y;
    }

    public void setReplayValues(int i)
    {
        x = replayX[i];
        y = replayY[i];
    }

    public void draw(int sx, int sy, Graphics g)
    {
        if(visible)
        {
            g.setColor(0);
            g.fillArc(sx - 3, sy - 2, 6, 4, 0, 360);
        }
    }
}
