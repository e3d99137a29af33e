/*
 * Holds the player character's stats, inventory, equipment and skills, and runs its per-tick
 * behaviour on top of Actor2. loadData reads starting stats and movement tables from a resource,
 * and resetStats sets new-game values. recalcStats derives maxHp, maxQi, attack, defense, crit,
 * dodge and the experience threshold from base values, bonuses and skill levels; levelUp,
 * resetStats, load and loadData all call it. think runs once per tick: regeneration, automatic
 * potion use, skill and movement input, the current movement entry, and scripts on the player's
 * tile. save and load use one fixed field order, so a change to either must be mirrored in the
 * other.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Player2
  extends Actor2
{
  public int skillCost;
  int bonusCount;
  
  /**
   * Runs global initialisation, then creates the empty inventory map; stats keep their field
   * initialisers until resetStats, loadData or load replaces them.
   */
  public Player2()
  {
    Bootstrap.init();
    this.actorManager = UnitManager.getInstance();
    ResourceLoader.init();
    this.items = new ShortMap(30);
    this.gold = 0;
  }
  
  /**
   * Matches by id, not by object identity, so a different Item2 with the same id counts as
   * equipped. Kinds 1 to 4 map to helmet, weapon, potion and armor; a null item or any other kind
   * gives false.
   */
  public final boolean isEquipped(Item2 item)
  {
    if (item == null) {
      return false;
    }
    switch (item.getKind())
    {
    case 1: 
      return (this.helmet != null) && (this.helmet.getId() == item.getId());
    case 2: 
      return (this.weapon != null) && (this.weapon.getId() == item.getId());
    case 3: 
      return (this.potion != null) && (this.potion.getId() == item.getId());
    case 4: 
      return (this.armor != null) && (this.armor.getId() == item.getId());
    }
    return false;
  }
  
  /**
   * Uses the same kind-to-slot numbering as isEquipped and overwrites the slot without touching
   * the items map. A kind outside 1 to 4 is ignored, and item must be non-null because its kind is
   * read without a check.
   */
  public final void equipItem(Item2 item)
  {
    switch (item.getKind())
    {
    case 1: 
      this.helmet = item;
      break;
    case 2: 
      this.weapon = item;
      break;
    case 3: 
      this.potion = item;
      break;
    case 4: 
      this.armor = item;
    }
  }
  
  /**
   * Slot numbers match the kinds used by equipItem; the item stays in the inventory map.
   */
  public final void unequipSlot(int slot)
  {
    switch (slot)
    {
    case 1: 
      this.helmet = null;
      break;
    case 2: 
      this.weapon = null;
      break;
    case 3: 
      this.potion = null;
      break;
    case 4: 
      this.armor = null;
    }
  }
  
  /**
   * Registers the player again in the actor layer at its current position; a hidden player is
   * skipped.
   */
  public final void refreshView()
  {
    if (!this.visible) {
      return;
    }
    Game.actorLayer.add(this, this.x, this.y);
  }
  
  /**
   * Caps only upward at 500; a negative amount is not clamped at zero.
   */
  public final void addEnergy(int i)
  {
    this.energy += i;
    if (this.energy >= 500) {
      this.energy = 500;
    }
  }
  
  /**
   * Raises levels without touching exp; each levelUp refills hp and qi and queues a message.
   */
  public final void gainLevels(int n)
  {
    for (int i = 0; i < n; i++) {
      levelUp();
    }
  }
  
  public final int getLevel()
  {
    return this.level;
  }
  
  /**
   * Has no effect until rageSkillUnlocked is set; 100 is the same full value that the key-9 skill
   * in think requires.
   */
  public final void addRage(int i)
  {
    if (!this.rageSkillUnlocked) {
      return;
    }
    this.rage += i;
    if (this.rage >= 100) {
      this.rage = 100;
    }
  }
  
  public final void fillRage()
  {
    this.rage = 100;
  }
  
  /**
   * Writes one fixed-order record that load reads back field for field. expToNext is not written
   * because load's recalcStats derives it from level. The static stone counters on Item2 are part
   * of this record too.
   */
  public final void save(DataOutputStream dos)
    throws IOException
  {
    dos.writeUTF(this.name);
    dos.writeShort(this.x);
    dos.writeShort(this.y);
    dos.writeByte(this.direction);
    dos.writeShort(this.skillPoints);
    dos.writeShort(this.hp);
    dos.writeInt(this.defense);
    dos.writeShort(this.armorRate);
    dos.writeInt(this.qi);
    dos.writeInt(this.maxQi);
    dos.writeShort(this.hitRate);
    dos.writeShort(this.crit);
    dos.writeShort(this.dodge);
    dos.writeShort(this.level);
    dos.writeShort(this.exp);
    dos.writeShort(this.hpBonus);
    dos.writeShort(this.qiBonus);
    dos.writeShort(this.atkBonus);
    dos.writeShort(this.defBonus);
    dos.writeShort(this.critBonus);
    dos.writeShort(this.miscBonus);
    dos.writeShort(this.dodgeBonus);
    dos.writeShort(this.spareBonus);
    dos.writeShort(this.hpBase);
    dos.writeShort(this.qiBase);
    dos.writeShort(this.atkBase);
    dos.writeShort(this.defBase);
    dos.writeShort(this.critBase);
    dos.writeShort(this.extraBase);
    dos.writeShort(this.dodgeBase);
    dos.writeShort(this.hpRegen);
    dos.writeShort(this.qiRegen);
    dos.writeInt(this.gold);
    dos.writeShort(this.energy);
    dos.writeBoolean(this.rageSkillUnlocked);
    dos.writeBoolean(this.autoAttack);
    // The inventory count is written as a short, followed by each item's own record; load rebuilds
    // the map from the ids inside them.
    int itemCount = this.items.size();
    dos.writeShort(itemCount);
    for (int i = 0; i < itemCount; i++) {
      ((Item2)this.items.valueAt(i)).save(dos);
    }
    // Equipped items are written as references into the inventory, in the order helmet, weapon,
    // armor, potion, which is not slot-number order; readItem in load uses the same order.
    writeItem(this.helmet, dos);
    writeItem(this.weapon, dos);
    writeItem(this.armor, dos);
    writeItem(this.potion, dos);
    // One short per skill; the array length comes from SKILL_NAMES, so adding a skill changes the
    // record length.
    for (int i = 0; i < this.skillLevels.length; i++) {
      dos.writeShort(this.skillLevels[i]);
    }
    dos.writeShort(Item2.hpStoneBought);
    dos.writeShort(Item2.mpStoneBought);
    dos.writeShort(Item2.atkStoneBought);
    dos.writeShort(Item2.defStoneBought);
  }
  
  /**
   * Carries any surplus over into the next level. Example: exp 0 with threshold 150, gain 500: 350
   * left after reaching level 2; recalcStats sets the level-2 threshold to 260, leaving 90 at
   * level 3; the level-3 threshold of 390 ends the loop.
   */
  public final void addExp(int exp)
  {
    this.exp += exp;
    while (this.exp >= this.expToNext)
    {
      this.exp -= this.expToNext;
      levelUp();
    }
  }
  
  /**
   * Adds one skill point, 5 attack base and 2 defense base, then recomputes stats and refills hp
   * and qi.
   */
  private void levelUp()
  {
    this.skillPoints += 1;
    this.atkBase += 5;
    this.defBase += 2;
    
    this.level += 1;
    // This checks the new level. Levels 2 to 9 add 1 crit and 1 dodge each. From level 10, growth
    // happens only while both are under 40: with k = level/10+1 the gain comes when level % k ==
    // k-1. At 15, k is 2 and 15%2 is 1, so it gains; at 16 it doesn't. At 25, k is 3 and 25%3 is
    // 1, so no gain; at 26 it gains.
    if (this.level < 10)
    {
      this.critBase += 1;
      this.dodgeBase += 1;
    }
    else if ((this.critBase < 40) && (this.dodgeBase < 40))
    {
      int k = this.level / 10 + 1;
      if (this.level % k == k - 1)
      {
        this.critBase += 1;
        this.dodgeBase += 1;
      }
    }
    // recalcStats, called below, replaces this value with 10*level²+80*level+60, so that formula
    // is the threshold addExp actually compares against.
    this.expToNext = (150 * this.level * this.level);
    
    StringBuffer b = new StringBuffer();
    b.append(this.name);
    b.append("升级到");
    b.append(this.level);
    b.append("级");
    Game.screen.queueMessage(b.toString().toCharArray());
    
    // Recalculating first means hp and qi are refilled to the new maxima rather than the old ones.
    recalcStats();
    this.hp = this.maxHp;
    this.qi = this.maxQi;
    this.hpHigh = this.hp;
    // playCreditsScript is called on every level-up for as long as GameScreen.eventFlagE is false.
    if (!GameScreen.eventFlagE) {
      Game.screen.playCreditsScript();
    }
  }
  
  /**
   * New-game state: also drops the global script variables and any active effect. hp is not
   * assigned here and is only clamped by recalcStats.
   */
  public final void resetStats()
  {
    this.level = 1;
    this.defense = 0;
    this.qi = 8;
    this.maxQi = 300;
    this.hitRate = 0;
    this.crit = 0;
    this.dodge = 0;
    this.exp = 0;
    this.expToNext = 150;
    
    this.hpBonus = 0;
    this.qiBonus = 0;
    this.atkBonus = 0;
    this.defBonus = 0;
    this.critBonus = 0;
    this.miscBonus = 0;
    this.dodgeBonus = 0;
    this.critBase = 0;
    this.extraBase = 0;
    this.dodgeBase = 0;
    
    this.hpBase = 300;
    this.qiBase = 300;
    this.atkBase = 25;
    this.defBase = 10;
    this.critBase = 12;
    this.extraBase = 20;
    this.dodgeBase = 12;
    
    this.effect = null;
    Game.variables = new Hashtable();
    
    // At level 1, recalcStats gives 10+80+60 = 150 as the threshold, which matches the value set
    // above.
    recalcStats();
  }
  
  /**
   * Must read exactly what save wrote, in the same order. The inventory is read before the
   * equipment slots because readItem looks up ids in the items map, so an equipped id missing from
   * the inventory comes back as null.
   */
  public final void load(DataInputStream dis)
    throws IOException
  {
    this.name = dis.readUTF();
    // Java evaluates arguments left to right, so x is read before y, matching save.
    moveTo(dis.readShort(), dis.readShort());
    this.direction = dis.readByte();
    this.skillPoints = dis.readShort();
    this.hp = dis.readShort();
    this.defense = dis.readInt();
    this.armorRate = dis.readShort();
    this.qi = dis.readInt();
    this.maxQi = dis.readInt();
    this.hitRate = dis.readShort();
    this.crit = dis.readShort();
    this.dodge = dis.readShort();
    this.level = dis.readShort();
    this.exp = dis.readShort();
    this.hpBonus = dis.readShort();
    this.qiBonus = dis.readShort();
    this.atkBonus = dis.readShort();
    this.defBonus = dis.readShort();
    this.critBonus = dis.readShort();
    this.miscBonus = dis.readShort();
    this.dodgeBonus = dis.readShort();
    this.spareBonus = dis.readShort();
    this.hpBase = dis.readShort();
    this.qiBase = dis.readShort();
    this.atkBase = dis.readShort();
    this.defBase = dis.readShort();
    this.critBase = dis.readShort();
    this.extraBase = dis.readShort();
    this.dodgeBase = dis.readShort();
    this.hpRegen = dis.readShort();
    this.qiRegen = dis.readShort();
    this.gold = dis.readInt();
    this.energy = dis.readShort();
    this.rageSkillUnlocked = dis.readBoolean();
    this.autoAttack = dis.readBoolean();
    // Clearing the map first makes the loaded inventory replace the current one instead of merging
    // with it.
    this.items.clear();
    short itemCount = dis.readShort();
    for (int i = 0; i < itemCount; i++)
    {
      Item2 item = new Item2();
      item.load(dis);
      this.items.put(item.getId(), item);
    }
    this.helmet = readItem(dis);
    this.weapon = readItem(dis);
    this.armor = readItem(dis);
    this.potion = readItem(dis);
    // Only potion and armor have remove and apply called on them; helmet and weapon are restored
    // by reference alone.
    if (this.potion != null)
    {
      this.potion.remove();
      this.potion.apply();
    }
    if (this.armor != null)
    {
      this.armor.remove();
      this.armor.apply();
    }
    for (int i = 0; i < this.skillLevels.length; i++) {
      this.skillLevels[i] = dis.readShort();
    }
    Item2.hpStoneBought = dis.readShort();
    Item2.mpStoneBought = dis.readShort();
    Item2.atkStoneBought = dis.readShort();
    Item2.defStoneBought = dis.readShort();
    // Resets the last position and direction to 0 before advance runs.
    this.lastX = 0;
    this.lastY = 0;
    this.lastDirection = 0;
    advance();
    // Rederives expToNext and the derived stats from the loaded base and bonus fields, and clamps
    // hp and qi. The saved defense, maxQi, crit and dodge are overwritten here.
    recalcStats();
    // mapSink is assigned in onReset; if it is still null at this point, the call throws.
    this.mapSink.apply(Game.player);
  }
  
  /**
   * Writes a presence flag, then the id only when an item is present, so an empty slot costs one
   * byte.
   */
  private static void writeItem(Item2 item, DataOutputStream dos)
    throws IOException
  {
    if (item == null) {
      dos.writeBoolean(false);
    } else {
      dos.writeBoolean(true);
      dos.writeShort(item.getId());
    }
  }
  
  /**
   * Returns null both for an empty slot and for an id the items map doesn't hold.
   */
  private Item2 readItem(DataInputStream dis)
    throws IOException
  {
    if (!dis.readBoolean()) {
      return null;
    }
    return getItem(dis.readShort());
  }
  
  /**
   * Codes 8, 9 and 10 match the labels in getStatName; other codes do nothing. Experience goes
   * through addExp, so a large bonus can trigger several level-ups.
   */
  public final void applyBonus(int type, int value)
  {
    switch (type)
    {
    case 8: 
      addExp(value);
      break;
    case 9: 
      this.gold += value;
      break;
    case 10: 
      this.skillPoints += value;
    }
  }
  
  /**
   * Case order doesn't matter in a switch; code 4 and any unknown code share the default label.
   */
  public static String getStatName(int stat)
  {
    switch (stat)
    {
    case 1: 
      return "防御力";
    case 2: 
      return "攻击力";
    case 0: 
      return "生命";
    case 6: 
      return "命中";
    case 7: 
      return "闪避";
    case 3: 
      return "怒气";
    case 4: 
    default: 
      return "不知道";
    case 5: 
      return "暴击";
    case 8: 
      return "经验";
    case 9: 
      return "金钱";
    case 10: 
      return "精铁";
    case 11: 
      return "新技能";
    }
  }
  
  /**
   * Rebuilds the percentage modifiers from skill levels, then derives the final stats from base
   * plus bonus and applies those percentages.
   */
  public final void recalcStats()
  {
    // All percentages are cleared first so an unlearned skill stops counting; if two skills set
    // the same bit, the later one wins.
    this.bonusCount = 0;
    this.atkPercent = 0;
    this.critPercent = 0;
    this.dodgePercent = 0;
    this.hpPercent = 0;
    this.defPercent = 0;
    this.qiPercent = 0;
    for (int i = 0; i < this.skillLevels.length; i++)
    {
      // A level of 0 means the skill is not learned; level n reads the nth value in that skill's
      // run of skillValues.
      int v = this.skillLevels[i] - 1;
      if (v >= 0)
      {
        // Mask bits map to: 0 attack %, 1 crit %, 2 dodge %, 3 hp %, 4 defense %, 6 qi %, 12
        // skillCost. Skill 1 has mask 6, so at level 3 it reads skillValues[5+2] = 3 into both
        // crit and dodge.
        int mask = this.skillMasks[i];
        // each skill's values start after the levels of all earlier skills
        int base = 0;
        for (int k = 0; k < i; k++) {
          base += this.skillMaxLevels[k];
        }
        int value = this.skillValues[(base + v)];
        for (int k = 0; k < 16; k++) {
          if ((mask >> k & 1) == 1) {
            switch (k)
            {
            case 0: 
              this.atkPercent = value;
              break;
            case 1: 
              this.critPercent = value;
              break;
            case 2: 
              this.dodgePercent = value;
              break;
            case 3: 
              this.hpPercent = value;
              break;
            case 4: 
              this.defPercent = value;
              break;
            case 6: 
              this.qiPercent = value;
              break;
            case 12: 
              this.skillCost = value;
            }
          }
        }
      }
    }
    // Example: at level 5 this is 250+400+60 = 710.
    this.expToNext = (10 * this.level * this.level + 80 * this.level + 60);
    
    this.maxHp = (this.hpBonus + this.hpBase);
    this.maxQi = (this.qiBonus + this.qiBase);
    // hp and qi are only clamped down to the new maxima, never raised; hpHigh then follows hp.
    this.hp = (this.hp > this.maxHp ? this.maxHp : this.hp);
    this.hpHigh = this.hp;
    this.qi = (this.qi > this.maxQi ? this.maxQi : this.qi);
    
    // atkPercent is not applied here; calcAttack applies it on each hit.
    this.attack = (this.atkBonus + this.atkBase);
    
    this.defense = (this.defBonus + this.defBase);
    // Integer division: base 30 plus bonus 10 is 40, and at 3% it becomes 40 + 120/100 = 41.
    this.defense += this.defense * this.defPercent / 100;
    
    // Crit and dodge are scaled the same way; a small percentage on a small value can add nothing,
    // since 20 at 3% gives 20 + 60/100 = 20.
    this.crit = (this.critBonus + this.critBase);
    this.dodge = (this.dodgeBonus + this.dodgeBase);
    this.dodge += this.dodge * this.dodgePercent / 100;
    this.crit += this.crit * this.critPercent / 100;
  }
  
  /**
   * Reads base stats and movement tables from a resource opened through the unit manager. Any
   * exception is caught and ignored, leaving whatever had been read up to that point.
   */
  public final void loadData(String resFile)
  {
    try
    {
      DataInputStream dis = this.actorManager.openResource(resFile);
      
      // A leading short is skipped. Then comes a count of pairs, each a stat code in getStatName's
      // numbering followed by a short value for codes 0, 1, 2, 3, 5, 6 and 7.
      dis.readShort();
      short stats = dis.readShort();
      for (int i = 0; i < stats; i++)
      {
        int stat = dis.readShort();
        switch (stat)
        {
        case 0: 
          this.hp = dis.readShort();
          this.maxHp = this.hp;
          break;
        case 1: 
          this.defense = dis.readShort();
          break;
        case 2: 
          this.attack = dis.readShort();
          break;
        case 3: 
          this.qi = dis.readShort();
          this.maxQi = this.qi;
          break;
        case 5: 
          this.crit = dis.readShort();
          break;
        case 6: 
          this.hitRate = dis.readShort();
          break;
        case 7: 
          this.dodge = dis.readShort();
        }
      }
      // The table has an outer count as one byte, then, for each entry, an unsigned byte count and
      // that many Movement records. onReset indexes movements[0][state], so entry 0 must hold a
      // record for every state used.
      this.movements = new Movement[dis.read()][];
      int directions = this.movements.length;
      for (int dir = 0; dir < directions; dir++)
      {
        int levels = dis.read() & 0xFF;
        this.movements[dir] = new Movement[levels];
        for (int i = 0; i < levels; i++)
        {
          Movement m = Movement.read(dis);
          this.movements[dir][i] = m;
        }
      }
      // An optional trailing Movement is parsed only to move the stream past it.
      if (dis.readBoolean()) {
        Movement.read(dis);
      }
      this.direction = 1;
      reset();
      
      // Three bytes are skipped (the first one's value is discarded when itemCount is reassigned),
      // then an unsigned byte count of UTF names; the names are kept only in a local array.
      int itemCount = dis.readByte();
      dis.readByte();
      dis.readByte();
      String[] itemNames = new String[itemCount = dis.readByte() & 0xFF];
      for (int idx = 0; idx < itemCount; idx++) {
        itemNames[idx] = dis.readUTF();
      }
      dis.close();
      // Replaces the maxHp, maxQi, attack, defense, crit and dodge read above with values derived
      // from the base and bonus fields; hp and qi survive only as clamped.
      recalcStats();
    }
    catch (Exception ex) {}
  }
  
  /**
   * Clamps at maxHp; hpHigh is left unchanged.
   */
  public final void heal(int amount)
  {
    this.hp += amount;
    if (this.hp >= this.maxHp) {
      this.hp = this.maxHp;
    }
  }
  
  /**
   * Runs while qi is below half of maxQi (below 150 when maxQi is 300) and the stack has items,
   * using one per pass and queueing a message each time. When the stack empties, it is removed and
   * refreshItems may choose the other qi id, so the loop can continue with that stack.
   */
  private void autoRestoreQi()
  {
    while ((this.qi < this.maxQi >> 1) && (this.qiItem != null) && (this.qiItem.count > 0))
    {
      this.qiItem.applyAll();
      this.qiItem.count -= 1;
      StringBuffer b = new StringBuffer();
      b.append("自动使用");
      b.append(this.qiItem.item.name);
      b.append("恢复真气");
      Game.screen.queueMessage(b.toString().toCharArray());
      if (this.qiItem.count == 0)
      {
        this.items.remove(this.qiItem.getId());
        this.qiItem = null;
        refreshItems();
      }
    }
  }
  
  public final void restoreQi(int amount)
  {
    this.qi += amount;
    if (this.qi >= this.maxQi) {
      this.qi = this.maxQi;
    }
  }
  
  public final void fillHealth()
  {
    this.hp = this.maxHp;
  }
  
  public final void fillQi()
  {
    this.qi = this.maxQi;
  }
  
  /**
   * Picks the movement record for the current state from entry 0 of the table loaded by loadData.
   */
  void onReset()
  {
    this.mapSink = this.movements[0][this.state];
  }
  
  /**
   * Per-tick update; the order matters, since recovery and hit effects run even when menuLocked
   * stops input and movement.
   */
  public final void think()
  {
    // Regeneration applies once every 16 ticks.
    if ((Clock.tickCount & 0xF) == 0)
    {
      heal(this.hpRegen);
      restoreQi(this.qiRegen);
    }
    autoRestoreHp();
    autoRestoreQi();
    // Refills rage whenever it is below 100, using one rage item per refill; when that stack
    // empties, it is removed and rageItem is cleared directly.
    if ((this.rage != 100) && (this.rageItem != null) && (this.rageSkillUnlocked))
    {
      this.rage = 100;
      this.rageItem.count -= 1;
      StringBuffer b = new StringBuffer();
      b.append("自动使用");
      b.append(this.rageItem.item.name);
      b.append("恢复神力");
      Game.screen.queueMessage(b.toString().toCharArray());
      if (this.rageItem.count == 0)
      {
        this.items.remove(this.rageItem.getId());
        this.rageItem = null;
      }
    }
    if (this.hitEffect != null) {
      this.hitEffect.apply(this);
    }
    // While the menu is locked, nothing below runs: no input, movement entry, cooldown expiry or
    // tile script.
    if (Game.screen.menuLocked) {
      return;
    }
    if (!Game.screen.cutsceneFlag)
    {
      InputState key = Game.screen.keyHandler;
      // Key 3 works only after onEnemyNear has set hasPendingEffects, and only in states 0, 1, 2
      // or 4.
      if ((this.actorManager.hasPendingEffects) && (key.isPressed(3)) && (
        (this.state == 0) || (this.state == 4) || 
        (this.state == 1) || (this.state == 2))) {
        // The qi cost is 40 minus skillCost. Skill 4 at level 3 gives skillCost 6, so the cost is
        // 34: 33 qi is refused and 34 is accepted.
        if (this.qi < 40 - this.skillCost)
        {
          // With majorVersion 2 and the story not opened, a plain message is shown; otherwise a
          // yes/no dialog tagged with value 114 is shown.
          if ((Game.majorVersion != 2) || (SmsShopScreen.storyOpened))
          {
            Game.screen.dialogPanel.value = 114;
            
            Game.screen.dialogPanel.showYesNo("真气不足，是否购买天仙玉露补充真气？".toCharArray());
          }
          else
          {
            Game.screen.dialogPanel.showMessageText("真气不足无法发动终结技。");
          }
        }
        else
        {
          // Clearing hasPendingEffects uses up the opportunity. Zeroing keyState keeps the same
          // press from being read again, and the 15-tick cooldown also blocks hits in attack and
          // makes paint blink.
          this.qi -= 40 - this.skillCost;
          if (this.qi < 0) {
            this.qi = 0;
          }
          this.actorManager.hasPendingEffects = false;
          Game.screen.skillReady = true;
          Game.screen.setSpriteSlot(17);
          key.keyState = 0;
          startCooldown(15);
        }
      } else if ((Game.screen.skillCasting == false) && 
        (Game.screen.skillReady == false) && 
        (this.rageSkillUnlocked) && 
        (key.isPressed(9)) && (
        (this.state == 0) || (this.state == 4) || 
        (this.state == 1) || (this.state == 2))) {
        // The key-9 skill needs exactly 100 rage and drops it to 0; the dialog branch mirrors the
        // key-3 case with value 115.
        if (this.rage < 100)
        {
          if ((Game.majorVersion != 2) || (SmsShopScreen.storyOpened))
          {
            Game.screen.dialogPanel.value = 115;
            
            Game.screen.dialogPanel.showYesNo("神力不足，是否购买神水补充神力？".toCharArray());
          }
          else
          {
            Game.screen.dialogPanel.showMessageText("神力不足无法发动必杀技。");
          }
        }
        else if (Game.screen.skillCasting == false)
        {
          this.rage = 0;
          Game.screen.setSpriteSlot(5);
          startCooldown(15);
          key.keyState = 0;
        }
      } else if ((this.stepPending) && (this.state != 0) && (Game.screen.skillCasting == false))
      {
        // A fire release recorded by keyReleased starts state 0 from any other state once no skill
        // is casting; updateDirection may then turn the player toward nearby enemies.
        this.state = 0;
        reset();
        updateDirection();
        this.stepPending = false;
      }
      else if ((this.state != 0) && (this.state != 4))
      {
        // Each direction accepts two key codes, and the first matching pair wins in the order 0,
        // 1, 2, 3; setState ignores repeats in the same direction.
        if ((key.isPressed(11)) || (key.isPressed(2)))
        {
          setState(1, 0);
        }
        else if ((key.isPressed(13)) || (key.isPressed(8)))
        {
          setState(1, 1);
        }
        else if ((key.isPressed(10)) || (key.isPressed(4)))
        {
          setState(1, 2);
        }
        else if ((key.isPressed(12)) || (key.isPressed(6)))
        {
          setState(1, 3);
        }
        else if (this.state == 2)
        {
          key.keyState = 0;
        }
        else if ((!key.isPressed(11)) && (!key.isPressed(2)) && 
          (!key.isPressed(13)) && (!key.isPressed(8)) && 
          (!key.isPressed(10)) && (!key.isPressed(4)) && 
          (!key.isPressed(12)) && (!key.isPressed(6)))
        {
          this.state = 2;
          reset();
          key.keyState = 0;
        }
      }
    }
    try
    {
      // Any exception from the movement entry is discarded so the rest of the tick still runs.
      this.mapSink.apply(this);
    }
    catch (Exception localException) {}
    // A player that is moving steps and re-clamps the camera. Otherwise a non-zero tolerance
    // offsets the target; when resolveMove refuses it, the player is snapped to the target through
    // the actor layer, and when it allows it, the map resolves collisions.
    if (this.moving)
    {
      step(false, false);
      Game.screen.clampCamera();
    }
    else if (this.tolerance != 0)
    {
      offset(this.direction, this.tolerance);
      if (!this.actorManager.resolveMove(this, this.targetX, this.targetY))
      {
        if ((this.x != this.targetX) || (this.y != this.targetY)) {
          Game.actorLayer.add(this, this.targetX, this.targetY);
        }
      }
      else
      {
        Game.map.moveAndCollide(this, this.direction, this.x, this.y, this.targetX, this.targetY, false, false);
        
        Game.screen.clampCamera();
      }
    }
    // The cooldown ends once its length in ticks has passed: started at tick 100 with length 15,
    // it clears at tick 115.
    if ((this.cooling) && (Clock.tickCount - this.cooldownStart >= this.cooldownLength))
    {
      this.cooling = false;
      this.cooldownStart = (this.cooldownLength = 0);
    }
    DialogListener dialog;
    // Tile scripts start only when no script is running; a script that finishes inside run is
    // cleared at once, and return ends this tick either way.
    if ((Game.script == null) || (Game.script.isFinished())) {
      if ((dialog = Game.map.getObject(this.x, this.y)) != null)
      {
        dialog.reset();
        (Game.script = dialog).run();
        if (Game.script.isFinished()) {
          Game.script = null;
        }
        return;
      }
    }
  }
  
  /**
   * States 4, 5 and 6 fall back to state 2 and other non-zero states replay. In state 0 the combo
   * advances only if fire was released during the action, up to mapSink.step entries: with step 3,
   * comboSteps 0, 1 and 2 play and the next release ends the combo.
   */
  final void onActionEnd()
  {
    if ((this.state == 4) || (this.state == 5) || (this.state == 6))
    {
      this.state = 2;
      reset();
    }
    else if (this.state != 0)
    {
      refresh();
    }
    else
    {
      if (!this.stepPending)
      {
        resetState();
        return;
      }
      this.stepPending = false;
      this.comboStep += 1;
      if (this.comboStep >= this.mapSink.step)
      {
        resetState();
        return;
      }
      this.entry = this.mapSink.lookup(this.direction, this.comboStep);
      refresh();
      this.mapSink.apply(this);
    }
  }
  
  /**
   * Only when the frame actually changes is (comboStep, frame) looked up; a negative index leaves
   * the sprite slot as it is.
   */
  final void animate()
  {
    int prevStep = this.frame;
    nextFrame();
    if (prevStep != this.frame)
    {
      int index = this.mapSink.indexOf(this.comboStep, this.frame);
      if (index >= 0) {
        Game.screen.setSpriteSlot(index);
      }
    }
  }
  
  /**
   * Ends a combo: step 0, sprite slot 0, state 2.
   */
  private void resetState()
  {
    this.comboStep = 0;
    Game.screen.setSpriteSlot(0);
    this.state = 2;
    reset();
  }
  
  /**
   * Turns the player toward the lane holding the most hostile visible units, unless a pending
   * target exists.
   */
  private void updateDirection()
  {
    if (this.actorManager.pendingTargets[0] != null) {
      return;
    }
    byte[] areaCounts = new byte[4];
    boolean inRange = false;
    for (int i = 0; i < this.actorManager.unitsById.size(); i++)
    {
      Actor unit = this.actorManager.unitList[i];
      if ((unit.hostile) && (unit.visible))
      {
        int dx = unit.x - this.x;
        int dy = unit.y - this.y;
        // A lane is up to 48 px along one axis and within 16 px on the other. Index 2 is left, 3
        // right, 0 above and 1 below, matching the direction codes; a unit counts only in the
        // first lane it fits in that order.
        boolean xClose = Math.abs(dx) <= 16;
        boolean yClose = Math.abs(dy) <= 16;
        if ((dx <= 0) && (dx >= -48) && (yClose))
        {
          areaCounts[2] = ((byte)(areaCounts[2] + 1));
          inRange = true;
        }
        else if ((dx >= 0) && (dx <= 48) && (yClose))
        {
          areaCounts[3] = ((byte)(areaCounts[3] + 1));
          inRange = true;
        }
        else if ((dy <= 0) && (dy >= -48) && (xClose))
        {
          areaCounts[0] = ((byte)(areaCounts[0] + 1));
          inRange = true;
        }
        else if ((dy >= 0) && (dy <= 48) && (xClose))
        {
          areaCounts[1] = ((byte)(areaCounts[1] + 1));
          inRange = true;
        }
      }
    }
    // The player keeps its direction if an enemy is already in the lane ahead or no enemy is in
    // any lane.
    if ((areaCounts[this.direction] != 0) || (!inRange)) {
      return;
    }
    int id = -1;
    byte best = 0;
    // The strict comparison makes ties go to the lower index: two enemies above and two to the
    // left turn the player up (0).
    for (int i = 0; i < areaCounts.length; i++) {
      if (areaCounts[i] > best)
      {
        id = i;
        best = areaCounts[i];
      }
    }
    if (id != this.direction)
    {
      this.direction = id;
      advance();
    }
  }
  
  /**
   * conditionType is not read. Returning early when the player is already in state 1 facing dir
   * avoids calling reset on every tick the key is held.
   */
  private void setState(int conditionType, int dir)
  {
    if ((this.state == 1) && (this.direction == dir)) {
      return;
    }
    this.state = 1;
    this.direction = dir;
    reset();
  }
  
  public final void moveTo(int tx, int ty)
  {
    Game.actorLayer.add(this, tx, ty);
  }
  
  /**
   * On odd ticks during a cooldown, the sprite and hit effect are skipped, so the player blinks.
   */
  public final void paint(Graphics g, int x, int y)
  {
    if ((this.cooling) && ((Clock.tickCount & 0x1) == 1)) {
      return;
    }
    drawSprite(g, x, y);
    if (this.hitEffect != null) {
      this.hitEffect.draw(g);
    }
  }
  
  /**
   * Fire codes -5 and 53 record that fire is held; unless talking or a script is running, they
   * look for a friendly visible unit directly in front to talk to.
   */
  public final void keyPressed(int key)
  {
    switch (key)
    {
    case -5: 
    case 53: 
      this.fireHeld = true;
      if ((Game.screen.talking) || ((Game.script != null) && (!Game.script.isFinished()))) {
        break;
      }
      DialogListener dlg = null;
      int n = this.actorManager.unitsById.size();
      Player2 p = Game.player;
      int dir = p.direction;
      int px = p.x;
      int py = p.y;
      for (int i = 0; i < n; i++)
      {
        Actor unit = this.actorManager.unitList[i];
        if ((!unit.hostile) && (unit.visible))
        {
          int dx = unit.x - px;
          int dy = unit.y - py;
          // The front box for direction 0 is -16 <= dx < 16 and -32 <= dy <= 0, and the other
          // directions rotate it: a unit at dx 10, dy -20 is found when facing 0 but not when
          // facing 1.
          if (((dir != 0) || (dx < -16) || (dx >= 16) || (dy < -32) || (dy > 0)) && ((dir != 1) || (dx < -16) || (dx >= 16) || (dy > 32) || (dy < 0)) && ((dir != 2) || (dy < -16) || (dy >= 16) || (dx < -32) || (dx > 0)) && ((dir != 3) || (dy < -16) || (dy >= 16) || (dx > 32) || (dx < 0))) {
            continue;
          }
          // only the first unit in front is considered
          dlg = unit.talkScript;
          if (dlg == null) {
            break;
          }
          dlg.reset();
          p.state = 2;
          p.reset();
          Game.screen.targetUnit = unit;
          Game.screen.targetFacing = unit.direction;
          if (unit.type.fixedFacing == 1) {
            break;
          }
          // Turns the unit to face the player (0 to 1, 2 to 3, 1 to 0, 3 to 2); units with
          // fixedFacing 1 keep their direction.
          if ((dir == 0) || (dir == 2)) {
            unit.direction = (p.direction + 1);
          } else {
            unit.direction = (p.direction - 1);
          }
          unit.advance();
          
          break;
        }
      }
      if (dlg != null)
      {
        Game.screen.talking = true;
        Game.script = dlg;
      }
      break;
    }
    // Clearing fireHeld once a talk starts keeps the matching release from queuing an attack step.
    if (Game.screen.talking) {
      this.fireHeld = false;
    }
  }
  
  /**
   * An attack step is queued on release, not on press, and only if the press was recorded; during
   * a talk the release is discarded.
   */
  public final void keyReleased(int key)
  {
    if (Game.screen.talking)
    {
      this.fireHeld = false;
      return;
    }
    switch (key)
    {
    case -5: 
    case 53: 
      if (this.fireHeld)
      {
        this.stepPending = true;
        this.fireHeld = false;
      }
      break;
    }
  }
  
  /**
   * Applies a hit from actor a to the player: optional hit effect, facing, evasion roll, damage,
   * automatic healing, then death handling.
   */
  public final void attack(Actor a)
  {
    if (this.cooling) {
      return;
    }
    // The attacker's pending trigger is copied into hitEffect, restarted at the current tick, when
    // its mode is at least a roll from Game.randRange(0, 100); otherwise hitEffect is cleared.
    // a.target is consumed either way.
    if (a.target != null)
    {
      ScriptTrigger r = a.target;
      ScriptTrigger copy = null;
      if (r.mode >= Game.randRange(0, 100))
      {
        ScriptTrigger r2 = new ScriptTrigger();
        r2.action = r.action;
        
        r2.delayTicks = r.delayTicks;
        r2.mode = r.mode;
        r2.paused = r.paused;
        r2.startTick = Clock.tickCount;
        copy = r2;
      }
      this.hitEffect = copy;
      a.target = null;
    }
    // Outside state 0, and except for attacker type ids 24, 25, 28 and 38, the player turns to
    // face the attacker's opposite direction.
    if ((this.state != 0) && (a.type.id != 24) && (a.type.id != 25) && (a.type.id != 28) && (a.type.id != 38))
    {
      if ((a.direction != 0) && (a.direction != 2)) {
        this.direction = (a.direction - 1);
      } else {
        this.direction = (a.direction + 1);
      }
    }
    int flags = 0;
    int speed = 0;
    
    int hr = a.getSpeed();
    int hit = Game.randRange(0, 100);
    // With dodge 50 the threshold is 50/5+10 = 20, and any roll below 20 misses completely.
    int dodge = this.dodge / 5 + 10;
    if (dodge > hit) {
      return;
    }
    int factor = 500;
    
    // Example: attack speed 100, defense 40, so 60; a variance roll of 25 adds 60*25/500 = 3,
    // giving 63; armorRate 20 removes 63*20/100 = 12, leaving 51.
    flags = hr - this.defense;
    speed = flags + flags * 
      Game.randRange(-factor / 10, factor / 10) / 500;
    
    flags = speed - speed * this.armorRate / 100;
    // A negative result becomes 1 damage, while exactly 0 stays 0.
    if (flags < 0) {
      flags = 1;
    }
    this.hpHigh = this.hp;
    this.hp -= flags & 0xFFFFFF;
    
    // Automatic healing runs before the death check, so a potion can lift hp back above 0.
    autoRestoreHp();
    if ((Game.majorVersion == 2) && (!SmsShopScreen.storyOpened) && (this.hp < 0)) {
      this.hp = 1;
    }
    // Only hp strictly below 0 counts as death, so hp 0 survives. A reviveItem script is used once
    // and cleared; without one, a yes/no dialog tagged 109 is shown.
    if (this.hp < 0)
    {
      if (this.reviveItem != null)
      {
        this.hp = 1;
        this.reviveItem.reset();
        Game.script = this.reviveItem;
        this.reviveItem = null;
        this.actorManager.lastTarget = null;
        Game.script.run();
        return;
      }
      Game.script = null;
      Game.screen.callback = null;
      Game.screen.dialogPanel.value = 109;
      
      Game.screen.dialogPanel.showYesNo("是否原地复活？".toCharArray());
      return;
    }
    Game.screen.setSpriteSlot(0);
    // Bit 6 of the attacker's flags puts the player in state 5, which onActionEnd returns to state
    // 2.
    if ((a.flags >> 6 & 0x1) == 1)
    {
      this.state = 5;
      reset();
    }
  }
  
  /**
   * Uses heal items while hp is below half of maxHp, one per pass, raising hpHigh to match. An
   * emptied stack is removed and refreshItems may pick the next hp id, so the loop continues with
   * that stack.
   */
  private void autoRestoreHp()
  {
    while (this.healItem != null)
    {
      if (this.hp >= (this.maxHp >> 1)) {
        return;
      }
      this.healItem.applyAll();
      this.healItem.count -= 1;
      if (this.hpHigh < this.hp) {
        this.hpHigh = this.hp;
      }
      StringBuffer b = new StringBuffer();
      b.append("自动使用");
      b.append(this.healItem.item.name);
      b.append("恢复生命");
      Game.screen.queueMessage(b.toString().toCharArray());
      if (this.healItem.count == 0)
      {
        this.items.remove(this.healItem.getId());
        this.healItem = null;
        refreshItems();
      }
    }
  }
  
  /**
   * Picks the auto-use stacks by fixed ids: the first id held in each list wins, so 14 is
   * preferred over 15 and 16 over 17; rage uses id 22 only.
   */
  public final void refreshItems()
  {
    this.healItem = null;
    this.qiItem = null;
    this.rageItem = null;
    short[] ids = { 14, 15 };
    for (short id : ids)
    {
      Item2 potion = getItem(id);
      if (potion != null)
      {
        this.healItem = potion;
        break;
      }
    }
    ids = new short[] { 16, 17 };
    for (short id : ids)
    {
      Item2 potion = getItem(id);
      if (potion != null)
      {
        this.qiItem = potion;
        break;
      }
    }
    this.rageItem = getItem((short)22);
  }
  
  /**
   * frames is measured in Clock ticks, checked against Clock.tickCount in think.
   */
  public final void startCooldown(int frames)
  {
    this.cooling = true;
    this.cooldownStart = Clock.tickCount;
    this.cooldownLength = frames;
  }
  
  /**
   * Items that are not stackable are stored by id and replace any entry with the same id. A
   * stackable item increments an existing stack by one; a new stack is stored and refreshItems
   * runs, so auto-use can pick it up.
   */
  public final void addItem(Item2 item)
  {
    if (!item.isKindOfData())
    {
      this.items.put(item.getId(), item);
    }
    else
    {
      Item2 shouldReplace = (Item2)this.items.get(item.getId());
      if (shouldReplace != null) {
        shouldReplace.count += 1;
      } else {
        this.items.put(item.getId(), item);
        refreshItems();
      }
    }
  }
  
  /**
   * Receiving id 26 also sets skill 0 to level 1.
   */
  public final void obtainItem(short id)
  {
    if (id == 26) {
      this.skillLevels[0] = 1;
    }
    grantItem(id, 1);
  }
  
  /**
   * Stackable kinds add amount to an existing stack or create a new one and refresh the auto-use
   * stacks. Other kinds are added once and ignored when already held.
   */
  public final void grantItem(short id, int amount)
  {
    Item s = Game.getItem(id);
    Item2 p = (Item2)this.items.get(id);
    if (Item2.isKindCode(s.kind))
    {
      if (p == null)
      {
        p = new Item2(id);
        p.count = amount;
        this.items.put(id, p);
        refreshItems();
      }
      else
      {
        p.count += amount;
      }
    }
    else
    {
      if (p != null) {
        return;
      }
      this.items.put(id, new Item2(s));
    }
  }
  
  /**
   * With auto-attack on, a non-immune enemy not yet marked that is within 176 by 220 px and above
   * 0 but below 50 health percent is marked, which enables the key-3 skill in think. Example: dx
   * 100, dy 50, health 30 qualifies.
   */
  public final void onEnemyNear(Actor actor)
  {
    if (!this.autoAttack) {
      return;
    }
    if (actor.type.immune) {
      return;
    }
    if (actor.aggro) {
      return;
    }
    int dx = Math.abs(actor.x - this.x);
    int dy = Math.abs(actor.y - this.y);
    if ((dx < 176) && (dy < 220))
    {
      if (actor.healthPercent <= 0) {
        return;
      }
      if (actor.healthPercent < 50)
      {
        this.actorManager.hasPendingEffects = true;
        actor.aggro = true;
      }
    }
  }
  
  public final Item2 getItem(short id)
  {
    return (Item2)this.items.get(id);
  }
  
  public final int getItemCount(short id)
  {
    Item2 p = (Item2)this.items.get(id);
    return p == null ? 0 : p.count;
  }
  
  /**
   * Counts first, then fills an array of exact size; returns null rather than an empty array when
   * no item matches.
   */
  public final Item2[] getUsableItems()
  {
    int maxCount = this.items.size();
    int count = 0;
    for (int i = 0; i < maxCount; i++)
    {
      Item2 p = (Item2)this.items.valueAt(i);
      if (p.isKindOfData()) {
        count++;
      }
    }
    if (count == 0) {
      return null;
    }
    Item2[] rt = new Item2[count];
    count = 0;
    for (int i = 0; i < maxCount; i++)
    {
      Item2 p = (Item2)this.items.valueAt(i);
      if (p.isKindOfData())
      {
        rt[count] = p;
        count++;
      }
    }
    return rt;
  }
  
  /**
   * Same two passes as getUsableItems, filtered by isUsable; also null when nothing matches.
   */
  public final Item2[] getBuffItems()
  {
    int maxCount = this.items.size();
    int count = 0;
    for (int i = 0; i < maxCount; i++)
    {
      Item2 p = (Item2)this.items.valueAt(i);
      if (p.isUsable()) {
        count++;
      }
    }
    if (count == 0) {
      return null;
    }
    Item2[] rt = new Item2[count];
    count = 0;
    for (int i = 0; i < maxCount; i++)
    {
      Item2 p = (Item2)this.items.valueAt(i);
      if (p.isUsable())
      {
        rt[count] = p;
        count++;
      }
    }
    return rt;
  }
  
  /**
   * A stackable item loses count and is removed at zero or below; a non-stackable item is removed
   * whatever count is passed.
   */
  public final void removeItemCount(short id, int count)
  {
    Item2 item = (Item2)this.items.get(id);
    if (item == null) {
      return;
    }
    if (item.isKindOfData())
    {
      item.count -= count;
      if (item.count <= 0) {
        this.items.remove(id);
      }
    }
    else
    {
      this.items.remove(id);
    }
    // A removed potion stack no longer stands as the auto-use item.
    refreshItems();
  }
  
  /**
   * Example: attack 30 with 10% gives 33, doubled to 66. A roll below 10 + crit/5 then sets the
   * top bit, so callers must mask it off to read the amount.
   */
  public final int calcAttack()
  {
    int dmg = this.attack;
    dmg += dmg * this.atkPercent / 100;
    dmg <<= 1;
    // the sign bit marks a critical hit
    if (Game.randRange(0, 100) < 10 + this.crit / 5) {
      dmg |= Integer.MIN_VALUE;
    }
    return dmg;
  }
  
  public final void dropItem(short id)
  {
    removeItemCount(id, 1);
  }
  
  /**
   * Returns null when the next level has no unmet requirement, and otherwise a message. skillReqs
   * packs a type in bits 16 to 23 and two skill or item indices in bits 8 to 15 and 0 to 7.
   */
  public final String getSkillRequirement(int id)
  {
    StringBuffer info = new StringBuffer();
    if (this.skillLevels[id] >= this.skillMaxLevels[id]) {
      return info.append("已经达到最高级了").toString();
    }
    if (this.skillReqs[id] == 0) {
      return null;
    }
    // Example: 65796 is 0x10104, giving type 1, min 1 and data 4; both skill 4 and skill 1 must be
    // learned, or both names are listed.
    int type = this.skillReqs[id] >> 16 & 0xFF;
    int data = this.skillReqs[id] & 0xFF;
    int min = this.skillReqs[id] >> 8 & 0xFF;
    if (type == 1)
    {
      if ((this.skillLevels[data] > 0) && (this.skillLevels[min] > 0)) {
        return null;
      }
      // When both indices are 0 (as in 65536), the message names skill 0, which is required.
      if ((data == 0) && (min == 0)) {
        return info.append("需要习得:").append(SKILL_NAMES[data]).toString();
      }
      if ((data != 0) && (min == 0) && (this.skillLevels[data] > 0)) {
        return null;
      }
      info.append("需要习得:");
      if (data != 0) {
        info.append(SKILL_NAMES[data]);
      }
      if (min != 0) {
        info.append(',').append(SKILL_NAMES[min]);
      }
      return info.toString();
    }
    if (type == 2)
    {
      // Type 2 is met by holding at least one item whose id is the low byte.
      if (getItemCount((short)data) > 0) {
        return null;
      }
      return info.append("需要通过剧情才可习得").toString();
    }
    if (type == 3) {
      return info.append("需要通过剧情才可习得").toString();
    }
    return null;
  }
  
  /**
   * Skill 0 is free; otherwise the cost is the current level times 500 plus 200, so level 2 costs
   * 1200.
   */
  public final int getUpgradeCost(int skillId)
  {
    if (skillId == 0) {
      return 0;
    }
    return this.skillLevels[skillId] * 500 + 200;
  }
  
  /**
   * Deducts the cost from gold; it must run before skillLevels is raised, because the cost reads
   * the current level.
   */
  final void spendExp(int skillId)
  {
    this.gold -= getUpgradeCost(skillId);
  }
  
  /**
   * Uses the same offsets as recalcStats, but a level-0 skill shows its first tip. Example: skill
   * 2 at level 3 gives base 10, so SKILL_TIPS[12].
   */
  public final String getSkillTip(int id)
  {
    int base = 0;int level = this.skillLevels[id];
    if (level > 0) {
      level--;
    }
    for (int i = 0; i < this.skillMaxLevels.length; i++)
    {
      if (i == id) {
        break;
      }
      base += this.skillMaxLevels[i];
    }
    return SKILL_TIPS[(base + level)];
  }
  
  /**
   * Its length sets the size of skillLevels and therefore the skill section of the save record.
   */
  public static final String[] SKILL_NAMES = { "剑技", "气力", "神力", "防护", "灵", "掠夺" };
  
  /**
   * Laid out like skillValues: one entry per level, with skills in order and 5, 5, 5, 5, 3 and 3
   * entries, 26 in all.
   */
  private static String[] SKILL_TIPS = {
    "提高连续技2%的攻击力", 
    "提高连续技4%的攻击力", 
    "提高连续技6%的攻击力", 
    "提高连续技8%的攻击力", 
    "提高连续技10%的攻击力", 
    "提高1%暴击几率，1%闪避几率。", 
    "提高2%暴击几率，2%闪避几率。", 
    "提高3%暴击几率，3%闪避几率。", 
    "提高4%暴击几率，4%闪避几率。", 
    "提高5%暴击几率，5%闪避几率。", 
    "提高通过终结技获得的神力值，增加1点。", 
    "提高通过终结技获得的神力值，增加2点。", 
    "提高通过终结技获得的神力值，增加3点。", 
    "提高通过终结技获得的神力值，增加4点。", 
    "提高通过终结技获得的神力值，增加5点。", 
    "提高1%的防御力。", 
    "提高2%的防御力。", 
    "提高3%的防御力。", 
    "提高4%的防御力。", 
    "提高5%的防御力。", 
    "降低终结技消耗的真气2点。", 
    "降低终结技消耗的真气4点。", 
    "降低终结技消耗的真气6点。", 
    "杀死怪物后获得金钱增加30%。", 
    "杀死怪物后获得金钱增加60%。", 
    "杀死怪物后获得金钱增加100%。" };
  /**
   * One bitmask per skill, giving the fields recalcStats writes; for example 4096 is bit 12, which
   * sets skillCost.
   */
  private int[] skillMasks = { 1, 6, 8, 16, 4096, 64 };
  
  public int[] skillLevels = new int[SKILL_NAMES.length];
  /**
   * These lengths set the run offsets in skillValues and SKILL_TIPS and must sum to their length,
   * 26.
   */
  public int[] skillMaxLevels = { 5, 5, 5, 5, 3, 3 };
  
  /**
   * The value of each skill level in percent, or in cost points for the skillCost bit, read at
   * offset plus level minus 1.
   */
  private int[] skillValues = { 2, 4, 6, 8, 10, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 2, 4, 6, 30, 60, 100 };
  int defense;
  int qi;
  int maxQi;
  private int hitRate;
  int crit;
  int dodge;
  private int level = 1;
  int exp;
  int expToNext = 150;
  private int armorRate;
  private Movement[][] movements;
  int hpBonus;
  int qiBonus;
  int atkBonus;
  int defBonus;
  int critBonus;
  int miscBonus;
  int dodgeBonus;
  private int spareBonus;
  int hpBase = 400;
  int qiBase = 200;
  int atkBase = 300;
  int defBase = 5;
  int critBase = 10;
  int extraBase = 20;
  int dodgeBase = 10;
  private int hpRegen;
  private int qiRegen;
  public boolean autoAttack = false;
  public boolean rageSkillUnlocked = false;
  private int lastX;
  private int lastY;
  int lastDirection;
  private boolean fireHeld;
  private boolean stepPending;
  boolean pendingHit;
  ScriptTrigger hitEffect;
  public ScriptTrigger effect;
  int gold = 0;
  int skillPoints = 0;
  private boolean cooling;
  private int cooldownStart;
  private int cooldownLength;
  private ShortMap items;
  /**
   * Packed requirement per skill, decoded in getSkillRequirement; 0 means no requirement.
   */
  private int[] skillReqs = { 0, 65536, 65796, 0, 65539, 65538 };
  Item2 healItem;
  Item2 qiItem;
  private Item2 rageItem;
  private UnitManager actorManager = null;
  DialogListener reviveItem;
  int rage = 0;
  public int energy = 500;
  
  Item2 weapon;
  Item2 helmet;
  Item2 armor;
  Item2 potion;
  public int hpPercent;
  public int qiPercent;
  /**
   * Holds the hp value from before the latest hit, and is raised by automatic healing and reset by
   * recalcStats.
   */
  private int hpHigh;
  private int atkPercent;
  private int critPercent;
  private int dodgePercent;
  private int defPercent;
  
  /**
   * Uses the same slot numbers as equipItem and unequipSlot; other slots give null.
   */
  public final Item2 getItemBySlot(int slot)
  {
    switch (slot)
    {
    case 1: 
      return this.helmet;
    case 2: 
      return this.weapon;
    case 3: 
      return this.potion;
    case 4: 
      return this.armor;
    }
    return null;
  }
}
