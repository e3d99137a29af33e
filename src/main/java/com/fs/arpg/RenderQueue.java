/*
 * Draws and updates sprites in order of a position key. A fixed pool of 100 slots holds a doubly
 * linked list kept in ascending key order, and render and update walk it from head to tail, so
 * sprites with smaller y are painted first and later ones overlap them. add moves a sprite by
 * unlinking it, changing its coordinates and inserting it again.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class RenderQueue {

	/**
	 * NONE ends a link or marks an empty list, while a key of -1 marks a free slot.
	 */
	private static final short NONE = (short) -1;
	private int[] keys;
	private short[] prev;
	private short[] next;
	private Sprite[] items;
	private int head = NONE;

	public RenderQueue() {
		this.keys = new int[100];
		this.prev = new short[100];
		this.next = new short[100];
		this.items = new Sprite[100];
		for (int i = 0; i < 100; i++) {
			clearSlot(i);
		}
	}

	public final void clear() {
		this.head = NONE;
		for (int i = 0; i < 100; i++)
			clearSlot(i);
	}

	private void clearSlot(int i) {
		this.keys[i] = -1;
		this.prev[i] = NONE;
		this.next[i] = NONE;
		this.items[i] = null;
	}

	public final void render(Graphics g, int dx, int dy) {
		for (int i = this.head; i != (int) NONE; i = this.next[i]) {
			Sprite sprite = items[i];
			sprite.paint(g, dx, dy);
		}
	}

	public final void update() {
		for (int i = this.head; i != (int) NONE; i = this.next[i]) {
			Sprite sprite = items[i];
			sprite.update();
		}
	}

	private static int keyOf(Sprite sprite) {

		// Orders by y, then x: x 93 and y 86 give 86 * 65536 + 93 = 5636189. The order holds only
		// while x stays within 0 to 65535.
		return (sprite.y << 16) | sprite.x;
	}

	public final void remove(Sprite sprite) {
		if (sprite == null)
			return;
		if (this.head == NONE)
			return;
		int key = keyOf(sprite);
		// With keys ascending from the head, a key below the head's is treated as not queued.
		if (this.keys[this.head] > key)
			return;
		for (int i = this.head; i != (int) NONE; i = this.next[i]) {
			Sprite entry = items[i];
			if (entry != sprite)
				continue;
			int previous = this.prev[i];
			int nextIndex = this.next[i];
			if (previous != (int) NONE) {
				this.next[previous] = (short) nextIndex;
			}
			if (nextIndex != (int) NONE) {
				this.prev[nextIndex] = (short) previous;
			}
			if (i == this.head) {
				this.head = nextIndex;
			}
			clearSlot(i);
			return;
		}
	}

	public final void insert(Sprite sprite) {
		if (sprite == null)
			return;
		for (int i = this.head; i != (int) NONE; i = this.next[i]) {
			Sprite entry = items[i];
			if (entry == sprite)
				return;
		}
		int key = keyOf(sprite);
		// An empty list always starts in slot 0.
		if (this.head == NONE) {
			this.head = 0;
			int slot = this.head;
			this.prev[slot] = NONE;
			this.next[slot] = NONE;
			this.keys[slot] = key;
			this.items[slot] = sprite;
			return;
		}
		short index = NONE;
		// Takes the lowest slot whose key is -1.
		for (short i = 0; i < 100; i = (short) (i + 1)) {
			if (this.keys[i] != -1)
				continue;
			index = i;
			break;
		}
		this.keys[index] = key;
		this.items[index] = sprite;
		if (this.keys[this.head] > key) {
			this.prev[index] = NONE;
			this.next[index] = (short) this.head;
			this.prev[this.head] = index;
			this.head = index;
			return;
		}
		int anchor = this.head;
		for (short i = this.next[this.head]; i != NONE; i = this.next[i]) {

			// Using <= places the new sprite after existing equal keys, so equal keys keep
			// insertion order.
			if (this.keys[i] <= key) {
				anchor = i;
				continue;
			}
			short anchorPrev = this.prev[i];
			this.prev[index] = anchorPrev;
			this.next[index] = i;
			this.prev[i] = index;
			this.next[anchorPrev] = index;
			return;
		}
		// No larger key was found, so the sprite is appended after the last node.
		this.prev[index] = (short) anchor;
		this.next[index] = NONE;
		this.next[anchor] = index;
	}

	public final void add(Sprite sprite, int x, int y) {
		if (sprite == null) {
			return;
		}
		// remove checks the key from the current coordinates, so the sprite is unlinked before x
		// and y change.
		remove(sprite);
		sprite.x = x;
		sprite.y = y;
		insert(sprite);
	}

	public final void disposeAll() {
		int i = this.head;
		while (i != (int) NONE) {
			Sprite sprite = items[i];

			// The player sprite is skipped and stays undisposed; entries stay linked either way.
			if (sprite == Game.player) {
				i = this.next[i];
				continue;
			}
			if (sprite != null) {
				sprite.dispose();
			}
			int nextIdx = this.next[i];
			i = nextIdx;
		}
	}
}
