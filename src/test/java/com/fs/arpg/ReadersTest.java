/*
 * Checks that DataReader reads back, in order, the values DataOutputStream writes, and that
 * ShortMap keeps its entries sorted by key. The first test writes a fixed run of values and reads
 * it back with the matching calls, using position as the count of bytes consumed. The second fills
 * a map past its starting capacity, then checks indexed access through replace, remove and clear.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** DataReader against what the tools write (DataOutputStream layout), and ShortMap as the item tables use it. */
public class ReadersTest {
  @Test
  public void dataReaderReadsWhatDataOutputStreamWrote() throws Exception {
    // The empty string is only its two-byte length; the other holds characters of two and three
    // bytes in UTF-8, so readString must decode multi-byte sequences.
    String[] texts = {"", "é|\u20ac"};
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(-2);
    // The sign bit is set here, so a reader that joined the four bytes wrongly would fail.
    out.writeInt(0x80000001);
    out.writeBoolean(true);
    out.writeByte(-1);
    for (int i = 0; i < texts.length; i++) {
      out.writeUTF(texts[i]);
    }
    out.writeInt(7);
    out.writeShort(9);

    DataReader in = new DataReader(bytes.toByteArray());
    assertEquals(-2, in.readShort());
    assertEquals(0x80000001, in.readInt());
    assertTrue(in.readBoolean());
    assertEquals(-1, in.readByte());
    for (int i = 0; i < texts.length; i++) {
      assertEquals(texts[i], in.readString());
    }
    // skip(4) passes over the int 7 unread; the short after it must still come out as 9.
    in.skip(4);
    assertEquals(9, in.readShort());
    assertEquals(bytes.size(), in.position);
    // setData swaps the buffer and starts again at position 0, so one boolean read leaves position
    // at 1.
    in.setData(new byte[] {0, 0});
    assertFalse(in.readBoolean());
    assertEquals(1, in.position);
  }

  @Test
  public void shortMapKeepsKeysSortedThroughPutReplaceRemoveAndGrowth() {
    // Capacity 2 with six keys makes the map grow at least once.
    ShortMap map = new ShortMap(2);
    short[] keys = {125, 0, 23, -3, 14, 7};
    for (int i = 0; i < keys.length; i++) {
      map.put(keys[i], "v" + keys[i]);
    }
    // Putting a key already present replaces its value, so size stays 6.
    map.put((short) 23, "stone");
    assertEquals(6, map.size());
    short[] sorted = {-3, 0, 7, 14, 23, 125};
    for (int i = 0; i < sorted.length; i++) {
      assertEquals(sorted[i], map.keyAt(i));
      assertEquals(map.get(sorted[i]), map.valueAt(i));
    }
    assertEquals("stone", map.get((short) 23));
    assertNull(map.get((short) 8));

    assertEquals("v7", map.remove((short) 7));
    assertNull(map.remove((short) 7));
    assertEquals(5, map.size());
    // Removing 7 from index 2 shifts the later entries down: 14 moves to index 2 and 125 to index
    // 4.
    assertEquals(14, map.keyAt(2));
    assertEquals("v125", map.valueAt(4));

    map.clear();
    assertEquals(0, map.size());
    assertNull(map.get((short) 0));
  }
}
