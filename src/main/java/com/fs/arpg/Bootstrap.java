package com.fs.arpg;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Image cache by id; image id N is the resource "/N.png". Releasing only drops the cache entry,
 * so holders of the image keep a usable one.
 */
public final class Bootstrap {

    private static Bootstrap instance;
    /**
     * Loaded images, Integer id to Image.
     */
    Hashtable world = new Hashtable();

    public static void init()
    {
        if(instance == null)
            instance = new Bootstrap();
    }

    public static Bootstrap getInstance()
    {
        init();
        return instance;
    }

    /**
     * The cached image, loaded on first use; null if the resource cannot be read.
     */
    public final Image loadImage(int id)
    {
        // Boxed key, so lookups and removals must use Integer.
        Integer key = new Integer(id);
        Image image = (Image) world.get(key);
        if(image == null)
        {
            try
            {
                // On failure nothing is cached, so the next call tries the resource again and
                // returns null again.
                image = Image.createImage("/" + id + ".png");
                world.put(key, image);
            }
            catch(Exception ex)
            {
            }
        }
        return image;
    }

    public final void releaseImage(Image image)
    {
        // Matches by identity and removes only the first entry holding this image; an image not in
        // the cache is ignored.
        for(Enumeration e = world.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            if(world.get(key) == image)
            {
                world.remove(key);
                return;
            }
        }
    }

    /**
     * Releases the image by id.
     */
    public final void start(int id)
    {
        // Does nothing when the id is not cached.
        world.remove(new Integer(id));
    }
}
