/*
 * Walks an actor along a waypoint path in axis-aligned steps, on top of the frame handling
 * inherited from Sprite. startMove stores the path and picks the first direction. Each step call
 * then moves by tolerance along one axis, turns once that axis lines up, and hands the actor and
 * its target point to one of three Game layers. Turns go through advance, while path start, path
 * end and map switches go through reset, which also reloads the sprite.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public abstract class Actor2 extends Sprite {

    boolean flag;
    int state = 2;
    int moveTimer;
    /**
     * Serves both as the distance moved per step and as the snap distance: an axis closer than
     * tolerance to the waypoint counts as reached.
     */
    int tolerance;
    /**
     * Codes as offset uses them: 0 decreases y, 1 increases y, 2 decreases x, 3 increases x.
     */
    int direction = 1;
    int speed;
    int pathTick;
    boolean moving;
    private DialogListener route;
    private int[] pathX;
    private int[] pathY;
    private int pathIndex;
    boolean paused;
    Movement mapSink;
    GameMap pendingMap;
    short pendingEntry;
    DialogListener listener;
    boolean visible = true;
    int targetX;
    int targetY;
    boolean blocked;
    boolean hasPending;
    boolean waiting;
    public String name;
    boolean active;
    int hp;
    int maxHp;
    int attack;
    int comboStep;
    boolean halted;

    /**
     * pathX and pathY must be non-empty and of equal length; the arrays are kept by reference.
     */
    public final void startMove(DialogListener route, int[] pathX, int[] pathY)
    {
        moving = true;
        this.route = route;
        this.pathX = pathX;
        this.pathY = pathY;
        pathIndex = 0;
        int i;
        // An exact x match starts vertically, otherwise horizontally; from (10,20) toward (10,50)
        // the direction is 1, toward (4,50) it is 2.
        if(x == pathX[pathIndex])
        {
            if(y < pathY[pathIndex])
                i = 1;
            else
                i = 0;
        } else
        if(x < pathX[pathIndex])
            i = 3;
        else
            i = 2;
        direction = i;
        state = 1;
        reset();
    }

    public void onStart()
    {
    }

    public final void update()
    {
        if(listener != null)
            listener.onCallback(this);
        if(paused)
            return;
        // pendingMap is cleared before reset because reset reaches update again through
        // prepareMove; with it still set the switch would repeat without end.
        if(hasPending && pendingMap != null)
        {
            map = pendingMap;
            entry = pendingEntry;
            pendingMap = null;
            paused = false;
            refresh();
            reset();
        }
        super.update();
    }

    public void onEnd()
    {
    }

    public final void step(boolean flag, boolean flag1)
    {
        int i = Math.abs(x - pathX[pathIndex]);
        int j = Math.abs(y - pathY[pathIndex]);
        // Closer than tolerance on both axes, the target snaps onto the waypoint and the distances
        // are zeroed so the arrival checks below fire.
        if(i < tolerance && j < tolerance)
        {
            targetX = pathX[pathIndex];
            targetY = pathY[pathIndex];
            i = 0;
            j = 0;
        }
        if(i == 0 && j == 0 && pathIndex == pathX.length - 1)
        {
            dispatchStep(this, targetX, targetY, flag, flag1);
            route.onStep();
            moving = false;
            route = null;
            // This writes zero into the last entry of the arrays given to startMove, so the
            // caller's arrays change.
            pathX[pathIndex] = 0;
            pathY[pathIndex] = 0;
            state = 2;
            reset();
            return;
        }
        if(i == 0 && j == 0)
        {
            pathIndex++;
            i = Math.abs(x - pathX[pathIndex]);
            j = Math.abs(y - pathY[pathIndex]);
        }
        if(direction == 2 || direction == 3)
        {
            // For example x 10 heading to 14 with tolerance 5: targetX becomes 14 and the actor
            // turns to 1 or 0 by comparing y with the waypoint.
            if(i < tolerance)
            {
                targetX = pathX[pathIndex];
                dispatchStep(this, targetX, targetY, flag, flag1);
                direction = y <= pathY[pathIndex] ? 1 : 0;
                advance();
                return;
            }
        } else
        if(j < tolerance)
        {
            targetY = pathY[pathIndex];
            dispatchStep(this, targetX, targetY, flag, flag1);
            direction = x <= pathX[pathIndex] ? 3 : 2;
            advance();
            return;
        }
        offset(direction, tolerance);
        dispatchStep(this, targetX, targetY, flag, flag1);
    }

    public final void offset(int i, int j)
    {
        targetX = x;
        targetY = y;
        switch(i)
        {
        case 2: // '\002'
            targetX -= j;
            break;

        case 3: // '\003'
            targetX += j;
            break;

        case 0: // '\0'
            targetY -= j;
            break;

        case 1: // '\001'
            targetY += j;
            break;
        }
        targetX = targetX;
        targetY = targetY;
    }

    public final void notifyMoved()
    {
        mapSink.apply(this);
    }

    void onReset()
    {
    }

    final void prepareMove(boolean flag)
    {
        if(flag)
        {
            ResourceLoader resourceloader;
            (resourceloader = ResourceLoader.getInstance()).loadSprite(mapSink.id, this);
        }
        entry = mapSink.lookup(direction, 0);
        moveTimer = 0;
        update();
    }

    final void reset()
    {
        onReset();
        prepareMove(true);
        refresh();
        mapSink.apply(this);
    }

    final void advance()
    {
        prepareMove(false);
        mapSink.apply(this);
    }

    public void paint(Graphics g, int i, int j)
    {
        drawSprite(g, i, j);
    }

    /**
     * When both flags are true, the effect queue takes precedence.
     */
    private static void dispatchStep(Actor2 actor2, int i, int j, boolean flag, boolean flag1)
    {
        if(flag)
            Game.effectLayer.add(actor2, i, j);
        else
        if(flag1)
            Game.groundLayer.add(actor2, i, j);
        else
            Game.actorLayer.add(actor2, i, j);
    }
}
