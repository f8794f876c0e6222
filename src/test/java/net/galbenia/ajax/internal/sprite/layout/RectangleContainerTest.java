package net.galbenia.ajax.internal.sprite.layout;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Job 14: a node of the sprite layout is stretched to the space its parent grants it.
 */
public class RectangleContainerTest {

	@Test
	public void sizeGrowsWithTheAvailableSpace() {
		// 30x20 and 10x40 split vertically give 40x40; available 50x10 makes it 50x40
		RectangleContainer container = new RectangleContainer(new ImageRectangle(new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB), null), 0, 0, 100);
		ImageRectangle tall = new ImageRectangle(new BufferedImage(10, 40, BufferedImage.TYPE_INT_ARGB), null);
		container.insert(tall, container.tryInsert(tall).get(0));
		assertEquals(40, container.getSize().getWidth());
		container.updateAvailableSpace(50, 10);
		assertEquals(50, container.getSize().getWidth());
		assertEquals(40, container.getSize().getHeight());
	}
}
