/*
 * Interprets a binary scene script loaded by name from a resource archive: a two-byte command
 * count, then commands that are each a size short, an opcode byte and a payload. run executes
 * commands in order against global game state (player, units, map, camera, dialog panels, script
 * variables) until the script ends or a command sets waiting. A waiting command registers this
 * object as a callback, and the screen, panels, shop or actors later call onResult, onCallback or
 * onStep, which use the stored opcode to decide when to clear waiting. Opcode 27 nests a child
 * script that runs to completion before the parent continues; canRun and resume walk down that
 * child chain. skipTo implements jumps by skipping whole commands through their size prefix.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class DialogListener {
	/**
	 * Leaves reader null and commandCount 0, so isFinished is true and canRun false while waiting
	 * is false, and run returns at once.
	 */
	public DialogListener() {
	}

	public DialogListener(String scriptName) {
		this.scriptName = scriptName;

		// Any failure while opening or reading the archive is swallowed, leaving scriptData null
		// when it is handed to the reader.
		try {
			if (this.archive == null)
				this.archive = new ResourceArchive("/out.idx", "/out.pkg");
			this.scriptData = this.archive.readEntry(this.scriptName);
			// The archive reference is dropped once this script's bytes are read, so the instance
			// keeps only its own data.
			this.archive = null;
		} catch (Exception e) {
		}

		this.reader = new DataReader();
		this.reader.setData(this.scriptData);
		// The header short is the number of commands; after reading it the reader sits on the
		// first command, the same position reset restores with skip(2).
		this.commandCount = this.reader.readShort();
	}

	/**
	 * Only the deepest script in the child chain decides: a parent that is waiting for its child
	 * still reports true while that child is unfinished and not waiting.
	 */
	public final boolean canRun() {
		DialogListener dialogListener = this;
		while (dialogListener.child != null) dialogListener = dialogListener.child;

		if (!dialogListener.isFinished() && !dialogListener.waiting) return true;
		return false;
	}

	/**
	 * Rewinds to the first command by skipping the two-byte count header; child and the counters
	 * used by callbacks are left as they are.
	 */
	public final void reset() {
		reader.position = 0;
		waiting = false;
		pc = 0;
		reader.skip(2);
	}

	/**
	 * Descends only through children that can run and clears waiting on the first node whose child
	 * is absent or cannot run. After opcode 27 finishes and child is set to null, this clears the
	 * parent's own waiting; a child waiting on a dialog is resumed by its own onResult.
	 */
	public final void resume() {
		DialogListener dialogListener = this;
		while (dialogListener.child != null && dialogListener.child.canRun())
			dialogListener = dialogListener.child;
		dialogListener.waiting = false;
	}

	// Executes commands until the script ends or a command has to wait.
	public final void run() {
		if (!this.canRun()) return;
		// A runnable child takes the whole call; when it finishes, onResult is entered with this
		// object's opcode still 27 from the command that created the child, which drops the child
		// and resumes this script.
		if (this.child != null && this.child.canRun()) {
			this.child.run();
			if (this.child.isFinished()) this.onResult(0, 0, null);
			return;
		}

		while (this.pc < this.commandCount) {
			try {
				// The size prefix is read and ignored because each case parses its own payload;
				// every case must read exactly its payload so the reader lands on the next size
				// short. Only skipTo uses the size.
				this.reader.readShort();
				// Kept in a field because onResult dispatches on the opcode of the last command
				// that started waiting.
				this.opcode = this.reader.readByte();
				switch (this.opcode) {
					case 2: {
						String name = this.reader.readString();
						// The name is read before this check so the payload is consumed even when
						// a player already exists and the command does nothing.
						if (Game.player != null) break;
						Player2 player = new Player2();
						player.name = name;
						Game.player = player;
						Game.screen.player = player;
						player.loadData("role1.dat");
						player.resetStats();
						player.direction = 1;
						player.reset();
						// Item id 0 goes into the helmet slot before recalcStats, and hp and qi
						// are filled afterwards so they match the new maxima.
						Item2 item = new Item2((short) 0);
						if (player.helmet != null) player.helmet.remove();
						player.helmet = item;
						item.apply();
						player.addItem(item);
						player.recalcStats();
						player.hp = player.maxHp;
						player.qi = player.maxQi;
						SmsShopScreen.showUnlockNotices();
						break;
					}

					case 3: {
						String spriteFile = this.reader.readString();
						String id = this.reader.readString();
						byte level = this.reader.readByte();
						UnitManager manager = UnitManager.getInstance();
						// The sprite id is the file name without its first four and last four
						// characters, parsed as a number; for a name such as abcd12.xyz the
						// substring is 12.
						short spriteId = ((short) Integer.parseInt(spriteFile.substring(4, spriteFile.length() - 4)));
						// Roles are cached by sprite id, so loadMap runs only the first time a
						// sprite is used.
						Role role = (Role) manager.roleCache.get(spriteId);
						if (role == null) {
							role = new Role();
							role.id = spriteId;
							manager.roleCache.put(spriteId, role);
							role.loadMap(spriteFile);
						}

						int baseHp = role.baseHp;
						Actor actor;
						(actor = new Actor()).type = role;
						actor.name = id;
						actor.level = level;
						// A non-positive base HP gives a unit at 0 hp and 0 percent and avoids
						// dividing by a zero maxHp; otherwise the unit starts at full health, 100
						// percent.
						if (baseHp <= 0) {
							actor.hp = 0;
							actor.healthPercent = 0;
						} else {
							actor.hp = baseHp;
							actor.maxHp = baseHp;
							actor.healthPercent = actor.hp * 100 / actor.maxHp;
						}

						actor.hostile = role.hostile;
						actor.state = 2;
						actor.reset();
						actor.loadStats();
						manager.addUnit(actor);
						break;
					}

					case 4: {
						String unitName = this.reader.readString();
						// Masking with 255 reads the direction as unsigned, 0 to 255.
						int direction = this.reader.readByte() & 255;
						Actor actor;
						// A name matching no unit is compared with the player's name; with no
						// player that comparison throws and the catch below drops the command.
						if ((actor = UnitManager.getInstance().getUnitById(unitName)) != null) {
							actor.direction = direction;
							actor.reset();
						} else if (unitName.equals(Game.player.name)) {
							Game.player.direction = direction;
							Game.player.reset();
						}
						break;
					}

					case 5: {
						String unitName = this.reader.readString();
						short x = this.reader.readShort();
						short y = this.reader.readShort();
						boolean blocked = this.reader.readBoolean();
						Actor actor;
						if ((actor = UnitManager.getInstance().getUnitById(unitName)) != null) {
							actor.moveTo(x, y);
							// x goes into the high 16 bits and y into the low 16; x 3 and y -1
							// pack to 0x0003FFFF because the mask keeps y's sign bits out of x.
							actor.packedPos = x << 16 | y & '\uffff';
							// The blocked flag is rewritten only for units already blocked, so
							// this command can clear blocking but never turn it on for a free
							// unit.
							if (actor.isBlocked()) actor.setBlocked(blocked);
						} else if (unitName.equals(Game.player.name)) {
							Game.player.moveTo(x, y);
							GameScreen screen;
							// The camera recentres on the moved player immediately unless opcode
							// 83 has locked it.
							if (!(screen = Game.screen).cameraLocked && Game.player != null) {
								screen.setCameraTarget(screen.player.x, screen.player.y);
								screen.snapCameraToTarget();
							}
						}
						break;
					}

					case 6: {
						String unitName = this.reader.readString();
						boolean enabled = this.reader.readBoolean();
						Actor actor;
						if ((actor = UnitManager.getInstance().getUnitById(unitName)) != null) {
							// Disabling stops the unit; for a non-hostile unit whose map id has
							// image info, its sheet is dropped and Bootstrap.start is called with
							// that image id.
							if (!enabled) {
								actor.notifyAttack();
								actor.active = false;
								ItemInfo info;
								if (!actor.hostile && (info = (ItemInfo) ResourceLoader.getInstance().infos
										.get(actor.map.id)) != null) {
									actor.map.sheet = null;
									Bootstrap.getInstance().start(info.imageId);
								}
							} else {
								// Enabling acts only on an inactive unit with image info: it
								// reloads the sheet, registers the unit with trackTarget and
								// inserts it into one layer, overlay before floor, with the actor
								// layer as fallback.
								ItemInfo info;
								if (!actor.active && (info = (ItemInfo) ResourceLoader.getInstance().infos
										.get(actor.map.id)) != null) {
									actor.map.sheet = Bootstrap.getInstance().loadImage(info.imageId);
									actor.active = true;
									UnitManager.getInstance().trackTarget(actor);
									if (actor.type.overlayLayer) {
										Game.effectLayer.insert(actor);
									} else if (actor.type.floorLayer) {
										Game.groundLayer.insert(actor);
									} else {
										Game.actorLayer.insert(actor);
									}
								}
							}
						} else if (unitName.equals(Game.player.name)) {
							// For the player, enabling removes before inserting so the player is
							// never in the actor layer twice; disabling only removes.
							if (!enabled) {
								Game.actorLayer.remove(Game.player);
								Game.player.active = false;
							} else if (!Game.player.active) {
								Game.actorLayer.remove(Game.player);
								Game.player.active = true;
								Game.actorLayer.insert(Game.player);
							}
						}
						break;
					}

					case 7: {
						// Starts path moves and waits until every mover has reported through
						// onStep.
						this.applyPositions();
						break;
					}

					case 8: {
						// Shows a speaker line and waits; the panel text is built as S, speaker,
						// W, colon, text.
						this.waiting = true;
						GameScreen screen = Game.screen;
						String speaker = this.reader.readString();
						String text = this.reader.readString();
						StringBuffer buffer;
						(buffer = new StringBuffer()).append("S").append(speaker).append("W")
								.append(":").append(text);
						screen.hintText = speaker.toCharArray();
						screen.activeHint = buffer.toString().toCharArray();
						// These three payload fields are read only to keep the reader aligned;
						// their values are not used.
						this.reader.readShort();
						this.reader.readByte();
						this.reader.readBoolean();
						screen.hintIndex = 0;
						screen.eventArg = 0;
						screen.hintWidth = 0;
						screen.hintScroll = 0;
						screen.autoPathing = true;
						// The screen calls onResult on this object when the line is dismissed, and
						// opcode 8 there only resumes.
						screen.callback = this;
						screen.keyHandler.pendingKey = 0;
						break;
					}

					case 9: {
						boolean enabled;
						// Turning the lock off also clears warnFlag; turning it on leaves warnFlag
						// unchanged.
						if (!(enabled = this.reader.readBoolean())) Game.screen.warnFlag = false;
						Game.screen.menuLocked = enabled;
						break;
					}

					case 10: {
						boolean enabled = this.reader.readBoolean();
						Game.screen.cutsceneFlag = enabled;
						break;
					}

					case 11: {
						String mapName = this.reader.readString();
						Game.map = new TileMap(mapName);
						break;
					}

					case 12:
					case 13: {
						// Opcodes 12 and 13 both read a condition and a jump target; see
						// checkCondition.
						this.checkCondition();
						break;
					}

					case 16: {
						String varName = this.reader.readString();
						int value = this.reader.readInt();
						Game.setVar(varName, value);
						// Setting either of these two variable names to 1 also sets a matching
						// player flag; any other name or value only stores the variable.
						if (varName.equals("习得必杀技") && value == 1) {
							Game.player.rageSkillUnlocked = true;
						} else if (varName.equals("习得终结技") && value == 1) {
							Game.player.autoAttack = true;
						}
						break;
					}

					case 17: {
						// Java evaluates arguments left to right, so the name is read before the
						// int, matching the payload order; the three reads in opcode 18 rely on
						// the same rule.
						Game.addVar(this.reader.readString(), this.reader.readInt());
						break;
					}

					case 18: {
						// Waits for the camera pan; moveTo resumes at once when the instant flag
						// is set, so the script then continues without a callback.
						this.waiting = true;
						this.moveTo(this.reader.readShort(), this.reader.readShort(), this.reader.readBoolean());
						break;
					}

					case 19: {
						String unitName = this.reader.readString();
						boolean enabled = this.reader.readBoolean();
						// For an unknown name getUnitById yields null, the assignment throws and
						// the catch drops the command.
						UnitManager.getInstance().getUnitById(unitName).hostile = enabled;
						break;
					}

					case 20: {
						this.setupTargets();
						break;
					}

					case 21: {
						this.spawnScript();
						break;
					}

					case 22: {
						this.dispatchToNpc();
						break;
					}

					case 23: {
						this.waiting = true;
						// Marks the current mission complete; the mission variable is 1-based, so
						// mission 1 reads missionTitles[0].
						Game.setVar("任务状态", 1);
						char[] taskName = Game.missionTitles[Game.getVar("任务") - 1];
						StringBuffer buffer;
						(buffer = new StringBuffer()).append("任务S");
						buffer.append(taskName);
						buffer.append("W");
						buffer.append("完成");
						Game.screen.callback = this;
						Game.screen.dialogPanel.showMessage(buffer.toString().toCharArray());
						break;
					}

					case 25: {
						short id = this.reader.readShort();
						this.waiting = true;
						// The new mission id is stored with its status reset to 0; id 1 maps to
						// missionTitles[0].
						Game.setVar("任务", id);
						Game.setVar("任务状态", 0);
						char[] taskName = Game.missionTitles[id - 1];
						StringBuffer buffer;
						(buffer = new StringBuffer()).append("获得任务：S");
						buffer.append(taskName);
						buffer.append("W");
						Game.screen.callback = this;
						Game.screen.dialogPanel.showMessage(buffer.toString().toCharArray());
						break;
					}

					case 27: {
						String childScript = this.reader.readString();
						String title = this.reader.readString();
						// The title is read to keep the reader aligned; its char array is not
						// kept.
						if (title != null && title.length() > 0) title.toCharArray();
						// The parent waits while child runs; run delegates to it and onResult case
						// 27 drops it once it finishes.
						this.child = new DialogListener(childScript);
						this.waiting = true;
						break;
					}

					case 28: {
						this.showDialog();
						break;
					}

					case 29: {
						// Ends the script: after the ++pc below, pc is commandCount + 1, and
						// isFinished uses >= so the script still counts as finished.
						this.pc = this.commandCount;
						break;
					}

					case 30: {
						this.waiting = true;
						// With hasTarget true the player gains the item and handling continues in
						// onResult; with false the count is removed from the player here and the
						// answer only resumes.
						this.hasTarget = this.reader.readBoolean();
						short itemId = this.reader.readShort();
						byte count = this.reader.readByte();
						byte amount = this.reader.readByte();
						if (!this.hasTarget) Game.player.removeItemCount(itemId, count);
						Game.screen.callback = this;
						Game.screen.dialogPanel.showItemGet(this.hasTarget, Game.getItem(itemId), count);
						// item id in the high half, count in the low half
						this.finishedCount = itemId << 16 | count & '\uffff';
						// amount later becomes the item level, with 0 or less raised to 1.
						this.expectedCount = amount;
						// state drives the equip prompt sequence that onResult case 30 steps
						// through.
						this.state = 0;
						break;
					}

					case 33: {
						boolean show = this.reader.readBoolean();
						GameScreen screen = Game.screen;
						if (show) {
							// Showing the scene leaves loading mode first, resets the popup
							// counters and applies the saved unit levels for the current map.
							if (screen.loading) screen.enterGameMode();

							screen.showingCoinText = true;
							screen.popupPhase = 0;
							screen.popupHeight = 0;
							screen.popupTimer = 0;
							screen.updateMapMark();
							loadProgress();
						} else if (!screen.loading) {
							// Hiding acts only outside loading: music is asked to stop and the
							// scene is cleared.
							MusicPlayer.getInstance().stopRequested = true;
							screen.resetState();
							screen.clearScene();
						}
						break;
					}

					case 36: {
						boolean enabled = this.reader.readBoolean();
						Game.screen.setShaking(enabled);
						break;
					}

					case 37: {
						// The leading boolean is read and ignored so the music name lines up.
						this.reader.readBoolean();
						String musicName;
						MusicPlayer.getInstance().play(musicName = this.reader.readString());
						System.out.println("LoadMusic " + musicName);
						break;
					}

					case 38: {
						boolean enabled = this.reader.readBoolean();
						int duration = this.reader.readInt();
						Game.screen.setBackgroundFill(enabled, duration);
						break;
					}

					case 39: {
						// Reverses opcode 20: each named unit, or the player when the name is
						// unknown, gets back the map and entry saved in pendingMap and
						// pendingEntry.
						short count = this.reader.readShort();
						UnitManager manager = UnitManager.getInstance();

						for (int i1 = 0; i1 < count; ++i1) {
							Actor2 unit;
							if ((unit = manager.getUnitById(this.reader.readString())) == null)
								unit = Game.player;
							if (unit.pendingMap != null) {
								// The temporary sprite map is released from the loader unless it
								// is the saved one.
								if (unit.map != unit.pendingMap)
									ResourceLoader.getInstance().remove(unit.map);

								unit.map = unit.pendingMap;
								unit.entry = unit.pendingEntry;
								unit.onEnd();
								// Clearing pendingMap lets a later opcode 20 save the unit's
								// current map again.
								unit.pendingMap = null;
								unit.reset();
								unit.paused = false;
							}
						}
						break;
					}

					case 42: {
						this.waiting = true;
						short delay = this.reader.readShort();
						GameScreen screen;
						(screen = Game.screen).timerStart = 0L;
						screen.callback = this;
						screen.timerDelay = delay;
						break;
					}

					case 43: {
						this.waiting = true;
						boolean gain = this.reader.readBoolean();
						short stat = this.reader.readShort();
						short amount = this.reader.readShort();
						StringBuffer buffer = new StringBuffer();
						// Stat 11, and stat 8 while eventFlagE is set, change nothing: resume
						// clears the waiting set above, so run goes straight on to the next
						// command.
						if (stat == 11) {
							this.resume();
						} else if (stat == 8 && GameScreen.eventFlagE) {
							this.resume();
						} else {
							if (gain) {
								buffer.append("获得");
							} else {
								buffer.append("失去");
							}

							// The amount is negated for a loss, so losing 5 of a stat applies -5.
							Game.player.applyBonus(stat, gain ? (int) amount : -amount);
							Game.screen.callback = this;
							buffer.append(Player2.getStatName(stat)).append(amount);
							Game.screen.dialogPanel.showMessage(buffer.toString().toCharArray());
							this.finishedCount = stat;
						}
						break;
					}

					case 45: {
						this.waiting = true;
						String text = this.reader.readString();
						boolean withArg = this.reader.readBoolean();
						Game.screen.callback = this;
						if (withArg) {
							// The extra argument is an unsigned byte, 0 to 255, passed to the
							// confirm panel.
							int arg = this.reader.readByte() & 255;
							Game.screen.dialogPanel.showConfirm(text.toCharArray(), arg);
						} else {
							Game.screen.dialogPanel.showMessage(text.toCharArray());
						}
						break;
					}

					case 46: {
						byte mode;
						// Mode 2 also selects sprite slot 0 before the player state changes, and
						// any pending key is cleared.
						if ((mode = this.reader.readByte()) == 2) Game.screen.setSpriteSlot(0);
						Game.player.state = mode;
						Game.player.reset();
						Game.screen.keyHandler.pendingKey = 0;
						break;
					}

					case 48: {
						this.waiting = true;
						boolean instant = this.reader.readBoolean();
						// Pans the camera back to the player's position, instantly or with a
						// callback as in opcode 18.
						this.moveTo(Game.player.x, Game.player.y, instant);
						break;
					}

					case 49: {
						String unitName = this.reader.readString();
						boolean enabled = this.reader.readBoolean();
						Actor actor;
						// The unit's 4 bit is set when enabled and cleared with mask 251 (11111011
						// in binary) otherwise; unknown names are ignored.
						if ((actor = UnitManager.getInstance().getUnitById(unitName)) != null) if (enabled) {
							actor.flags |= 4;
						} else {
							actor.flags &= 251;
						}
						break;
					}

					case 50: {
						// Opens the shop with a filtered list of ids and waits; only a confirm of
						// 100 resumes.
						this.queueActions();
						break;
					}

					case 51: {
						String title = this.reader.readString();
						short spriteId = this.reader.readShort();
						short frame = this.reader.readShort();
						short x = this.reader.readShort();
						short y = this.reader.readShort();
						boolean firstFlag = this.reader.readBoolean();
						this.hasTarget = this.reader.readBoolean();
						// The script waits only when the overlay expects a target answer; onResult
						// case 51 then resumes.
						if (this.hasTarget) this.waiting = true;

						boolean lastFlag = this.reader.readBoolean();
						Sprite sprite = new Sprite();
						ResourceLoader.getInstance().loadSprite((short) spriteId, sprite);
						sprite.entry = ((short) frame);
						sprite.x = x;
						sprite.y = y;
						sprite.refresh();
						Game.screen.callback = this;
						Game.screen.addOverlay(sprite, title, firstFlag, this.hasTarget, lastFlag);
						break;
					}

					case 52: {
						String title = this.reader.readString();
						// A text-only overlay with fixed flags that does not make the script wait.
						Game.screen.addOverlay(null, title, true, false, false);
						break;
					}

					case 53: {
						this.runBatch();
						break;
					}

					case 57: {
						boolean enabled = this.reader.readBoolean();
						UnitManager manager = UnitManager.getInstance();
						if (enabled) {
							// true flushes units deferred earlier; false defers the currently
							// active units.
							manager.flushDeferred();
						} else {
							manager.deferActiveUnits();
						}
						break;
					}

					case 61: {
						this.waiting = true;
						byte choice = this.reader.readByte();
						// Choice 0 when the story is already opened sets the variable to 1 and
						// continues without asking; any other case sets it to 0, shows a yes/no
						// prompt and hands the choice and this callback to Game.smsShop.
						if (choice != 0 || !SmsShopScreen.storyOpened) {
							Game.setVar("短代成功", 0);
							StringBuffer buffer;
							(buffer = new StringBuffer()).append("是否");
							// Only choice 0 adds extra text to the question.
							if (choice == 0) {
								buffer.append("购买全部剧情");
							}

							buffer.append("?");
							Game.screen.dialogPanel.value = 20;
							Game.screen.dialogPanel.showYesNo(buffer.toString().toCharArray());
							Game.smsShop.smsType = choice;
							Game.smsShop.callback = this;
						} else {
							Game.setVar("短代成功", 1);
							this.resume();
						}
						break;
					}

					case 75: {
						// Unconditional jump to the command index in the payload.
						this.skipTo(this.reader.readShort());
						break;
					}

					case 76: {
						ResourceLoader loader = ResourceLoader.getInstance();
						short x = this.reader.readShort();
						short y = this.reader.readShort();
						byte frame = this.reader.readByte();
						Sprite sprite = new Sprite();
						// Sprite 11 at the given frame is drawn on the ground layer and also
						// recorded in the map at the same coordinates.
						loader.loadSprite((short) 11, sprite);
						sprite.entry = ((short) frame);
						sprite.x = x;
						sprite.y = y;
						sprite.refresh();
						Game.groundLayer.insert(sprite);
						Game.map.addEntry(x, y, frame);
						break;
					}

					case 78: {
						boolean fadeOut = this.reader.readBoolean();
						Game.screen.callback = this;
						GameScreen screen;
						// true starts a fade-out from amount 0, false sets fadeState to 2; either
						// way the screen reports the end through onResult, which resumes.
						if (fadeOut) {
							(screen = Game.screen).fadingOut = true;
							screen.fadeState = 0;
							screen.fadeAmount = 0;
						} else {
							(screen = Game.screen).fadeState = 2;
						}
						this.waiting = true;
						break;
					}

					case 79: {
						int bgId = this.reader.readInt();
						int color = this.reader.readInt();
						char[] text = this.reader.readString().toCharArray();
						GameScreen screen;
						(screen = Game.screen).callback = this;
						// Scroll positions start at 0 and the script waits until the screen
						// reports the scroll done.
						screen.scrollingText = true;
						screen.scrollText = text;
						screen.scrollBgId = bgId;
						screen.scrollColor = color;
						screen.scrollStart = 0;
						screen.scrollEnd = 0;
						screen.scrollIndent = 0;
						this.waiting = true;
						break;
					}

					case 80: {
						String unitName = this.reader.readString();
						UnitManager manager;
						Actor actor;
						if ((actor = (manager = UnitManager.getInstance()).getUnitById(unitName)) != null) {
							// The unit is removed and despawned, and the first pending-target slot
							// is cleared if it held this unit.
							actor.notifyAttack();
							actor.active = false;
							manager.removeUnit(actor);
							actor.despawn();
							if (actor == manager.pendingTargets[0]) manager.pendingTargets[0] = null;
						} else if (unitName.equals(Game.player.name)) {
							Game.actorLayer.remove(Game.player);
							Game.player.active = false;
						}
						break;
					}

					case 81: {
						int effect = this.reader.readByte();
						Game.screen.callback = this;
						// An effect of 0 is replaced by randRange(1, 8); the transition starts at
						// size 0 and the script waits for its end.
						if (effect == 0) effect = Game.randRange(1, 8);
						GameScreen screen;
						(screen = Game.screen).transitionActive = true;
						screen.transitionSize = 0;
						this.waiting = true;
						break;
					}

					case 83: {
						boolean locked = this.reader.readBoolean();
						// While locked, opcode 5 does not recentre the camera on the player.
						Game.screen.cameraLocked = locked;
						break;
					}

					case 85: {
						short mapId = this.reader.readShort();
						// Only the map id changes; the map mark is refreshed to match.
						Game.map.mapId = mapId;
						Game.screen.updateMapMark();
						break;
					}

					case 89: {
						this.applyLevels();
						break;
					}

					case 91: {
						this.waiting = true;
						Game.screen.callback = this;
						// Opens the menu and waits; onResult case 91 leaves menu mode and resumes.
						Game.screen.enterMenu(true);
						break;
					}

					case 92: {
						String text = this.reader.readString();
						Game.screen.showText(text);
						break;
					}

					case 97: {
						// The payload (boolean, short, two ints) is read and discarded to stay
						// aligned with the next command.
						this.reader.readBoolean();
						this.reader.readShort();
						this.reader.readInt();
						this.reader.readInt();
						break;
					}

					case 99: {
						byte subtype;
						// Only subtype 0 has an action; after the inner switch control falls into
						// default, which just breaks.
						switch (subtype = this.reader.readByte()) {
							case 0: {
								Game.screen.callback = this;
								Game.screen.playStoryScene();
								this.waiting = true;
								break;
							}
						}
					}

					default:
						break;
				}
			} catch (Exception e) {
			}

			// An exception drops the rest of the current command, and pc still advances here;
			// advancing before the waiting check means a later resume continues with the next
			// command, not the one that waited.
			++this.pc;
			if (this.waiting) return;
		}
	}

	public final boolean isFinished() {
		// True once pc has reached or passed commandCount with nothing pending; pc can exceed the
		// count after opcode 29.
		if (this.pc >= this.commandCount && !this.waiting) return true;
		return false;
	}

	// Skips size-prefixed commands until the one before the target is reached.
	void skipTo(int target) {
		// Example: pc 5 and target 9 skip commands 6, 7 and 8 and leave pc at 8, so the ++pc in
		// run makes command 9 next; a target of pc + 1 skips nothing.
		++this.pc;
		// A target at or behind the current command is never met, so the loop skips to the end, pc
		// ends at commandCount - 1 and run's increment finishes the script.
		while (this.pc != target && this.pc < this.commandCount) {
			short size = this.reader.readShort();
			this.reader.skip(size);
			++this.pc;
		}
		this.pc--;
	}

	/**
	 * Called by whatever this object registered with as callback. opcode cannot change while
	 * waiting, because run executes no further command until waiting is cleared, so the answer is
	 * handled for the command that asked.
	 */
	public final void onResult(int confirm, int callResult, Object data) {
		switch (this.opcode) {
			case 7: {
				this.onStep();
				return;
			}

			// These commands need no further action: the answer just clears waiting.
			case 8:
			case 18:
			case 23:
			case 25:
			case 33:
			case 42:
			case 43:
			case 45:
			case 48:
			case 53:
			case 61:
			case 78:
			case 79:
			case 81:
			case 99: {
				this.resume();
				return;
			}

			// A null report counts one finished target in onCallback without touching any unit.
			case 20: {
				this.onCallback(null);
				return;
			}

			case 27: {
				// The finished child is dropped first, so resume stops at this object and clears
				// its waiting.
				this.child = null;

				this.resume();
				return;
			}

			case 28: {
				// The list panel's answer is stored in the variable named by the dialog's tag.
				Game.setVar(this.tag, confirm);
				this.resume();
				return;
			}

			case 30: {
				// A loss was already applied in run, so it only resumes.
				if (!this.hasTarget) {
					this.resume();
				} else {
					// Unpacks the value stored in run: 0x00070003 gives item 7 and count 3.
					short itemId = (short) (this.finishedCount >> 16);
					int count = this.finishedCount & '\uffff';
					int amount = this.expectedCount;
					if (amount <= 0) amount = 1;
					byte kind;
					// Kinds accepted by isKindCode are granted directly; kinds 1 to 4 below go
					// into a player slot instead.
					if (Item2.isKindCode((kind = Game.getItem(itemId).kind))) {
						Player2 player = Game.player;
						GameScreen screen = Game.screen;
						player.grantItem(itemId, count);
						this.resume();
						this.hasTarget = false;
						// Outside group A, an item listed in skillBarIds plays its skill script
						// unless eventFlagB is set.
						if (!Item2.isGroupA(itemId)) {
							boolean found = false;
							int i1 = 0;

							for (int length = screen.skillBarIds.length; i1 < length; ++i1) {
								if (screen.skillBarIds[i1] != itemId) continue;
								found = true;
								break;
							}

							if (found && !GameScreen.eventFlagB)
								screen.playSkillScript(itemId);
						} else {
							// Group A items are removed again right after being granted, and each
							// of the count units applies its effect through Item2.empty; ids 18
							// and 19 also refill hp and qi.
							player.removeItemCount(itemId, count);

							for (int i1 = 0; i1 < count; ++i1) {
								Item2.empty.item = Game.getItem(itemId);
								Item2.empty.applyAll();
							}

							if (itemId == 18) {
								player.hp = player.maxHp;
							} else if (itemId == 19) {
								player.qi = player.maxQi;
							}
						}
					} else {
						switch (kind) {
							case 1: {
								Player2 player = Game.player;
								GameScreen screen = Game.screen;
								// The item is created on first gain, and its level is set to
								// amount on every gain.
								if (player.getItem(itemId) == null) player.obtainItem(itemId);
								Item2 item;
								(item = player.getItem(itemId)).level = ((short) amount);
								// state 0 is the first entry from the item panel, 2 the answer to
								// the equip prompt, 3 after a level-too-low notice, 4 after the
								// collection notice; each step that shows a panel keeps hasTarget
								// true and waits for another call here.
								switch (this.state) {
									case 0: {
										// Without eventFlagA the item is equipped at once, the
										// shop script plays and the script resumes; with it the
										// player is asked first and the answer comes back in state
										// 2.
										if (!GameScreen.eventFlagA) {
											if (player.helmet != null) player.helmet.remove();
											player.helmet = item;
											item.apply();
											player.recalcStats();
											this.hasTarget = false;
											screen.playShopScript(itemId);
											this.resume();
											this.state = 1;
										} else {
											StringBuffer buf;
											(buf = new StringBuffer()).append("获得");
											buf.append(item.item.name);
											buf.append(",是否装备");
											screen.dialogPanel.value = 7;
											screen.callback = this;
											screen.dialogPanel.showYesNo(buf.toString().toCharArray());
											this.state = 2;
										}
										break;
									}

									case 2: {
										// Only a confirm of 200 equips; any other answer goes
										// straight to the collection check.
										if (confirm == 200) {
											// When the required level is above the player's, a
											// notice is shown and state 3 makes the next call go
											// to the collection check; the notice text depends on
											// majorVersion and storyOpened.
											if (item.item.requiredLevel > Game.player.getLevel()) {
												if (Game.majorVersion == 2 && !SmsShopScreen.storyOpened) {
													screen.dialogPanel.showMessageText(
															"等级不够无法装备! ");
												} else {
													screen.dialogPanel.showMessageText("等级不够无法装备! 可通过商城购买直接提升人物等级，装备神兵利器斩妖渡劫!");
												}
												this.state = 3;
												break;
											}
											Item2 previous;
											if ((previous = player.helmet) != null) previous.remove();
											player.helmet = item;
											item.apply();
											player.recalcStats();
										}

										// repeat shows its notice and sets state 4 when every
										// listed item is owned; otherwise the flow ends here.
										if (this.repeat()) this.state = 4;
										else {
											this.hasTarget = false;
											this.resume();
										}
										break;
									}

									case 3: {
										if (this.repeat()) this.state = 4;
										else {
											this.hasTarget = false;
											this.resume();
										}
										break;
									}

									case 4: {
										// Ends the flow after the collection notice has been
										// dismissed.
										this.hasTarget = false;
										this.resume();
									}
								}

								break;
							}
							case 2: {
								Player2 player = Game.player;
								GameScreen screen = Game.screen;
								if (player.getItem(itemId) == null) player.obtainItem(itemId);
								Item2 item;
								(item = player.getItem(itemId)).level = ((short) amount);
								// Same steps as kind 1, using the weapon slot and
								// checkArmorComplete for the collection check.
								switch (this.state) {
									case 0: {
										if (!GameScreen.eventFlagA) {
											if (player.weapon != null) player.weapon.remove();
											player.weapon = item;
											item.apply();
											player.recalcStats();
											this.hasTarget = false;
											screen.playShopScript(itemId);
											this.resume();
											this.state = 1;
										} else {
											StringBuffer buf;
											(buf = new StringBuffer()).append("获得");
											buf.append(item.item.name);
											buf.append("是否装备");
											screen.dialogPanel.value = 7;
											screen.callback = this;
											screen.dialogPanel.showYesNo(buf.toString().toCharArray());
											this.state = 2;
										}
										break;
									}

									case 2: {
										if (confirm == 200) {
											if (item.item.requiredLevel > Game.player.getLevel()) {
												if (Game.majorVersion == 2 && !SmsShopScreen.storyOpened) {
													screen.dialogPanel.showMessageText(
															"等级不够无法装备! ");
												} else {
													screen.dialogPanel.showMessageText("等级不够无法装备! 可通过商城购买直接提升人物等级!");
												}
												this.state = 3;
												break;
											}
											Item2 previous;
											if ((previous = player.weapon) != null) previous.remove();
											player.weapon = item;
											item.apply();
											player.recalcStats();
										}

										if (this.checkArmorComplete()) this.state = 4;
										else {
											this.hasTarget = false;
											this.resume();
										}
										break;
									}

									case 3: {
										if (this.checkArmorComplete())
											this.state = 4;
										else {
											this.hasTarget = false;
											this.resume();
										}
										break;
									}

									case 4: {
										this.hasTarget = false;
										this.resume();
									}
								}
								break;
							}
							case 3: {
								// Kind 3 fills the potion slot and applies it at once without a
								// prompt.
								Player2 player;
								(player = Game.player).obtainItem(itemId);
								player.potion = player.getItem(itemId);
								player.potion.apply();
								this.hasTarget = false;
								this.resume();
								break;
							}
							case 4: {
								// Kind 4 fills the armor slot and refreshes the item list, with no
								// prompt and no apply call.
								Player2 player = Game.player;
								GameScreen screen = Game.screen;
								player.obtainItem(itemId);
								player.armor = player.getItem(itemId);
								screen.refreshItemList();
								this.hasTarget = false;
								this.resume();
								break;
							}
						}
					}
				}
				return;
			}

			case 50: {
				// Other answers leave the script waiting.
				if (confirm == 100) {
					this.resume();
				}
				return;
			}

			case 51: {
				this.resume();
				return;
			}

			case 91: {
				// Menu mode is left before resuming.
				Game.screen.enterMenu(false);
				this.resume();
				return;
			}

		}
	}

	/**
	 * Reads a condition and then the jump target; when evaluate returns 0 it jumps, otherwise
	 * execution goes on with the next command.
	 */
	private void checkCondition() {
		CompareCondition condition;
		(condition = new CompareCondition()).load(this.reader);
		short targetPc = this.reader.readShort();
		if (condition.evaluate() == 0) this.skipTo(targetPc);
	}

	/**
	 * Builds one sprite 9 per named unit (the player when the name is unknown), places each above
	 * its unit and hands the array to the screen as a cutscene; onResult case 53 resumes when it
	 * ends.
	 */
	private void runBatch() {
		this.waiting = true;
		byte count = this.reader.readByte();
		Sprite[] sprites = new Sprite[count];
		ResourceLoader loader = ResourceLoader.getInstance();
		UnitManager manager = UnitManager.getInstance();
		Rect bounds = new Rect();

		for (int i1 = 0; i1 < count; ++i1) {
			String unitName = this.reader.readString();
			// The frame byte is widened with its sign, so values above 127 become negative.
			short frame = (short) this.reader.readByte();
			Actor2 unit;
			if ((unit = manager.getUnitById(unitName)) == null) unit = Game.player;
			Sprite sprite = new Sprite();
			sprites[i1] = sprite;
			loader.loadSprite((short) 9, sprite);
			sprite.entry = frame;
			sprite.refresh();
			sprite.x = unit.x;
			unit.getBounds(bounds);
			// y is the unit's y minus its bounds height, putting the sprite that far above the
			// unit.
			sprites[i1].y = unit.y - bounds.height();
		}

		Game.screen.setCutscene(sprites, this);
	}

	/**
	 * Reads button ids and drops some before opening the shop: with majorVersion 2 only 81 is
	 * dropped, otherwise 27 and 22 are. For ids 22, 27, 81, 5 that gives 22, 27, 5 or 81, 5.
	 */
	private void queueActions() {
		this.waiting = true;
		short buttonCount = this.reader.readShort();
		short[] choices = new short[buttonCount];

		for (int i1 = 0; i1 < buttonCount; ++i1)
			choices[i1] = this.reader.readShort();

		short[] filtered = new short[buttonCount];
		int count = 0;
		int total = filtered.length;

		for (int i2 = 0; i2 < total; ++i2) {
			if (Game.majorVersion == 2) {
				if (choices[i2] != 81) filtered[count++] = choices[i2];
			} else if (choices[i2] != 27 && choices[i2] != 22)
				filtered[count++] = choices[i2];
		}

		// The filtered array is trimmed to the number kept.
		short[] result = new short[count];
		System.arraycopy(filtered, 0, result, 0, count);
		Game.screen.callback = this;
		Game.screen.openShop(result);
	}

	// Applies the saved unit levels stored for the current map and progress step.
	private static void loadProgress() {
		// Scene data is keyed by the map id as a string; a map without data changes nothing.
		byte[] data = (byte[]) Game.sceneData.get(Game.map.mapId + "");
		if (data == null) return;
		int step;
		// Each progress step is 100 in the variable, so 250 selects step 2; steps past sceneLimit
		// change nothing.
		if ((step = Game.getVar("progess") / 100) > Game.sceneLimit) return;

		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

			// Each step's block starts with a size short; earlier steps' blocks are skipped, and a
			// size of 0 skips nothing.
			for (int i1 = 0; i1 < step; ++i1) {
				short size;
				if ((size = stream.readShort()) != 0) {
					stream.skip(size);
				}
			}

			// A zero size for the selected step means no levels are stored for it; otherwise the
			// block holds a default level, a count and that many pairs of UTF name and level.
			if (stream.readShort() == 0) return;
			short defaultLevel = stream.readShort();
			short count = stream.readShort();
			UnitManager manager = UnitManager.getInstance();

			Actor actor;
			for (int i1 = 0; i1 < manager.unitsById.size(); ++i1) {
				// This loop assumes unitList has at least unitsById.size() entries. The default
				// level goes only to hostile units or hostile roles, and the named entries that follow
				// override it.
				if ((actor = manager.unitList[i1]) != null && (actor.hostile || actor.type.hostile)) {
					actor.level = defaultLevel;
					actor.loadStats();
				}
			}

			if (count == 0) {
				stream.close();
			} else {
				for (int i1 = 0; i1 < count; ++i1) {
					String unitName = stream.readUTF();
					short level = stream.readShort();
					// Named overrides apply only to units present in unitsById; unknown names are
					// read and ignored.
					if ((actor = ((Actor) manager.unitsById.get(unitName))) != null) {
						actor.level = level;
						actor.loadStats();
					}
				}

				stream.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Checks every id in mainMenuIds from index 1 on, skipping index 0; if the player owns all of
	 * them, item 6 is granted, a notice is shown and state becomes 4 so the next call ends the
	 * flow.
	 */
	private boolean repeat() {
		Player2 player = Game.player;
		GameScreen screen = Game.screen;
		int i1 = 1;

		boolean complete;
		for (complete = true; i1 < screen.mainMenuIds.length; ++i1) {
			if (screen.player.getItem(screen.mainMenuIds[i1]) == null) {
				complete = false;
				break;
			}
		}

		if (complete) {
			player.obtainItem((short) 6);
			screen.dialogPanel
					.showMessage("恭喜您收集到所有的武器，并自动获得超级武器：四象神斧".toCharArray());
			this.state = 4;
			return true;
		}

		return false;
	}

	/**
	 * Same check over subMenuIds from index 1, granting item 13 when complete.
	 */
	private boolean checkArmorComplete() {
		Player2 player = Game.player;
		GameScreen screen = Game.screen;
		int i1 = 1;

		boolean complete;
		for (complete = true; i1 < screen.subMenuIds.length; ++i1) {
			if (screen.player.getItem(screen.subMenuIds[i1]) == null) {
				complete = false;
				break;
			}
		}

		if (complete) {
			player.obtainItem((short) 13);
			screen.dialogPanel
					.showMessage("恭喜您收集到所有的防具，并自动获得超级防具：四象神甲".toCharArray());
			this.state = 4;
			return true;
		}

		return false;
	}

	/**
	 * Shows a named list and waits; the variable named by tag is set to 0 before the list opens
	 * and receives the answer in onResult.
	 */
	private void showDialog() {
		this.waiting = true;
		String name = this.reader.readString();
		this.tag = this.reader.readString();
		Game.setVar(this.tag, 0);
		byte count = this.reader.readByte();
		StringBuffer buf = new StringBuffer();

		// Each option is followed by a $, so options A and B become A$B$.
		for (int i1 = 0; i1 < count; ++i1) {
			buf.append(this.reader.readString());
			buf.append("$");
		}

		Game.screen.callback = this;
		Game.screen.dialogPanel.showList(buf.toString().toCharArray(), name.toCharArray());
	}

	/**
	 * Waiting starts only outside loading, with finishedCount reset to count reports in
	 * onCallback; expectedCount is both the loop bound here and the report target there.
	 */
	private void setupTargets() {
		this.waitForTargets = this.reader.readBoolean();
		this.expectedCount = this.reader.readShort();
		if (this.waitForTargets && !Game.screen.loading) {
			this.finishedCount = 0;
			this.waiting = true;
		}

		UnitManager manager = UnitManager.getInstance();
		ResourceLoader loader = ResourceLoader.getInstance();

		for (int count = 0; count < this.expectedCount; ++count) {
			String name = this.reader.readString();
			short spriteId = this.reader.readShort();
			short position = this.reader.readShort();
			boolean firstFlag = this.reader.readBoolean();
			boolean secondFlag = this.reader.readBoolean();
			Actor2 actor;
			if ((actor = manager.getUnitById(name)) == null)
				actor = Game.player;

			// The unit's own map and entry are saved only if nothing is saved yet, so repeated
			// setups keep the first one for opcode 39 to restore.
			if (actor.pendingMap == null) {
				actor.pendingMap = actor.map;
				actor.pendingEntry = actor.entry;
			}

			actor.paused = false;
			actor.visible = false;
			actor.blocked = false;
			loader.loadSprite(spriteId, actor);
			actor.entry = position;
			actor.flag = this.waitForTargets;
			actor.onEnd();
			actor.listener = this;
			// The two flags select: neither, paused and hidden; second only, running and visible;
			// first only, running and hidden; both, blocked, which makes onCallback remove and
			// despawn the unit when it reports.
			if (!firstFlag && !secondFlag) {
				actor.paused = true;
				actor.visible = false;
			} else if (!firstFlag && secondFlag) {
				actor.paused = false;
				actor.visible = true;
			} else if (firstFlag && !secondFlag) {
				actor.paused = false;
				actor.visible = false;
			} else if (firstFlag && secondFlag) {
				actor.blocked = true;
			}
		}

	}

	/**
	 * Counts each report before the null check, so a null sender still counts.
	 */
	public final void onCallback(Object sender) {
		++this.finishedCount;
		Actor2 unit = ((Actor2) sender);
		if (sender == null) return;
		unit.listener = null;
		// A blocked unit other than the player is looked up by name, removed and despawned when it
		// reports.
		if (unit.blocked && unit != Game.player) {
			Actor actor = UnitManager.getInstance().getUnitById(unit.name);
			UnitManager.getInstance().removeUnit(actor);
			actor.notifyAttack();
			actor.despawn();
		}

		// Once reports reach the target count and the setup asked to wait, the script resumes and
		// the counter restarts at 0.
		if (this.finishedCount >= this.expectedCount && this.waitForTargets) {
			this.resume();
			this.finishedCount = 0;
		}

	}

	/**
	 * One new script instance is shared by every position listed; each coordinate is shifted right
	 * by 4, so 37 becomes 2.
	 */
	private void spawnScript() {
		String scriptName = this.reader.readString();
		DialogListener script = new DialogListener(scriptName);
		byte count = this.reader.readByte();

		for (int i1 = 0; i1 < count; ++i1) {
			short entry = this.reader.readShort();
			short flag = this.reader.readShort();
			Game.map.putObject(script, entry >> 4, flag >> 4);
		}
	}

	/**
	 * The reserved all-units label gives every unit in unitList, up to the size of unitsById, its
	 * own new script so each keeps its own pc; otherwise one named unit gets it, or the player's
	 * reviveItem when the name is the player's.
	 */
	private void dispatchToNpc() {
		String npcLabel = this.reader.readString();
		byte type = this.reader.readByte();
		String scriptPath = this.reader.readString();
		UnitManager manager = UnitManager.getInstance();
		if (npcLabel.equals("所有NPC")) {
			for (int i1 = 0; i1 < manager.unitsById.size(); ++i1) {
				Actor actor;
				if ((actor = manager.unitList[i1]) != null) {
					actor.setSlot(new DialogListener(scriptPath), type);
				}
			}
		} else {
			Actor actor = manager.getUnitById(npcLabel);
			DialogListener script = new DialogListener(scriptPath);
			if (actor == null && npcLabel.equals(Game.player.name)) Game.player.reviveItem = script;
			else actor.setSlot(script, type);
		}

	}

	/**
	 * A name that matches a unit sets only that unit; the all-units label is checked only when no
	 * unit has that name.
	 */
	private final void applyLevels() {
		short count = this.reader.readShort();

		for (int i1 = 0; i1 < count; ++i1) {
			String name = this.reader.readString();
			short level = this.reader.readShort();
			UnitManager manager;
			Actor actor;
			if ((actor = (manager = UnitManager.getInstance()).getUnitById(name)) == null) {
				if (name.equals("所有NPC")) {
					int size = manager.unitsById.size();

					for (int i2 = 0; i2 < size; ++i2) {
						Actor npc;
						if ((npc = manager.unitList[i2]) != null) {
							npc.level = level;
							npc.loadStats();
						}
					}
				}
			} else {
				actor.level = level;
				actor.loadStats();
			}
		}
	}

	/**
	 * Instant moves snap the camera and resume in the same call; otherwise the screen pans toward
	 * the target at speed 15 per axis and reports the end through onResult.
	 */
	private void moveTo(int mapX, int mapY, boolean instant) {
		if (instant) {
			Game.screen.setCameraTarget(mapX, mapY);
			Game.screen.snapCameraToTarget();
			this.resume();
		} else {
			GameScreen screen;
			(screen = Game.screen).callback = this;
			screen.setCameraTarget(mapX, mapY);
			screen.cameraMoving = true;
			// The sign is chosen per axis from where the target lies relative to the view; a
			// target equal to the view gets +15.
			screen.cameraSpeedX = (screen.cameraTargetX >= screen.viewX ? 15 : -15);
			screen.cameraSpeedY = (screen.cameraTargetY >= screen.viewY ? 15 : -15);
		}
	}

	/**
	 * Here finishedCount holds the number of movers and expectedCount counts their reports, the
	 * reverse of opcode 20's use of the same fields.
	 */
	private void applyPositions() {
		this.waiting = true;
		short count = this.reader.readShort();
		UnitManager manager = UnitManager.getInstance();
		for (int i1 = 0; i1 < count; ++i1) {
			String name = this.reader.readString();
			int pathLen = this.reader.readByte() & 255;
			int[] xPath = new int[pathLen];
			int[] yPath = new int[pathLen];

			for (int j = 0; j < pathLen; ++j) {
				// Path coordinates are read as unsigned 16-bit values, so a stored -1 becomes
				// 65535.
				xPath[j] = this.reader.readShort() & '\uffff';
				yPath[j] = this.reader.readShort() & '\uffff';
			}

			Actor actor;
			if ((actor = manager.getUnitById(name)) != null) {
				// Names that match no unit fall back to the player.
				actor.startMove(this, xPath, yPath);
			} else {
				Game.player.startMove(this, xPath, yPath);
			}
		}

		this.finishedCount = count;
		this.expectedCount = 0;
	}

	/**
	 * Reached through onResult for opcode 7 as each mover finishes; with 3 movers the third report
	 * resumes the script.
	 */
	public final void onStep() {
		++this.expectedCount;
		if (this.expectedCount >= this.finishedCount) {
			this.resume();
		}
	}

	/**
	 * Used only inside the constructor to read this script's bytes.
	 */
	private ResourceArchive archive = null;
	/**
	 * Opcode of the last executed command; onResult dispatches on it.
	 */
	int opcode = 0;
	public String scriptName;
	private byte[] scriptData;
	/**
	 * Number of commands from the script header.
	 */
	private int commandCount;
	/**
	 * Index of the next command to execute.
	 */
	public int pc;
	/**
	 * Set while a command waits for a callback; canRun and run treat the script as blocked while
	 * it is set unless a runnable child exists.
	 */
	boolean waiting;
	/**
	 * Nested script from opcode 27, run before this one continues.
	 */
	private DialogListener child;
	/**
	 * Step of the equip flow in onResult case 30.
	 */
	private int state;
	/**
	 * Variable name that receives the answer to opcode 28's list.
	 */
	private String tag;
	/**
	 * Shared value whose meaning depends on the opcode: reports received for opcode 20, mover
	 * count for opcode 7, packed item id and count for opcode 30, the stat for opcode 43.
	 */
	private int finishedCount;
	/**
	 * For opcodes 30 and 51, whether the answer needs further handling.
	 */
	private boolean hasTarget;
	/**
	 * Report target for opcode 20, reports received for opcode 7, item level for opcode 30.
	 */
	private int expectedCount;
	private DataReader reader;
	/**
	 * Whether opcode 20 waits for all its targets before resuming.
	 */
	private boolean waitForTargets;
}
