/*
 * Loads images from disk and writes RGB thumbnails into a thumbs subdirectory, which is created if
 * missing.
 */
package web;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Images {
	public static BufferedImage load(String path) throws IOException {
		return ImageIO.read(new File(path));
	}

	public static void makeThumb(BufferedImage image, String directory, String filename, int size, boolean keep_aspect) throws IOException {
		int w = size, h = size;
		if (keep_aspect) {
			// Scales so the longer side equals size, never enlarging; for example, 800x600 at size
			// 200 gives scale 0.25 and a 200x150 thumb. Each side stays at least 1 pixel, and
			// without keep_aspect the thumb is a size-by-size square.
			double scale = Math.min(1.0, (double)size / Math.max(image.getWidth(), image.getHeight()));
			w = Math.max(1, (int)(image.getWidth() * scale));
			h = Math.max(1, (int)(image.getHeight() * scale));
		}
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		thumb.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		File dir = new File(directory, "thumbs");
		dir.mkdirs();
		// A name without a dot yields the whole name as its type and is saved as JPEG; only png
		// and gif names are saved as PNG.
		String type = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
		ImageIO.write(thumb, type.equals("png") || type.equals("gif") ? "png" : "jpg", new File(dir, filename));
	}
}
