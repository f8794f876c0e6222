/*
 * Collects the test bundle's top-level CSS files and then the example's sprites.css, parses them
 * all into sprite builders keyed by sprite name, and builds the example-icons sheet. It reads the
 * PNG back and reports the sheet's ETag, followed by each image's rectangle and the sheet's colour
 * inside it. The test bundle's CSS comes first, so its markers are parsed before the example's.
 */
package net.galbenia.ajax.launcher.probe;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.galbenia.ajax.internal.javascript.JavaScriptUtils;
import net.galbenia.ajax.internal.sprite.CssParser;
import net.galbenia.ajax.internal.sprite.SpriteBuilder;
import net.galbenia.ajax.internal.sprite.SpriteImage;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs inside the test bundle test.sprite: builds the sprite sheet of the CSS files of the test
 * bundle, then the example's sprites.css.
 */
public class SpriteProbe {

	/**
	 * The sheet's ETag, then for each image its rectangle and the colour of the sheet there.
	 */
	public static String build() throws Exception {
		Bundle own = FrameworkUtil.getBundle(SpriteProbe.class);
		Bundle example = JavaScriptUtils.getBundle("net.galbenia.ajax.example.hello", own.getBundleContext());
		Map<String, SpriteBuilder> builders = new HashMap<String, SpriteBuilder>();
		List<URL> css = new ArrayList<URL>();
		// findEntries is not recursive here and gives null when no entry matches, so a bundle with
		// no CSS adds nothing.
		Enumeration<URL> owned = own.findEntries("/", "*.css", false);
		if (owned != null)
			css.addAll(Collections.list(owned));
		css.addAll(Collections.list(example.findEntries("resources/css", "sprites.css", false)));
		CssParser.parseFiles(Collections.enumeration(css), builders);
		SpriteImage sprite = builders.get("example-icons").buildSprite();
		BufferedImage sheet = ImageIO.read(sprite.getPngFile());
		// Any 32-hex-digit digest in the ETag becomes "md5", so the test can compare it as fixed
		// text.
		StringBuilder report = new StringBuilder(sprite.getETag().replaceAll("[0-9a-f]{32}", "md5"));
		for (String image : new String[] { "example/images/red.png", "example/images/red-copy.png", "example/images/blue.png" }) {
			Rectangle rectangle = sprite.getRectangleForImage(image);
			// Samples the pixel at offset 7,7 inside the rectangle and masks off alpha to get six
			// hex digits. A pure red image, for example, gives ff0000.
			report.append(String.format(" %d,%d %dx%d %06x", rectangle.x, rectangle.y, rectangle.width, rectangle.height, sheet.getRGB(rectangle.x + 7, rectangle.y + 7) & 0xffffff));
		}
		return report.toString();
	}
}
