package com.tormevo.sanctuary.lm.sui.pt;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Loads images from class-path resources.
 */
public class ImageLoader {

	private ImageLoader() {
	}

	/**
	 * @param clazz
	 *            the class that the resource name is relative to
	 * @return the image, or null when the resource is missing or cannot be read
	 */
	public static Image load(Class clazz, String name) {
		// A name without a leading slash is resolved against the package of clazz.
		URL url = clazz.getResource(name);
		if (url == null) {
			return null;
		}
		try {
			// ImageIO.read also returns null when no installed reader knows the format.
			return ImageIO.read(url);
		} catch (IOException e) {
			return null;
		}
	}
}
