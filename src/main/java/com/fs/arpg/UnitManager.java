/*
 * Keeps the live units of a map and drives their behaviour each tick. Units sit both in a
 * name-keyed table and in a dense array whose first size() slots hold them, so every loop reads
 * the table size as its bound, and removal swaps the last unit into the freed slot. Units can also
 * be parked in a deferred list, either until flushDeferred runs or, when time-stamped, until 300
 * ticks pass in updateUnits. processAutoAttack resolves player hits, enemy hits on the player and
 * hits by friendly units on hostile ones. Two scratch rectangles are shared by the collision and
 * combat methods and overwritten by each call.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class UnitManager {

    /**
     * Created on the first getInstance call and kept for the rest of the program.
     */
    private static UnitManager instance;

    private ResourceArchive resourceArchive;

    /**
     * Roles keyed by their short id, filled lazily by getRole; reset replaces it, so roles load
     * again afterwards.
     */
    ShortMap roleCache;

    /**
     * Live units keyed by name; its size is the count of filled slots at the front of unitList.
     */
    Hashtable unitsById;
    /**
     * Holds up to 80 live units packed at the front; the order changes whenever a unit is removed.
     */
    Actor[] unitList;

    /**
     * While true, updateUnits does not bring time-stamped deferred units back; deferActiveUnits
     * sets it and flushDeferred clears it.
     */
    boolean deferring;
    /**
     * Parked units in the first deferredCount slots, paired by index with deferredTimes.
     */
    Actor[] deferredUnits;
    /**
     * The tick at which each parked unit was deferred, or -1 for units that wait for flushDeferred
     * rather than a timer.
     */
    int[] deferredTimes;
    int deferredCount;

    // Player position packed as x << 16 | y; the sign bit marks a point ahead of a standing player
    private int packedPosition;

    /**
     * Only slot 0 is written, by trackTarget, with the latest active boss.
     */
    Actor[] pendingTargets;
    /**
     * The unit most recently touched by the player's attack box; cleared when that unit expires or
     * a turn begins.
     */
    Actor lastTarget;

    /**
     * Shared scratch boxes; a caller must not expect either to keep its value across another call
     * into this class.
     */
    Rect collisionArea = new Rect();
    Rect scratchRect = new Rect();

    /**
     * Packed x << 16 | y marks for up to five units hit by the player in one processAutoAttack
     * call.
     */
    private int[] recentPositions;
    private int recentCount;

    /**
     * Cleared when a unit is killed or no visible unit has aggro.
     */
    boolean hasPendingEffects;

    public static UnitManager getInstance() {
        if (instance == null) {
            instance = new UnitManager();
        }
        return instance;
    }

    /**
     * Only an active boss is stored; it replaces any earlier one in slot 0.
     */
    public final void trackTarget(Actor unit) {
        if (!unit.type.isBoss) {
            return;
        }
        if (!unit.active) {
            return;
        }
        pendingTargets[0] = unit;
    }

    /**
     * Opens the role index and package before reset, so the archive survives resets while the
     * caches do not.
     */
    private UnitManager() {
        new Rect();
        recentPositions = new int[5];
        resourceArchive = new ResourceArchive("/role.idx", "/role.pkg");
        reset();
    }

    /**
     * Drops every live and parked unit, the role cache and the target marks, and sets the packed
     * position back to zero.
     */
    public final void reset() {
        packedPosition = 0;
        recentPositions = new int[5];
        roleCache = new ShortMap(30);
        new ShortMap(30);
        new ShortMap(30);
        new ShortMap(30);
        unitsById = new Hashtable();
        unitList = new Actor[80];
        deferredUnits = new Actor[80];
        deferredTimes = new int[80];
        deferredCount = 0;
        pendingTargets = new Actor[5];
        lastTarget = null;
    }

    /**
     * Streams come from the role archive opened in the constructor.
     */
    public final DataInputStream openResource(String path) {
        return resourceArchive.openStream(path);
    }

    public final Role getRole(short id) {
        Role role = (Role) roleCache.get(id);
        if (role == null) {
            // Roles load from "role" + id + ".dat", for example role3.dat for id 3. They are
            // cached before loading, so each file loads once per reset, even one that spawns its
            // own kind.
            StringBuffer buf = new StringBuffer("role");
            buf.append(id);
            buf.append(".dat");
            String path = buf.toString();
            role = new Role();
            role.id = id;
            roleCache.put(id, role);
            role.loadMap(path);
        }
        return role;
    }

    /**
     * The slot is chosen from the table size before the put, which keeps unitList dense only while
     * names are unique: a repeated name leaves the size unchanged, so the next add writes over
     * that slot. An 81st live unit overflows the 80-slot array.
     */
    public final void addUnit(Actor unit) {
        int size = unitsById.size();
        unitList[size] = unit;
        if (unit.type.isBoss) {
            trackTarget(unit);
        }
        unitsById.put(unit.name, unit);
    }

    /**
     * A time of -1 keeps the unit out of the 300-tick restore in updateUnits, so it comes back
     * only through flushDeferred. More than 80 parked units overflow the arrays.
     */
    public final void deferUnit(Actor unit) {
        deferredTimes[deferredCount] = -1;
        deferredUnits[deferredCount] = unit;
        deferredCount++;
    }

    /**
     * The size is read before the table entry goes, because removeReference needs the old count to
     * find the last slot and move it into the gap.
     */
    public final void removeUnit(Actor unit) {
        int size = unitsById.size();
        unitsById.remove(unit.name);
        removeReference(unitList, size, unit);
    }

    public final Actor getUnitById(String id) {
        return (Actor) unitsById.get(id);
    }

    /**
     * Runs in three passes: think for units that are on screen or exempt, removal of expired
     * hidden units, then restoring parked units whose timer has run out.
     */
    public final void updateUnits() {
        int count = unitsById.size();
        int viewX = Game.screen.viewX;
        int viewY = Game.screen.viewY;
        for (int i = 0; i < count; i++) {
            Actor unit = unitList[i];
            if (unit != null) {
                if (unit.active) {
                    boolean skip = false;
                    // Units checked for visibility are not updated off screen unless flagged to always update
                    if ((Game.script == null || Game.script.isFinished())
                            && unit.type.id != 15 && unit.type.id != 14
                            && !unit.type.isBoss
                            && !unit.isHidden()) {
                        // The draw bounds are moved into view coordinates by subtracting the view
                        // origin, so they can be compared with Clock.screenRect.
                        unit.getBounds(collisionArea);
                        // Example: a unit at x 300 with the view at x 240 is tested at x 60 in
                        // view space.
                        int ox = unit.x - viewX;
                        int oy = unit.y - viewY;
                        collisionArea.translate(ox, oy);
                        if (!Clock.screenRect.intersects(collisionArea)) {
                            // An off-screen unit still thinks only when its type is both an
                            // overlay-layer type and marked to always update.
                            skip = !(unit.type.overlayLayer && unit.type.alwaysUpdate);
                        }
                    }
                    if (!skip) {
                        unit.think();
                    }
                }
            }
        }

        UnitManager self = this;
        int activeCount = 0;
        // The bound is re-read each turn because removeUnit shrinks the table inside the loop.
        for (int i = 0; i < self.unitsById.size(); i++) {
            Actor unit = self.unitList[i];
            // Visible units only count toward aggro; hidden ones are checked for removal instead.
            if (!unit.isHidden()) {
                if (unit.aggro) {
                    activeCount++;
                }
            } else {
                // Bit 7 of the flags marks a hidden unit as ready to leave the live list.
                boolean expired = (unit.flags >> 7 & 1) == 1;
                if (expired) {
                    if (unit == self.lastTarget) {
                        self.lastTarget = null;
                    }
                    self.removeUnit(unit);
                    unit.notifyAttack();
                    // removeUnit moved the last unit into slot i, so the same index is checked
                    // again.
                    i--;
                    // A blocked unit is parked with the current tick and comes back 300 ticks
                    // later; any other is despawned.
                    if (unit.isBlocked()) {
                        self.deferredTimes[self.deferredCount] = Clock.tickCount;
                        self.deferredUnits[self.deferredCount] = unit;
                        self.deferredCount++;
                    } else {
                        unit.despawn();
                    }
                }
            }
        }

        if (activeCount == 0) {
            self.hasPendingEffects = false;
        }

        self = this;
        boolean skipReprocess = false;
        // A running script also stops the timed restore, matching the culling rule above.
        if (Game.script != null && !Game.script.isFinished()) {
            skipReprocess = true;
        }
        if (!skipReprocess) {
            if (!self.deferring) {
                for (int i = 0; i < self.deferredCount; i++) {
                    Actor unit = self.deferredUnits[i];
                    if (self.deferredTimes[i] >= 0) {
                        int elapsed = Clock.tickCount - self.deferredTimes[i];
                        // Example: a unit parked at tick 1000 is restored on the first update at
                        // tick 1300 or later.
                        if (elapsed >= 300) {
                            int slot = i;
                            Actor actor = unit;
                            // The last entry's time moves into slot i, in step with
                            // removeReference moving the last unit into the same slot, so the two
                            // arrays stay paired.
                            self.deferredTimes[slot] = self.deferredTimes[self.deferredCount - 1];
                            self.deferredTimes[self.deferredCount - 1] = 0;
                            boolean found = removeReference(self.deferredUnits, self.deferredCount, actor);
                            if (found && self.deferredCount > 0) {
                                self.deferredCount--;
                            }
                            unit.onRestored();
                            self.addUnit(unit);
                            // Slot i now holds the former last entry, so it is checked on the next
                            // turn.
                            i--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a turn with fresh target slots, then hides and reactivates hostile non-boss units and
     * units of type 14 or 15 before resetting the player into state 2.
     */
    final void beginTurn() {
        pendingTargets = new Actor[5];
        lastTarget = null;

        for (int i = 0; i < unitsById.size(); i++) {
            Actor unit = unitList[i];
            if (!unit.type.isBoss) {
                if (unit.hostile) {
                    if (unit.active) {
                        unit.setHidden(true);
                        unit.setActive(true);
                    }
                }
            }

            if (unit.type.id == 15 || unit.type.id == 14) {
                unit.setHidden(true);
                unit.setActive(true);
            }
        }

        Game.screen.setSpriteSlot(0);
        Game.player.state = 2;
        Game.player.reset();
    }

    /**
     * Returns false and pulls the actor's target coordinate back when the path box meets another
     * unit's footprint. Direction 0 or 1 widens the box by 5 on x; directions 2 and 3 extend it by
     * 4 on y.
     */
    public final boolean resolveMove(Actor2 actor, int offsetX, int offsetY) {
        int direction = actor.direction;
        if (direction <= 1) {
            collisionArea.set(actor.x - 5, actor.y, offsetX + 5, offsetY);
        } else {
            collisionArea.set(actor.x, actor.y - 4, offsetX, offsetY + 4);
        }

        int count = unitsById.size();
        for (int i = 0; i < count; i++) {
            Actor other = unitList[i];
            // Units that are both hostile and have drops never block; floor-layer and inactive
            // units never block either.
            if ((!other.hostile || !other.hasDrops)
                    && (!other.type.solid
                    || !other.hostile
                    || !other.hasDrops)
                    && other.active
                    && !other.type.floorLayer) {
                // A non-solid unit blocks only when its type has no triggers.
                if (other.type.solid || other.type.triggers.length == 0) {
                    // Each blocker's footprint is 10 wide and 8 high around its position, so the
                    // clamps below stop one pixel past half of that size.
                    scratchRect.set(other.x - 5, other.y - 4, other.x + 5, other.y + 4);
                    if (collisionArea.intersects(scratchRect)) {
                        switch (direction) {
                            case 0:
                                // Example: direction 0 against a unit at y 100 stops the actor at
                                // y 109.
                                actor.targetY = other.y + 8 + 1;
                                break;
                            case 1:
                                actor.targetY = other.y - 8 - 1;
                                break;
                            case 2:
                                actor.targetX = other.x + 10 + 1;
                                break;
                            case 3:
                                actor.targetX = other.x - 10 - 1;
                                break;
                        }
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Only the player's footprint is tested: the point is free unless the box x-5..x+5, y-4..y
     * overlaps the same box around the player.
     */
    public final boolean isPositionFree(int x, int y) {
        collisionArea.set(x - 5, y - 4, x + 5, y);
        unitsById.size();
        scratchRect.set(Game.player.x - 5, Game.player.y - 4, Game.player.x + 5, Game.player.y);
        if (collisionArea.intersects(scratchRect)) {
            return false;
        }
        return true;
    }

    /**
     * Removes a value by moving the last of the first count entries into its slot and nulling the
     * last slot, so order is not kept. Returns false when the value is absent.
     */
    private static boolean removeReference(Object[] array, int count, Object value) {
        if (count == 0) {
            return false;
        }
        if (count == 1) {
            array[0] = null;
            return true;
        }
        int index = -1;
        for (int i = 0; i < count; i++) {
            if (value == array[i]) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return false;
        }
        if (index == count - 1) {
            array[index] = null;
        }
        array[index] = array[count - 1];
        array[count - 1] = null;
        return true;
    }

    /**
     * Runs in three stages: the player's attack box against hostile hit boxes, hostile attack
     * boxes against the player's hit box, then each non-hostile unit's attack box against hostile
     * hit boxes. It does nothing while a script is running or there is no player.
     */
    public final void processAutoAttack() {
        Player2 player = Game.player;
        if (player == null) {
            return;
        }
        if (Game.script != null && !Game.script.isFinished()) {
            return;
        }

        int startX = player.x;
        int startY = player.y;

        recentCount = 0;
        recentPositions = new int[5];

        // The player can strike only in state 0, and only when the current frame has a non-empty
        // attack box.
        if (player.state == 0) {
            collisionArea.clear();
            player.getAttackBox(collisionArea);
            boolean valid = !collisionArea.isEmpty();
            if (valid) {
                collisionArea.translate(player.x, player.y);
                int count = unitsById.size();
                for (int i = 0; i < count; i++) {
                    Actor target = unitList[i];
                    if (target.hostile && target.active) {
                        // While skillReady is set, targets without aggro are passed over.
                        if (Game.screen.skillReady) {
                            if (!target.aggro) {
                                continue;
                            }
                        }
                        target.getHitBox(scratchRect);
                        scratchRect.translate(target.x, target.y);
                        if (collisionArea.intersects(scratchRect)) {
                            boolean attack = true;
                            // States 5 and 7 are not hit again.
                            if (target.state == 7 || target.state == 5) {
                                attack = false;
                            }
                            if (attack) {
                                GameScreen screen = Game.screen;
                                Item2 potion = player.potion;
                                // A non-boss is only damaged when the player's potion id equals
                                // its dropChance. Otherwise its drop table, if any, becomes the
                                // current event and the hit is cancelled.
                                if (!target.hasDrops) {
                                    if (potion == null || potion.getId() != target.dropChance) {
                                        if (target.dropTable != null) {
                                            Game.script = target.dropTable;
                                        }
                                        attack = false;
                                    }
                                } else {
                                    // Below 30 percent health a unit with drops shows a one-time
                                    // message and the hit is cancelled; the event flag keeps it
                                    // from repeating.
                                    boolean dropTarget = target.healthPercent < 30;
                                    if (potion != null
                                            && !GameScreen.eventFlagC
                                            && dropTarget) {
                                        screen.dialogPanel.showMessageText("\u5f53\u7279"
                                                + "\u5b9a\u6761\u4ef6"
                                                + "\u6ee1\u8db3"
                                                + "\u5e76\u4e14\u771f"
                                                + "\u6c14\u8db3\u591f"
                                                + "\u65f6\uff0c"
                                                + "\u63093"
                                                + "\u952e\u53d1\u52a8"
                                                + "\u7ec8\u7ed3\u6280");
                                        GameScreen.eventFlagC = true;
                                        attack = false;
                                    }
                                }
                            }
                            if (attack) {
                                int raw = player.calcAttack();
                                if (raw != 0) {
                                    // Bit 31 flags a critical hit, the low 24 bits hold the attack value
                                    boolean critical = ((raw >> 31) & 0x1) == 1;
                                    int minDamage = raw & 0xffffff;
                                    // Half of the target's attackCooldown is taken off the base,
                                    // then a roll from -50 to 50 divided by 500 varies the result
                                    // by up to 10 percent. Example: base 100 and cooldown 40 give
                                    // 80, and a roll of 25 adds 4, for 84.
                                    int variance = minDamage - (target.attackCooldown >> 1);
                                    int damage = variance + variance * Game.randRange(-50, 50) / 500;
                                    // Any negative result still deals 1 point.
                                    if (damage < 0) {
                                        damage = 1;
                                    }
                                    if (critical) {
                                        // A player critical adds half, so 84 becomes 126.
                                        damage = 3 * damage >> 1;
                                        Game.screen.addEffect(target, damage, true);
                                    } else {
                                        Game.screen.addEffect(target, damage, false);
                                    }
                                    target.hp -= damage;
                                    // While the event flag is unset, a unit with drops and a set
                                    // last frame cannot drop below 1 hp from this hit.
                                    if (target.hasDrops
                                            && target.lastFrame != -1
                                            && !GameScreen.eventFlagC
                                            && target.hp <= 0) {
                                        target.hp = 1;
                                    }
                                    target.computeHealthPercent();
                                    if (!target.aggro) {
                                        Game.player.onEnemyNear(target);
                                    }
                                    if (target.hp <= 0) {
                                        target.aggro = false;
                                        UnitManager.getInstance().hasPendingEffects = false;
                                        // Without a movement for state 7, the unit is hidden at
                                        // once. Otherwise it goes to state 5 from state 3, or to
                                        // state 7 from any other state.
                                        if (target.type.getMovement(7) == null) {
                                            target.hp = 0;
                                            target.setHidden(true);
                                            target.triggerRunning = false;
                                        } else {
                                            if (target.state == 3) {
                                                target.state = 5;
                                                target.reset();
                                            } else {
                                                target.state = 7;
                                                target.reset();
                                            }
                                        }
                                    } else if (!target.dead) {
                                        if (!target.type.overlayLayer) {
                                            if (target.state != 4 && target.state != 5) {
                                                if (target.state != 3) {
                                                    // The recoil state 4 is entered only when the type
                                                    // has a non-empty state 4 movement, and never from
                                                    // states 3, 4 or 5 or for overlay types.
                                                    if (target.type.getMovement(4) == null
                                                            || !target.type.getMovement(4).isEmpty()) {
                                                        if (target.type.getMovement(4) != null) {
                                                            target.state = 4;
                                                            Actor2 attacker = player;
                                                            // The target turns to face the player: 0 becomes 1,
                                                            // 1 becomes 0, 2 becomes 3 and 3 becomes 2.
                                                            if (attacker.direction == 0
                                                                    || attacker.direction == 2) {
                                                                target.direction = attacker.direction + 1;
                                                            } else {
                                                                target.direction = attacker.direction - 1;
                                                            }
                                                            target.triggerRunning = false;
                                                            target.triggerIndex = 0;
                                                            target.reset();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Recorded for every overlapping target, even when the hit was
                            // cancelled.
                            lastTarget = target;
                            // The mark sits half a hit box above the target's y, packed as x << 16
                            // | y with y kept to 16 bits.
                            recentPositions[recentCount] = target.x << 16
                                    | (target.y - (scratchRect.height() >> 1)) & 65535;
                            recentCount++;
                            // The count stops at 4, so later hits keep overwriting the last slot.
                            if (recentCount >= recentPositions.length) {
                                recentCount = recentPositions.length - 1;
                            }
                        }
                    }
                }
            }
            if (recentCount != 0) {
                Game.screen.setTargetMarks(recentPositions, recentCount + 1);
            }
        }

        // The attack box from above is still in collisionArea here; when it is empty the packed
        // position is left unchanged.
        boolean wasFree = collisionArea.isEmpty();
        if (!wasFree && startX == player.x && startY == player.y) {
            switch (player.direction) {
                case 0:
                    // Direction 0 points up, 1 down, 2 left and 3 right, each 30 pixels from the
                    // player.
                    packedPosition = (player.x << 16 | (player.y - 30) & 65535);
                    break;
                case 1:
                    packedPosition = (player.x << 16 | (player.y + 30) & 65535);
                    break;
                case 2:
                    packedPosition = ((player.x - 30) << 16 | player.y & 65535);
                    break;
                case 3:
                    packedPosition = ((player.x + 30) << 16 | player.y & 65535);
                    break;
            }
            packedPosition |= Integer.MIN_VALUE;
        } else if (!wasFree) {
            packedPosition = startX << 16 | startY & 65535;
        }

        // The player's hit box is now tested against each hostile unit's attack box in world
        // space.
        Game.player.getHitBox(collisionArea);
        collisionArea.translate(player.x, player.y);
        int count = unitsById.size();
        for (int i = 0; i < count; i++) {
            Actor target = unitList[i];
            if (target.hostile) {
                if (target.active) {
                    target.getAttackBox(scratchRect);
                    if (!scratchRect.isEmpty()) {
                        scratchRect.translate(target.x, target.y);
                        if (collisionArea.intersects(scratchRect)) {
                            Game.player.attack(target);
                        }
                    }
                }
            }
        }

        int total = unitsById.size();
        for (int i = 0; i < total; i++) {
            Actor unit = unitList[i];
            if (!unit.hostile) {
                // Each non-hostile unit with a non-empty attack box strikes every active hostile
                // unit it overlaps, other than itself.
                unit.getAttackBox(collisionArea);
                collisionArea.translate(unit.x, unit.y);
                if (!collisionArea.isEmpty()) {
                    unitsById.size();
                    for (int j = 0; j < total; j++) {
                        Actor other = unitList[j];
                        if (other == unit || !other.hostile || !other.active) {
                            continue;
                        }
                        other.getHitBox(scratchRect);
                        scratchRect.translate(other.x, other.y);
                        if (!scratchRect.isEmpty() && collisionArea.intersects(scratchRect)) {
                            Actor attacker = unit;
                            Actor defender = other;
                            boolean valid = true;
                            if (!defender.active) {
                                valid = false;
                            }
                            if (valid && Game.screen.skillReady && !defender.aggro) {
                                valid = false;
                            }
                            if (valid && (defender.state == 7 || defender.state == 5)) {
                                valid = false;
                            }
                            if (valid) {
                                int raw = attacker.rollAttack();
                                if (attacker.type.id == 14
                                        && !defender.type.isBoss) {
                                    // A type 14 attacker against a non-boss uses twice the
                                    // defender's maxHp plus four times its cooldown. Example:
                                    // maxHp 50 and cooldown 10 give 180, which still leaves at
                                    // least 158 after the cooldown cut and the worst roll.
                                    raw = (defender.maxHp + (defender.attackCooldown << 2)) << 1;
                                }
                                if (raw != 0) {
                                    boolean critical = (raw >> 31 & 0x1) == 1;
                                    int minDamage = raw & 0xffffff;
                                    int variance = minDamage - (defender.attackCooldown >> 1);
                                    int damage = variance + variance * Game.randRange(-50, 50) / 500;
                                    if (damage < 0) {
                                        damage = 1;
                                    }
                                    if (critical) {
                                        // A critical from a friendly unit doubles the damage,
                                        // unlike the player's half bonus.
                                        damage <<= 1;
                                        Game.screen.addEffect(defender, damage, true);
                                    } else {
                                        Game.screen.addEffect(defender, damage, false);
                                    }
                                    defender.hp -= damage;
                                    if (defender.hasDrops
                                            && defender.lastFrame != -1
                                            && !GameScreen.eventFlagC
                                            && defender.hp <= 0) {
                                        defender.hp = 1;
                                    }
                                    defender.computeHealthPercent();
                                    if (defender.hp <= 0) {
                                        // A kill by a type 15 attacker sends a defender with a
                                        // state 3 movement into state 3; other kills follow the
                                        // same rule as player kills.
                                        boolean isDestroyed = defender.type.getMovement(3) != null;
                                        isDestroyed = isDestroyed && attacker.type.id == 15;
                                        if (isDestroyed) {
                                            defender.hp = 0;
                                            if (defender.state != 3) {
                                                defender.state = 3;
                                                defender.triggerRunning = false;
                                                defender.reset();
                                            }
                                        } else {
                                            if (defender.type.getMovement(7) == null) {
                                                defender.hp = 0;
                                                defender.setHidden(true);
                                                defender.triggerRunning = false;
                                            } else {
                                                if (defender.state == 3) {
                                                    defender.state = 5;
                                                    defender.reset();
                                                } else {
                                                    defender.state = 7;
                                                    defender.reset();
                                                }
                                            }
                                        }
                                    } else if (!defender.dead
                                            && !defender.type.overlayLayer
                                            && defender.state != 4
                                            && defender.state != 5
                                            && defender.state != 3) {
                                        if (defender.type.getMovement(4) == null
                                                || !defender.type.getMovement(4).isEmpty()) {
                                            if (defender.type.getMovement(4) != null) {
                                                defender.state = 4;
                                                defender.triggerRunning = false;
                                                defender.triggerIndex = 0;
                                                defender.reset();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings every parked unit back at once, whatever its timer, and lets the timed restore in
     * updateUnits run again.
     */
    public final void flushDeferred() {
        deferring = false;
        for (int i = 0; i < deferredCount; i++) {
            Actor unit = deferredUnits[i];
            unit.onRestored();
            addUnit(unit);
            deferredUnits[i] = null;
        }
        deferredCount = 0;
    }

    /**
     * Parks every hostile unit with time -1 and blocks timed restores until flushDeferred.
     */
    public final void deferActiveUnits() {
        deferring = true;

        int count = unitsById.size();
        for (int i = 0; i < count; i++) {
            Actor unit = unitList[i];
            if (unit.hostile) {
                unit.notifyAttack();
                deferUnit(unit);
                removeUnit(unit);
                // removeUnit shrank the table and moved the last unit into slot i, so the bound is
                // re-read and the slot is checked again.
                count = unitsById.size();
                i--;
            }
        }
    }

    /**
     * Reads a short count of live units, then a short count of units that are each followed by an
     * int time, then a final short that is read and discarded.
     */
    public final void loadUnits(DataInputStream stream) throws IOException {
        short activeCount = stream.readShort();
        for (int i = 0; i < activeCount; i++) {
            Actor unit = new Actor();
            unit.load(stream);
            addUnit(unit);
            // Only active units are placed in a layer: overlay types go to the effect layer, floor
            // types to the ground layer and the rest to the actor layer.
            if (unit.active) {
                if (unit.type.overlayLayer) {
                    Game.effectLayer.insert(unit);
                } else if (unit.type.floorLayer) {
                    Game.groundLayer.insert(unit);
                } else {
                    Game.actorLayer.insert(unit);
                }
            }
        }

        short deferredTotal = stream.readShort();
        for (int i = 0; i < deferredTotal; i++) {
            Actor unit = new Actor();
            unit.load(stream);
            int deferTime = stream.readInt();
            // A negative time parks the unit for flushDeferred with time -1. Any other value adds
            // it as a live unit, and that time is not kept.
            if (deferTime < 0) {
                deferUnit(unit);
                continue;
            }
            addUnit(unit);
            if (unit.active) {
                if (unit.type.overlayLayer) {
                    Game.effectLayer.insert(unit);
                } else if (unit.type.floorLayer) {
                    Game.groundLayer.insert(unit);
                } else {
                    Game.actorLayer.insert(unit);
                }
            }
        }

        stream.readShort();
    }

    /**
     * An empty string reads back as null, which matches writeText storing an empty string for a
     * null dialog.
     */
    public static DialogListener readText(DataInputStream stream) throws IOException {
        String text = stream.readUTF();
        if (text == null) {
            return null;
        }
        if (text.length() == 0) {
            return null;
        }
        return new DialogListener(text);
    }

    /**
     * Only the script name is written, so readText rebuilds the listener from that name alone.
     */
    public static void writeText(DataOutputStream stream, DialogListener dialog) throws IOException {
        if (dialog == null) {
            stream.writeUTF("");
            return;
        }
        stream.writeUTF(dialog.scriptName);
    }
}
