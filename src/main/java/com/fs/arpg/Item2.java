/*
 * Reads an item's effect record from item.data and applies it to Game.player, totals it, or turns
 * it into text. The record is a short effect count followed by entries of a short length, a short
 * type and a type-specific payload. Type 15 holds one nested entry list per item level, and only
 * the entry for the current level is used. One static DataReader is shared, so every public parser
 * rebinds it with setData and must finish before another starts; apply and remove add and subtract
 * the same bonuses, and save and load keep the per-instance fields.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Item2
{

    public Item item;
    public short level;
    private byte extra[];
    public int count;
    /**
     * Every parsing method calls setData on it first; nested calls such as parseEffects keep
     * reading from the same position.
     */
    private static DataReader reader;
    static Item2 empty;
    static boolean loaded;
    static int hpStoneBought;
    static int mpStoneBought;
    static int atkStoneBought;
    static int defStoneBought;
    int hpBonus;
    int mpBonus;
    int atkBonus;
    int defBonus;

    static 
    {
        int ai[] = {
            4, 5, 8, 9, 10
        };
        byte abyte0[][] = {
            {
                0, 0, 0, 35
            }, {
                0, 0, 0, 15
            }, {
                0, 0, 0, 1
            }, {
                0, 0, 0, 1
            }, {
                0, 0, 0, 1
            }
        };
        reader = new DataReader();
        empty = new Item2();
    }

    /**
     * Resolves the item by id through Game.getItem; level and count both start at 1.
     */
    public Item2(short s)
    {
        level = 1;
        count = 1;
        item = Game.getItem(s);
    }

    public Item2(Item s)
    {
        level = 1;
        count = 1;
        item = s;
    }

    /**
     * Leaves item null until load fills it.
     */
    public Item2()
    {
        level = 1;
        count = 1;
    }

    public final short getId()
    {
        return item.typeId;
    }

    public final int getKind()
    {
        return item.kind;
    }

    /**
     * Each entry's length short is read and discarded; types 0 to 3 heal or refill directly and
     * types 4 to 10 raise player bonus fields. recalcStats is called once after the loop, and
     * typeId 22 additionally fills rage.
     */
    public final void applyAll()
    {
        Player2 player = Game.player;
        reader.setData(item.data);
        // A count of 0 applies nothing but still reaches recalcStats.
        short word0 = reader.readShort();
        for(int i = 0; i < word0; i++)
        {
            reader.readShort();
            int j;
            switch(reader.readShort())
            {
            case 0: // '\0'
                j = reader.readInt();
                Game.player.heal(j);
                break;

            case 1: // '\001'
                Game.player.fillHealth();
                break;

            case 2: // '\002'
                j = reader.readInt();
                Game.player.restoreQi(j);
                break;

            case 3: // '\003'
                Game.player.fillQi();
                break;

            case 4: // '\004'
                j = reader.readInt();
                Game.player.hpBonus += j;
                break;

            case 5: // '\005'
                j = reader.readInt();
                Game.player.qiBonus += j;
                break;

            case 6: // '\006'
                j = reader.readInt();
                Game.player.atkBonus += j;
                break;

            case 7: // '\007'
                j = reader.readInt();
                Game.player.defBonus += j;
                break;

            case 8: // '\b'
                j = reader.readInt();
                Game.player.critBonus += j;
                break;

            case 9: // '\t'
                j = reader.readInt();
                Game.player.miscBonus += j;
                break;

            case 10: // '\n'
                j = reader.readInt();
                Game.player.dodgeBonus += j;
                // Dodge is held at 100, so 95 plus an amount of 10 ends at 100.
                if(Game.player.dodgeBonus > 100)
                    Game.player.dodgeBonus = 100;
                break;
            }
        }

        player.recalcStats();
        if(item.typeId == 22)
            Game.player.fillRage();
    }

    public final void applyFrom(Item2 other)
    {
        // Only types 3 and 23 act here: 3 sets qi to maxQi and 23 passes its int to addEnergy.
        reader.setData(item.data);
        short word0 = reader.readShort();
        for(int i = 0; i < word0; i++)
        {
            reader.readShort();
            switch(reader.readShort())
            {
            case 3: // '\003'
                Game.player.qi = Game.player.maxQi;
                break;

            case 23: // '\027'
                Game.player.addEnergy(reader.readInt());
                break;
            }
        }

    }

    /**
     * Temporarily sets level to i so type 15 blocks read that level's entry, sums the stat effects
     * through readEffect, then restores the old level; the player is not touched.
     */
    public final int[] getBonuses(int i)
    {
        short word1 = level;
        level = (short)i;
        // Slots by effect type: 0 sums type 6, 1 type 7, 2 type 4, 3 type 5, 4 type 9, 5 type 8, 6
        // type 10.
        int aai[] = new int[7];
        reader.setData(item.data);
        short word2 = reader.readShort();
        for(int j = 0; j < word2; j++)
        {
            int l = reader.readShort();
            readEffect(reader, aai, l);
        }

        level = word1;
        return aai;
    }

    private void readEffect(DataReader datareader, int ai[], int i)
    {
        int l;
        switch(datareader.readShort())
        {
        default:
            // The entry length counts the 2-byte type short already read, so an entry of length 6
            // skips its last 4 bytes.
            datareader.skip(i - 2);
            break;

        case 4: // '\004'
            l = datareader.readInt();
            ai[2] += l;
            break;

        case 5: // '\005'
            l = datareader.readInt();
            ai[3] += l;
            break;

        case 6: // '\006'
            l = datareader.readInt();
            ai[0] += l;
            break;

        case 7: // '\007'
            l = datareader.readInt();
            ai[1] += l;
            break;

        case 8: // '\b'
            l = datareader.readInt();
            ai[5] += l;
            break;

        case 9: // '\t'
            l = datareader.readInt();
            ai[4] += l;
            break;

        case 10: // '\n'
            l = datareader.readInt();
            ai[6] += l;
            break;

        case 15: // '\017'
            // per-level block: skip to the entry of the current level, read it, skip the rest
            int i1 = level;
            // Levels past the block's entry count use the last entry: level 7 in a block of 5
            // skips entries 1 to 4, reads entry 5, and skips none after.
            int j1 = datareader.readByte();
            if(i1 >= j1)
                i1 = j1;
            for(int k1 = 1; k1 < i1; k1++)
            {
                int i2 = datareader.readShort();
                datareader.skip(i2);
            }

            // The fields before the nested effect count are read and ignored; each nested effect
            // then recurses with its own length.
            short word0 = datareader.readShort();
            byte byte0 = datareader.readByte();
            int k2 = datareader.readShort();
            byte byte1 = datareader.readByte();
            int j2 = datareader.readByte();
            for(int l2 = 0; l2 < j2; l2++)
            {
                int i3 = datareader.readShort();
                readEffect(datareader, ai, i3);
            }

            for(int j3 = i1 + 1; j3 <= j1; j3++)
            {
                int k3 = datareader.readShort();
                datareader.skip(k3);
            }

            break;
        }
    }

    public final void apply()
    {
        reader.setData(item.data);
        short word0 = reader.readShort();
        for(int i = 0; i < word0; i++)
        {
            reader.readShort();
            applyAdd(reader);
        }

        Player2 player = Game.player;
        // The stored bonus fields go to other player stats: hpBonus to atkBonus, mpBonus to
        // defBonus, atkBonus to critBonus and defBonus to dodgeBonus.
        player.atkBonus += hpBonus;
        player.defBonus += mpBonus;
        player.critBonus += atkBonus;
        // Crit and dodge are capped at 100 here and remove floors them at 0, so apply then remove
        // need not restore the start: crit 95 plus 10 is held at 100 and falls back to 90.
        if(player.critBonus > 100)
            player.critBonus = 100;
        player.dodgeBonus += defBonus;
        if(player.dodgeBonus > 100)
            player.dodgeBonus = 100;
    }

    public final boolean isKindOfData()
    {
        return isKindCode(item.kind);
    }

    public static boolean isKindCode(int i)
    {
        // Kind codes are read from item.kind, not item.id.
        return i == 0 || i == 8 || i == 9 || i == 7;
    }

    public static boolean isGroupA(short word0)
    {
        return word0 == 18 || word0 == 19 || word0 == 20 || word0 == 21;
    }

    public static boolean isGroupB(short word0)
    {
        return word0 == 14 || word0 == 15 || word0 == 16 || word0 == 17;
    }

    /**
     * Same kinds as isKindCode without 7, and typeId 22 is excluded.
     */
    public final boolean isUsable()
    {
        byte byte0 = item.kind;
        boolean flag = byte0 == 0 || byte0 == 8 || byte0 == 9;
        return flag && item.typeId != 22;
    }

    /**
     * Looks only at the first type 15 block, skipping other entries by length; true when level is
     * below that block's level count, so level 3 of 5 gives true and level 5 of 5 gives false.
     * With no such block the result is false.
     */
    public final boolean hasRequirement()
    {
        reader.setData(item.data);
        short word0 = reader.readShort();
        for(int i = 0; i < word0; i++)
        {
            int k = reader.readShort();
            int j;
            if((j = reader.readShort()) != 15)
            {
                reader.skip(k - 2);
                continue;
            }
            int l = reader.readByte();
            if(level >= l)
                return false;
            return true;
        }

        return false;
    }

    public final void remove()
    {
        reader.setData(item.data);
        short word0 = reader.readShort();
        for(int i = 0; i < word0; i++)
        {
            reader.readShort();
            applySub(reader);
        }

        Player2 player = Game.player;
        player.atkBonus -= hpBonus;
        player.defBonus -= mpBonus;
        player.critBonus -= atkBonus;
        if(player.critBonus < 0)
            player.critBonus = 0;
        player.dodgeBonus -= defBonus;
        if(player.dodgeBonus < 0)
            player.dodgeBonus = 0;
    }

    public final String describe()
    {
        reader.setData(item.data);
        StringBuffer stringbuffer = new StringBuffer();
        short word0 = reader.readShort();
        appendDescriptions(reader, word0, stringbuffer);
        return stringbuffer.toString();
    }

    private void appendDescriptions(DataReader datareader, int i, StringBuffer stringbuffer)
    {
        // k marks the last entry; a space follows each non-empty text except that one, so texts A,
        // empty and C give "A C".
        int k = i - 1;
        for(int l = 0; l < i; l++)
        {
            int i1;
            String s;
            if((s = describeEffect(datareader, i1 = datareader.readShort())) != null)
            {
                stringbuffer.append(s);
                if(s.length() > 0 && l != k)
                    stringbuffer.append(" ");
            }
        }

    }

    /**
     * Layout: short id, short level, four int bonuses, int count, then a boolean telling whether a
     * short length and that many extra bytes follow; load reads in this same order.
     */
    public final void save(DataOutputStream dataoutputstream)
        throws IOException
    {
        dataoutputstream.writeShort(getId());
        dataoutputstream.writeShort(level);
        dataoutputstream.writeInt(hpBonus);
        dataoutputstream.writeInt(mpBonus);
        dataoutputstream.writeInt(atkBonus);
        dataoutputstream.writeInt(defBonus);
        dataoutputstream.writeInt(count);
        if(extra != null)
        {
            dataoutputstream.writeBoolean(true);
            dataoutputstream.writeShort(extra.length);
            dataoutputstream.write(extra);
        } else
        {
            dataoutputstream.writeBoolean(false);
        }
    }

    public final void load(DataInputStream datainputstream)
        throws IOException
    {
        // Only the id of the item is stored, so the item is resolved again through Game.getItem.
        item = Game.getItem(datainputstream.readShort());
        level = datainputstream.readShort();
        hpBonus = datainputstream.readInt();
        mpBonus = datainputstream.readInt();
        atkBonus = datainputstream.readInt();
        defBonus = datainputstream.readInt();
        count = datainputstream.readInt();
        boolean flag;
        if(flag = datainputstream.readBoolean())
        {
            extra = new byte[datainputstream.readShort()];
            datainputstream.readFully(extra);
        }
    }

    /**
     * Returns a fixed label for types 1 and 3, a label followed by the int amount for the other
     * listed types, the current level's nested text for type 15, and an empty string for any other
     * type.
     */
    private String describeEffect(DataReader datareader, int i)
    {
        short word0 = datareader.readShort();
        switch(word0)
        {
        case 1: // '\001'
            return "\u8865\u6EE1\u751F\u547D";

        case 3: // '\003'
            return "\u8865\u6EE1\u771F\u6C14";

        case 0: // '\0'
            int k = datareader.readInt();
            return (new StringBuffer()).append("\u8865\u5145\u751F\u547D:").append(k).toString();

        case 2: // '\002'
            int i1 = datareader.readInt();
            return (new StringBuffer()).append("\u8865\u5145\u771F\u6C14").append(i1).toString();

        case 4: // '\004'
            int j1 = datareader.readInt();
            return (new StringBuffer()).append("\u589E\u52A0\u751F\u547D\u4E0A\u9650").append(j1).toString();

        case 5: // '\005'
            int k1 = datareader.readInt();
            return (new StringBuffer()).append("\u589E\u52A0\u771F\u6C14\u4E0A\u9650").append(k1).toString();

        case 6: // '\006'
            int l1 = datareader.readInt();
            return (new StringBuffer()).append("\u589E\u52A0\u653B\u51FB\u529B").append(l1).toString();

        case 7: // '\007'
            int i2 = datareader.readInt();
            return (new StringBuffer()).append("\u589E\u52A0\u9632\u5FA1\u529B").append(i2).toString();

        case 10: // '\n'
            int j2 = datareader.readInt();
            return (new StringBuffer()).append("\u589E\u52A0\u95EA\u907F\u7387").append(j2).toString();

        case 9: // '\t'
            int k2 = datareader.readInt();
            return (new StringBuffer()).append("\u589E\u52A0\u547D\u4E2D\u7387").append(k2).toString();

        case 8: // '\b'
            int l2 = datareader.readInt();
            return (new StringBuffer()).append("\u589E\u52A0\u66B4\u51FB\u7387").append(l2).toString();

        case 23: // '\027'
            int i3 = datareader.readInt();
            return (new StringBuffer()).append("\u589E\u52A0\u7075\u529B").append(i3).toString();

        case 15: // '\017'
            return parseEffects(datareader, 2);
        }
        return "";
    }

    // mode 0 applies, 1 removes, 2 describes the effects of the current level
    private String parseEffects(DataReader datareader, int i)
    {
        int j = level;
        // Same level walk as type 15 in readEffect: clamp level to the block's entry count, skip
        // earlier entries by their length, read the current one, then skip the rest.
        int k = datareader.readByte();
        if(j >= k)
            j = k;
        for(int l = 1; l < j; l++)
        {
            int j1 = datareader.readShort();
            datareader.skip(j1);
        }

        short word0 = datareader.readShort();
        byte byte0 = datareader.readByte();
        int i1 = datareader.readShort();
        byte byte1 = datareader.readByte();
        int l1 = datareader.readByte();
        StringBuffer stringbuffer = new StringBuffer();
        // Only mode 2 builds text, so modes 0 and 1 return an empty string; a space follows every
        // nested text but the last, even an empty one.
        for(int i2 = 0; i2 < l1; i2++)
        {
            switch(i)
            {
            case 0: // '\0'
                int l = datareader.readShort();
                applyAdd(datareader);
                break;

            case 1: // '\001'
                int j1 = datareader.readShort();
                applySub(datareader);
                break;

            case 2: // '\002'
                int k3 = datareader.readShort();
                String s;
                if((s = describeEffect(datareader, k3)) != null)
                {
                    stringbuffer.append(s);
                    if(i2 != l1 - 1)
                        stringbuffer.append(" ");
                }
                break;
            }
        }

        // Skipping the remaining entries leaves the reader at the end of the block so the caller's
        // next entry reads correctly; level 3 of 5 skips entries 4 and 5.
        for(int k2 = j + 1; k2 <= k; k2++)
        {
            int l2 = datareader.readShort();
            datareader.skip(l2);
        }

        return stringbuffer.toString();
    }

    /**
     * Types 4 to 10 raise the bonus fields that recalcStats adds to the base stats.
     * Other types read nothing past the type.
     */
    private void applyAdd(DataReader datareader)
    {
        switch(datareader.readShort())
        {
        case 4: // '\004'
            int j = datareader.readInt();
            Game.player.hpBonus += j;
            break;

        case 5: // '\005'
            int k = datareader.readInt();
            Game.player.qiBonus += k;
            break;

        case 6: // '\006'
            int l = datareader.readInt();
            Game.player.atkBonus += l;
            break;

        case 7: // '\007'
            int i1 = datareader.readInt();
            Game.player.defBonus += i1;
            break;

        case 8: // '\b'
            int j1 = datareader.readInt();
            Game.player.critBonus += j1;
            break;

        case 9: // '\t'
            int k1 = datareader.readInt();
            Game.player.miscBonus += k1;
            break;

        case 10: // '\n'
            int l1 = datareader.readInt();
            Game.player.dodgeBonus += l1;
            break;

        // Recurses into the nested entries of the current level.
        case 15: // '\017'
            parseEffects(datareader, 0);
            break;
        }
    }

    /**
     * Mirrors applyAdd with subtraction and no clamping, so effects are taken back exactly only
     * when level is the same as when they were added.
     */
    private void applySub(DataReader datareader)
    {
        switch(datareader.readShort())
        {
        case 4: // '\004'
            int j = datareader.readInt();
            Game.player.hpBonus -= j;
            break;

        case 5: // '\005'
            int k = datareader.readInt();
            Game.player.qiBonus -= k;
            break;

        case 6: // '\006'
            int l = datareader.readInt();
            Game.player.atkBonus -= l;
            break;

        case 7: // '\007'
            int i1 = datareader.readInt();
            Game.player.defBonus -= i1;
            break;

        case 8: // '\b'
            int j1 = datareader.readInt();
            Game.player.critBonus -= j1;
            break;

        case 9: // '\t'
            int k1 = datareader.readInt();
            Game.player.miscBonus -= k1;
            break;

        case 10: // '\n'
            int l1 = datareader.readInt();
            Game.player.dodgeBonus -= l1;
            break;

        case 15: // '\017'
            parseEffects(datareader, 1);
            break;
        }
    }

}
