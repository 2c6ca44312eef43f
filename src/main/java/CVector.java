/**
 * Integer 2D vector for speeds, aims and distances in rink units. cos is the heading's cosine on
 * a 1000 scale, kept by setDir.
 */
public class CVector
{
    public int vx;
    public int vy;
    public int cos;

    public CVector()
    {
        vx = 0;
        vy = 0;
        cos = 0;
    }

    /**
     * Sets the components, shortened to length max when longer. A zero vector keeps the old cos.
     */
    public void setDir(int x, int y, int max)
    {
        vx = x;
        vy = y;
        int len = abs();
        if(len > max)
        {
            vx = (int)(((long)x * max) / len);
            vy = (int)(((long)y * max) / len);
        }
        if(len != 0)
            cos = (int)(((long)x * 1000) / len);
    }

    /**
     * Keeps the heading at length len; len 0 or less gives the zero vector.
     */
    public void setAbs(int len)
    {
        int cur = abs();
        if(len <= 0 || cur == 0)
        {
            vx = 0;
            vy = 0;
            return;
        }
        vx = (int)(((long)vx * len) / cur);
        vy = (int)(((long)vy * len) / cur);
    }

    public int abs()
    {
        return abs(vx, vy);
    }

    public static int abs(int dx, int dy)
    {
        return sqrt((long)dx * dx + (long)dy * dy);
    }

    public static int dist(int x1, int y1, int x2, int y2)
    {
        return abs(x2 - x1, y2 - y1);
    }

    public static int dist2(int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    /**
     * Integer square root, rounded down (Newton's method).
     */
    public static int sqrt(long n)
    {
        if(n <= 0L)
            return 0;
        long r = n;
        long q = (r + 1L) >> 1;
        while(q < r)
        {
            r = q;
            q = (r + n / r) >> 1;
        }
        return (int)r;
    }

    public static int sMul(int ax, int ay, int bx, int by)
    {
        return ax * bx + ay * by;
    }

    public static int vMul(int ax, int ay, int bx, int by)
    {
        return ax * by - ay * bx;
    }

    /**
     * Cosine (1000 scale) of the angle between this vector and (dx, dy); 0 when either is zero.
     */
    public int cosAngle(int dx, int dy)
    {
        long len = (long)abs() * abs(dx, dy);
        if(len == 0L)
            return 0;
        return (int)((((long)vx * dx + (long)vy * dy) * 1000L) / len);
    }

    public int getVX(int len)
    {
        int cur = abs();
        return cur != 0 ? (int)(((long)vx * len) / cur) : 0;
    }

    public int getVY(int len)
    {
        int cur = abs();
        return cur != 0 ? (int)(((long)vy * len) / cur) : 0;
    }
}
