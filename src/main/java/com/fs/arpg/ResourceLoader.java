package com.fs.arpg;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * Animation index and cache. The index "/anim.idx" lists every animation id with the resource
 * name of its data and the id of its sheet image; loaded animations are shared by id.
 */
public final class ResourceLoader {

    private static ResourceLoader instance;
    /**
     * The index, Short animation id to ItemInfo (name = data resource, imageId = image id).
     */
    Hashtable infos;
    /**
     * Loaded animations, Short id to GameMap.
     */
    private Hashtable maps = new Hashtable();

    public static void init()
    {
        if(instance != null)
            return;
        instance = new ResourceLoader();
        instance.infos = new Hashtable();
        try
        {
            // A missing index makes the stream fail; the exception is swallowed and infos stays
            // empty or partial.
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/anim.idx"));
            int count = stream.readShort();
            for(int i = 0; i < count; i++)
            {
                ItemInfo info = new ItemInfo();
                info.name = stream.readUTF();
                info.imageId = stream.readShort();
                // The id is the entry's position in the index; the Short key must match the Short
                // used by the lookups.
                instance.infos.put(new Short((short) i), info);
            }
            stream.close();
        }
        catch(Exception ex)
        {
        }
    }

    public static ResourceLoader getInstance()
    {
        init();
        return instance;
    }

    /**
     * Gives the sprite animation id's GameMap, loading it on first use, and restarts its action.
     */
    public final void loadSprite(short id, Sprite sprite)
    {
        Short key = new Short(id);
        GameMap map = (GameMap) maps.get(key);
        if(map == null)
        {
            // The id must be in the index.
            ItemInfo info = (ItemInfo) infos.get(key);
            map = new GameMap();
            map.id = id;
            try
            {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + info.name));
                map.read(stream);
                stream.close();
            }
            catch(Exception ex)
            {
            }
            map.sheet = Bootstrap.getInstance().loadImage(info.imageId);
            maps.put(key, map);
        }
        sprite.map = map;
        // Restarts the action even when the map was already cached.
        sprite.refresh();
    }

    /**
     * Drops animation id from the cache and releases its sheet image.
     */
    public final void release(int id)
    {
        Short key = new Short((short) id);
        maps.remove(key);
        // Releases the sheet by image id; other animations holding that image keep it, but the
        // cache entry is gone.
        Bootstrap.getInstance().start(((ItemInfo) infos.get(key)).imageId);
    }

    /**
     * Drops this loaded animation from the cache; its sheet image stays cached.
     */
    public final void remove(GameMap map)
    {
        // The sheet image stays in the Bootstrap cache.
        maps.remove(new Short(map.id));
    }
}
