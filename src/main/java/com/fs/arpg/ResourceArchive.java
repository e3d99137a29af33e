/*
 * Locates named resources inside numbered pack files. The index file holds a short count, then per
 * entry a UTF name, a size and an offset word. readEntry turns a name into its index, opens the
 * pack chosen by the offset's high byte, skips to the entry and reads exactly its size in bytes.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceArchive {
  private int[] offsets;
  private int[] sizes;
  private Hashtable cache;
  private int count;
  private String packPath;
  Hashtable indexByName;

  public ResourceArchive(String indexPath, String packPath) {
    this.cache = new Hashtable();

    try {
      // A failed index read is swallowed, leaving indexByName null.
      this.readIndex(indexPath);
    } catch (Exception e) {
    }

    this.packPath = packPath;
  }

  private void readIndex(String indexPath) throws IOException {
    DataInputStream stream = GraphicsUtil.openStream(indexPath);
    this.count = stream.readShort();
    this.indexByName = new Hashtable(this.count << 1);
    this.offsets = new int[this.count];
    this.sizes = new int[this.count];

    for(int index = 0; index < this.count; ++index) {
      String name = stream.readUTF();
      this.sizes[index] = stream.readInt();
      this.offsets[index] = stream.readInt();
      this.indexByName.put(name, new Integer(index));
    }

    try {
      stream.close();
    } catch (Exception e) {
    }
  }

  public final byte[] readEntry(String name) {
    Integer entry;
    if ((entry = (Integer)this.indexByName.get(name)) == null) {
      // An unknown name throws.
      throw new RuntimeException();
    }

    // An offset word of 33558528 means pack 2 at offset 4096.
    int index = entry;
    // The high byte selects the pack file, the low 24 bits give the offset in it
    int packNumber = this.offsets[index] >>> 24;
    byte[] data = null;

    try {
      InputStream stream;
      // The last four characters of packPath are replaced by the pack number and .pkg, so
      // /data.pkg with pack 2 opens /data2.pkg.
      stream = this.getClass().getResourceAsStream(new StringBuffer().append(this.packPath.substring(0, this.packPath.length() - 4)).append(packNumber).append(".pkg").toString());
      // A skip may cover fewer bytes than asked for, so it repeats until the entry's offset.
      long offset = this.offsets[index] & 16777215;
      for (long skipped; offset > 0 && (skipped = stream.skip(offset)) > 0; offset -= skipped) {
      }
      int size;
      data = new byte[size = this.sizes[index]];
      int readTotal = 0;

      // Reads repeat until all size bytes are filled, since one read may return fewer.
      while (readTotal < size) {
        int read;
        if ((read = stream.read(data, readTotal, size - readTotal)) > 0) {
          readTotal += read;
        }
      }

      stream.close();
    } catch (Exception e) {
    }

    // Null if opening the pack fails, and possibly only partly filled if a later step fails.
    return data;
  }

  public final DataInputStream openStream(String name) {
    return new DataInputStream(new ByteArrayInputStream(this.readEntry(name)));
  }
}
