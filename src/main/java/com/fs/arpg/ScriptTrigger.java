/*
 * Holds or releases an actor for a timed script step: while active, action 3 sets the actor halted
 * on each apply call until delayTicks have passed since startTick.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class ScriptTrigger {

	public boolean active = true;
	public int startTick;
	public int action;
	public int delayTicks;
	public int mode;
	public int paused;

	public final void draw(Graphics g) {
		if (!this.active) {
			return;
		}
		if (this.action == 0) {
			return;
		}
	}

	public final void apply(Actor2 actor) {
		if (!this.active) {
			return;
		}
		// On expiry it moves a state 3 actor to state 2, releases it, clears the player's
		// pendingHit and deactivates; a delayTicks of 0 never expires.
		if ((this.delayTicks != 0)
			&& ((Clock.tickCount - this.startTick) >= this.delayTicks)) {
			if (actor.state == 3) {
				actor.state = 2;
				actor.reset();
			}
			actor.halted = false;
			Game.player.pendingHit = false;
			this.active = false;
			return;
		}
		switch (this.action) {
			case 3 :

				actor.halted = true;
				break;
		}
	}
}
