/*
 * Keeps keys and values in two parallel arrays sorted by key, where values[i] belongs to keys[i],
 * and finds entries by binary search in find. put and remove shift the tail of both arrays by one
 * slot to keep that order, and put grows both arrays to twice the count when they are full.
 */
package com.fs.arpg;

/**
 * Map from short keys to objects, kept sorted by key. Index order (keyAt/valueAt) is key order.
 */
public final class ShortMap {
   private short[] keys;
   private Object[] values;
   private int count;

   public ShortMap(int capacity) {
      this.keys = new short[capacity];
      this.values = new Object[capacity];
   }

   private final int find(short key) {
      int lo = 0;
      int hi = this.count - 1;
      while (lo <= hi) {
         int mid = (lo + hi) >>> 1;
         short k = this.keys[mid];
         if (k < key) {
            lo = mid + 1;
         } else if (k > key) {
            hi = mid - 1;
         } else {
            return mid;
         }
      }
      // On a miss this returns -(insertion point + 1), which is always negative, so 0 still means
      // a hit at index 0. For example, with keys {3, 7} and key 5, lo ends at 1 and the result is
      // -2.
      return -(lo + 1);
   }

   public final Object get(short key) {
      int i = this.find(key);
      return i < 0 ? null : this.values[i];
   }

   public final void put(short key, Object value) {
      int i = this.find(key);
      if (i >= 0) {
         this.values[i] = value;
         return;
      }
      // Turns the miss code back into the insertion point, so -2 becomes 1.
      i = -(i + 1);
      if (this.count == this.keys.length) {
         short[] k = new short[this.count * 2];
         Object[] v = new Object[this.count * 2];
         System.arraycopy(this.keys, 0, k, 0, this.count);
         System.arraycopy(this.values, 0, v, 0, this.count);
         this.keys = k;
         this.values = v;
      }
      System.arraycopy(this.keys, i, this.keys, i + 1, this.count - i);
      System.arraycopy(this.values, i, this.values, i + 1, this.count - i);
      this.keys[i] = key;
      this.values[i] = value;
      ++this.count;
   }

   public final Object remove(short key) {
      int i = this.find(key);
      if (i < 0) {
         return null;
      }
      Object old = this.values[i];
      --this.count;
      System.arraycopy(this.keys, i + 1, this.keys, i, this.count - i);
      System.arraycopy(this.values, i + 1, this.values, i, this.count - i);
      // Nulls the freed last slot so the array no longer holds the removed object.
      this.values[this.count] = null;
      return old;
   }

   public final int size() {
      return this.count;
   }

   public final short keyAt(int index) {
      return this.keys[index];
   }

   public final Object valueAt(int index) {
      return this.values[index];
   }

   public final void clear() {
      for (int i = 0; i < this.count; ++i) {
         this.values[i] = null;
      }
      // Keys past count are left in place, because count alone bounds every lookup.
      this.count = 0;
   }
}
