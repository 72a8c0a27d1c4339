package com.hg.doc;

import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * A wrapper for an ImageRenderer. Maintains a cache of rendered images to prevent
 * repeated image requests. 
 * The cache is cleared when it grows beyond its capacity.
 *
 */
public class CachedImageLoader implements ImageRenderer {

	private ImageRenderer source;
	private int capacity;
	private HashMap cache = new HashMap();
	
	/**
	 * Constructs a new CachedImageLoader for a source ImageRenderer.
	 * @param source The ImageRenderer to get images from.
	 * @param capacity The cache size above which the cache is cleared.
	 */
	public CachedImageLoader(ImageRenderer source, int capacity) {
		this.source = source;
		this.capacity = capacity;
	}
	
	/**
	 * Constructs a new CachedImageLoader for a source ImageRenderer.
	 * @param source The ImageRenderer to get images from.
	 */
	public CachedImageLoader(ImageRenderer source) {
		this(source, 20);
	}

	public BufferedImage render(Object source) {
		if (cache.containsKey(source)) {
 			return (BufferedImage)cache.get(source);
		}
		BufferedImage r = this.source.render(source);
		// Clearing happens before the put and only once size exceeds capacity, so up to capacity +
		// 1 images are held; with 20, the 22nd distinct source empties it.
		if (cache.size() > this.capacity) {
			cache.clear();
		}
		// Null results are not cached, so they are requested again.
		if (r != null) {
			cache.put(source, r);
		}
		return r;
	}

}
