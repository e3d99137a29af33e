package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A positioned animation: one action (entry) of a loaded GameMap, played frame by frame. A frame
 * is a cell of the map's sheet image whose anchor point is drawn at (x, y).
 */
public class Sprite {

    /**
     * Scratch rectangle for callers that need a box only for a moment.
     */
    static Rect tmpRect = new Rect();

    public int x;
    public int y;
    /**
     * The loaded animation and its sheet image.
     */
    GameMap map;
    /**
     * Current action of map.
     */
    short entry;
    /**
     * Frame index inside the current action.
     */
    byte frame;
    /**
     * Ticks spent on the current frame.
     */
    private int time;
    /**
     * 0 stops on the last frame (then isFinished() is true), 1 starts the action over.
     */
    int loopMode;

    public void paint(Graphics g, int vx, int vy)
    {
        drawSprite(g, vx, vy);
    }

    /**
     * Draws the current frame with the view origin at (vx, vy).
     */
    public final void drawSprite(Graphics g, int vx, int vy)
    {
        GameMap m = map;
        int cell = m.cells[entry][frame];
        // Cells go row by row: cell 7 with 3 columns is column 1, row 2.
        int columns = m.sheet.getWidth() / m.cellWidth;
        // The anchor lands at (x - vx, y - vy); 16 | 4 is TOP|LEFT.
        g.drawRegion(m.sheet, (cell % columns) * m.cellWidth, (cell / columns) * m.cellHeight, m.cellWidth, m.cellHeight, 0, x - vx - m.anchorX, y - vy - m.anchorY, 16 | 4);
    }

    /**
     * One animation tick.
     */
    public void update()
    {
        animate();
    }

    /**
     * Frame step called by update(); Actor and Player2 override it to fire the frame events.
     */
    void animate()
    {
        nextFrame();
    }

    /**
     * Called by nextFrame() once the last frame of the action has run its time.
     */
    void onActionEnd()
    {
    }

    /**
     * Counts one tick on the current frame and moves on when its duration is over. After the last
     * frame the action starts over (loopMode 1) or stays finished, and onActionEnd() runs.
     */
    public final void nextFrame()
    {
        // A finished action stays on its last frame and onActionEnd is not called again.
        if(isFinished())
            return;
        time++;
        // Every frame takes at least one tick, even with a duration of 0.
        if(time < map.durations[entry][frame])
            return;
        if(frame < map.cells[entry].length - 1)
        {
            frame++;
            time = 0;
            return;
        }
        // Looping restarts before onActionEnd, so the callback sees frame 0.
        if(loopMode == 1)
            refresh();
        // Without looping, isFinished is now true, so this runs once per play.
        onActionEnd();
    }

    public final boolean isFinished()
    {
        return frame == map.cells[entry].length - 1 && time >= map.durations[entry][frame];
    }

    /**
     * Restarts the current action at its first frame.
     */
    public final void refresh()
    {
        frame = 0;
        time = 0;
    }

    /**
     * The cell of the current frame, relative to (x, y); callers translate it.
     */
    public final void getBounds(Rect rect)
    {
        // Left, top, right, bottom: a 32x48 cell anchored at 16, 40 gives -16, -40, 16, 8.
        rect.set(-map.anchorX, -map.anchorY, map.cellWidth - map.anchorX, map.cellHeight - map.anchorY);
    }

    public final void getHitBox(Rect rect)
    {
        getBox(rect, 1, 0);
    }

    public final void getAttackBox(Rect rect)
    {
        getBox(rect, 2, 4);
    }

    /**
     * Box at boxes[entry][frame * 8 + at .. + 3], relative to (x, y) like getBounds; cleared when
     * the frame's flags lack the bit.
     */
    private void getBox(Rect rect, int bit, int at)
    {
        if((map.flags[entry][frame] & bit) == 0)
        {
            rect.clear();
            return;
        }
        short[] box = map.boxes[entry];
        // Eight values per frame: offset 0 for the hit box, 4 for the attack box.
        int i = (frame << 3) + at;
        rect.set(box[i], box[i + 1], box[i + 2], box[i + 3]);
    }

    /**
     * Drops the animation from the loader's cache and from this sprite.
     */
    public void dispose()
    {
        // The sheet image stays cached; other sprites on this map keep their reference.
        ResourceLoader.getInstance().remove(map);
        // The sprite cannot be drawn or updated after this.
        map = null;
    }
}
