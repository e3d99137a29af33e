package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One loaded animation: its actions, each a list of frames, and the sheet image the frames are
 * cut from. The sheet is a grid of cellWidth x cellHeight cells numbered row by row.
 */
public final class GameMap {

    /**
     * Animation id, the key of ResourceLoader.infos.
     */
    short id;
    /**
     * The sheet image.
     */
    Image sheet;
    int cellWidth;
    int cellHeight;
    /**
     * Point of a cell that is drawn at the sprite's x and y.
     */
    int anchorX;
    int anchorY;
    /**
     * Per action and frame: sheet cell, duration in ticks, box flags (1 hit box, 2 attack box).
     */
    short[][] cells;
    byte[][] durations;
    byte[][] flags;
    /**
     * Per action, 8 values a frame: hit box left, top, right, bottom, then the attack box.
     */
    short[][] boxes;

    /**
     * Reads the layout described in FORMATS.md "sprites"; the image is set by the loader.
     */
    final void read(DataInputStream stream) throws IOException
    {
        // Fields are read in file order; any change shifts all that follows.
        cellWidth = stream.readShort();
        cellHeight = stream.readShort();
        anchorX = stream.readShort();
        anchorY = stream.readShort();
        // Action and frame counts are signed bytes, so at most 127 each.
        int actions = stream.readByte();
        cells = new short[actions][];
        durations = new byte[actions][];
        flags = new byte[actions][];
        boxes = new short[actions][];
        for(int i = 0; i < actions; i++)
        {
            int count = stream.readByte();
            cells[i] = new short[count];
            durations[i] = new byte[count];
            flags[i] = new byte[count];
            // Eight slots per frame are kept even when a box is absent.
            boxes[i] = new short[count << 3];
            for(int j = 0; j < count; j++)
            {
                cells[i][j] = stream.readShort();
                durations[i][j] = stream.readByte();
                flags[i][j] = stream.readByte();
                for(int k = 0; k < 8; k++)
                {
                    // Values 0..3 are in the stream only with bit 1 and 4..7 only with bit 2;
                    // absent ones stay 0, so the flags decide the byte layout.
                    if((flags[i][j] & (k < 4 ? 1 : 2)) != 0)
                        boxes[i][(j << 3) + k] = stream.readShort();
                }
            }
        }
    }
}
