package net.galbenia.ajax.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.galbenia.ajax.launcher.probe.SpriteProbe;

import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Job 14: the sprite builder joins the images that the example's CSS marks into one PNG sheet.
 */
public class SpriteTest {

	@Test
	public void buildsOneSheetWithARectanglePerImage() throws Exception {
		check(SpriteProbe.class);
	}

	/** Markers before the example's whose image is not found or is no image are skipped. */
	@Test
	public void skipsMarkersWithoutAnImage() throws Exception {
		String marker = "/* jazz-sprite: example-icons; */\nbackground-image: url('%s');\n";
		check(SpriteProbe.class, "bad.css", String.format(marker + marker + marker + marker,
				"/nofolder.png", "/no.such.bundle/a.png", "/example/images/missing.png", "/example/css/sprites.css"));
	}

	private static void check(Object... entries) throws Exception {
		Bundle bundle = TestBundles.install("Bundle-SymbolicName: test.sprite\nBundle-Version: 1.0.0\nImport-Package: javax.imageio, net.galbenia.ajax.internal.javascript, net.galbenia.ajax.internal.sprite, org.osgi.framework",
				entries);
		bundle.start();
		String sprite;
		try {
			sprite = (String) bundle.loadClass(SpriteProbe.class.getName()).getMethod("build").invoke(null);
		} finally {
			bundle.uninstall();
		}
		String[] parts = sprite.split(" ");
		assertEquals(sprite, "\"md5\"", parts[0]);
		// the two red images are identical: they share one rectangle, the blue one has its own
		assertEquals(sprite, parts[1] + parts[2] + parts[3], parts[4] + parts[5] + parts[6]);
		assertTrue(sprite, parts[3].equals("ff0000") && parts[2].equals("8x8"));
		assertTrue(sprite, !parts[7].equals(parts[1]) && parts[8].equals("8x8") && parts[9].equals("0000ff"));
	}
}
