/*
 * An axis-aligned rectangle with normalized corners and inclusive overlap tests; an empty
 * rectangle holds Integer.MIN_VALUE in every field.
 */
package com.fs.arpg;

public final class Rect
{

    private int left;
    private int top;
    private int right;
    private int bottom;

    public Rect()
    {
        clear();
    }

    public Rect(int i, int j, int k, int l)
    {
        set(i, j, k, l);
    }

    public final void set(int i, int j, int k, int l)
    {
        // Corners may come in either order: set(10,0,0,5) stores left 0, right 10, top 0, bottom
        // 5.
        if(i < k)
        {
            left = i;
            right = k;
        } else
        {
            left = k;
            right = i;
        }
        if(j < l)
        {
            top = j;
            bottom = l;
        } else
        {
            top = l;
            bottom = j;
        }
    }

    public final void clear()
    {
        bottom = 0x80000000;
        top = 0x80000000;
        right = 0x80000000;
        left = 0x80000000;
    }

    public final boolean isEmpty()
    {
        // Only left is compared with the marker that clear writes.
        return left == 0x80000000;
    }

    public final void translate(int i, int j)
    {
        if(left == 0x80000000)
            return;
        left += i;
        right += i;
        top += j;
        bottom += j;
    }

    public final boolean intersects(Rect rect)
    {
        // Touching edges count: (0,0,10,10) and (10,5,20,15) share x = 10 and intersect.
        return !isEmpty() && !rect.isEmpty() && left <= rect.right && rect.left <= right && top <= rect.bottom && rect.top <= bottom;
    }

    public final int height()
    {
        return bottom - top;
    }
}
