/*
 * Holds the game's shared static state (the player, the render layers, the map, the script and the
 * random source) along with the loaders that fill it. Script variables live in a table keyed by
 * name, read as 0 when absent, and saveVars and loadVars stream them to and from save data. Save
 * bytes persist in record 1 of a single record store, and initSave must run before writeSave so
 * that the record exists. The resource loaders read items, missions, frames and scenes, and on an
 * error they silently keep whatever was read up to that point.
 */
package com.fs.arpg;

import cost.Cost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public final class Game {
  public static GameMidlet midlet;
  public static GameScreen screen;
  public static Display display;
  public static int majorVersion;
  public static String defaultLinkName;
  public static String linkUrl;
  public static Player2 player;
  public static RenderQueue groundLayer;
  public static RenderQueue actorLayer;
  public static RenderQueue effectLayer;
  public static Cost cost = new Cost();
  private static Random random = new Random(System.currentTimeMillis());
  public static DialogListener script;
  public static TileMap map = new TileMap();
  public static Clock canvas;
  /**
   * Maps each variable name to an Integer value.
   */
  static Hashtable variables = new Hashtable();
  private static ShortMap itemTable;

  public static int randRange(int min, int max) {
    // Inclusive on both ends: randRange(0, 100) takes the value modulo 101 and yields 0 to 100.
    return min + (Math.abs(random.nextInt()) % (max - min + 1));
  }

  public static void setVar(String key, int value) {
    variables.put(key, new Integer(value));
  }

  public static int getVar(String key) {
    Integer value;
    if ((value = (Integer)variables.get(key)) == null) {
      // A missing key reads as 0, so addVar on a new key starts from 0.
      return 0;
    }

    return value.intValue();
  }

  public static void addVar(String key, int delta) {
    setVar(key, getVar(key) + delta);
  }

  public static void saveVars(DataOutputStream stream) throws IOException {
    Enumeration values = variables.elements();
    // The first pass counts positive values so that the header matches the second pass, which
    // writes only those. Zero and negative variables are left out and read back as 0, and values
    // are written as shorts.
    int count = 0;

    while(values.hasMoreElements()) {
      if ((Integer)values.nextElement() > 0) {
        ++count;
      }
    }

    stream.writeShort((short)count);
    Enumeration keys = variables.keys();

    while(keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      int value;
      if ((value = (Integer)variables.get(key)) > 0) {
        stream.writeUTF(key);
        stream.writeShort((short)value);
      }
    }

  }

  public static void loadVars(DataInputStream stream) throws IOException {
    // Clearing first makes the loaded variables replace the current set instead of merging with
    // it.
    variables.clear();
    short count = stream.readShort();

    for(int n = 0; n < count; ++n) {
      String key = stream.readUTF();
      short value = stream.readShort();
      variables.put(key, new Integer(value));
    }

  }

  public static void loadItems() {
    try {
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GraphicsUtil.readBytes("/items.dat")));
      short count = stream.readShort();
      itemTable = new ShortMap(count);

      for(int n = 0; n < count; ++n) {
        // Each entry starts with a short whose low byte becomes the item's kind, then Item.read
        // reads the rest, and the item is keyed by the typeId that read sets. A read error ends
        // the loop and keeps the items already added.
        byte tag = (byte)stream.readShort();
        Item item = new Item();
        item.kind = tag;
        item.read(stream);
        itemTable.put(item.typeId, item);
      }

    } catch (Exception e) {
    }
  }

  public static Item getItem(short id) {
    return (Item)itemTable.get(id);
  }

  /**
   * Starts empty, so hasSaveData stays false until initSave loads a stored record.
   */
  public static byte[] saveData = new byte[0];

  public static boolean hasSaveData() {
      return saveData != null && saveData.length > 0;
  }

  public static void initSave() {
      cost.init(Game.midlet, Game.display, smsShop, screen, 0, 0, 0, 0, null, null, null, null);

      try {
          RecordStore store = RecordStore.openRecordStore("arpg5fs", true);
          int numRecords = store.getNumRecords();
          // A new store gets an empty first record so that setRecord on id 1 in writeSave has a
          // record to replace; otherwise record 1 is loaded into saveData.
          if (numRecords == 0) {
              store.addRecord(saveData, 0, 0);
              store.closeRecordStore();
              return;
          }

          saveData = store.getRecord(1);
          store.closeRecordStore();
      } catch (Exception e) {
      }

  }

  public static void writeSave(byte[] data) {
      // saveData changes in memory even when writing the record fails.
      saveData = data;

      try {
          RecordStore store = RecordStore.openRecordStore("arpg5fs", true);
          store.setRecord(1, saveData, 0, saveData.length);
          store.closeRecordStore();
      } catch (Exception e) {
          e.printStackTrace();
      }

  }

    static SmsShopScreen smsShop = null;

  static char[] guideText = null;
  static char[] infoText = null;

  public static void loadGuide() {
      guideText =
          ("游戏规则："
          + "|按照主线剧情的发展进行游戏，进行合理的武器装备升级、技能学习，通过探索和战斗来通过每一个地图，并且完成每一个事件。"
          + "|操作方法："
          + "|方向键上、2键：向上|方向键下、8键：向下|方向键左、4键：向左|方向键右、6键：向右|中间键、确定键、5键：攻击或打开宝箱|3键：学会终结技，且敌人血量降低到一定程度以后使用终结技。|9键：学会必杀技，且神力值满以后使用必杀技。|左软键：调出菜单/确定|右软键：返回/取消|设置中调整游戏音量。|技能点需要升级才能获得。"
          ).toCharArray();

      String info;
      if ((info = GraphicsUtil.readText("/info.fs")) != null) {
          // The resource is split at its first character with code 38: the part before it is put
          // in front of the guide text and the rest becomes infoText. Without the resource, the
          // guide stays as built above.
          int separator = info.indexOf(38);
          String prefix = info.substring(0, separator);
          info = info.substring(separator + 1);
          StringBuffer buffer;
          (buffer = new StringBuffer()).append(prefix).append(guideText);
          guideText = buffer.toString().toCharArray();
          infoText = info.toCharArray();
      }
  }

  static char[][] missionTitles;
  static char[][] missionDescs;
  static short[] missionIds;

  public static void loadMissions() {
    try {
      DataInputStream stream = new DataInputStream(Game.class.getResourceAsStream("/m.mission"));
      short count = stream.readShort();
      missionTitles = new char[count][];
      missionDescs = new char[count][];
      missionIds = new short[count];

      // Titles, descriptions and ids are parallel arrays, indexed in the order the missions appear
      // in the file.
      for(int n = 0; n < count; ++n) {
        missionTitles[n] = stream.readUTF().toCharArray();
        missionDescs[n] = stream.readUTF().toCharArray();
        missionIds[n] = stream.readShort();
      }
      stream.close();
    } catch (Exception e) {
    }
  }
  public static Hashtable sceneData;
  public static int sceneLimit = 0;
  public static void loadMaps() {
    try {
      DataInputStream stream = new DataInputStream(
          new ByteArrayInputStream(GraphicsUtil.readBytes("/npcdata.dat")));
      Actor.frameCount = stream.readShort();
      Actor.frameStride = (int)stream.readShort();
      int index = 0;
      // Frame data is one flat int table of frameCount rows, each frameStride ints long, so row r
      // starts at r * frameStride.
      Actor.frameTable = new int[Actor.frameCount * Actor.frameStride];

      while(index < Actor.frameCount * Actor.frameStride) {
        Actor.frameTable[index] = stream.readInt();
        ++index;
      }

      stream = new DataInputStream(new ByteArrayInputStream(GraphicsUtil.readBytes("/scenelv.dat")));
      short count = stream.readShort();
      sceneLimit = stream.readShort();
      sceneData = new Hashtable(count);

      for(int n = 0; n < count; ++n) {
        short sceneId = stream.readShort();
        byte[] data = new byte[stream.readShort()];
        stream.readFully(data, 0, data.length);
        // Each scene's raw bytes are keyed by the id as a decimal string, so scene 7 is stored
        // under "7".
        sceneData.put("" + sceneId, data);
      }

      stream.close();
    } catch (Exception e) {
    }

  }

}
