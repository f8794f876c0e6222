/*
 * Packs a list of images into one ARGB sprite sheet. process runs SpriteImageLayouter over them
 * and allocates an image of the returned total size. It then draws each image at the offset the
 * layout gave it and records that offset, with the image's data, in a SpriteInfo.
 */
package net.galbenia.ajax.internal.sprite.layout;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SpriteImageCreator {

	/**
	 * Where one image sits in the sheet and its size, with the caller's data attached.
	 */
	public static class SpriteImageInfo {
		final int x;
		final int y;
		final int w;
		final int h;
		final Object data;

		SpriteImageInfo(int x, int y, int w, int h, Object data) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.data = data;
		}

		public Object getData() {
			return data;
		}

		public int getDeltaX() {
			return x;
		}

		public int getDeltaY() {
			return y;
		}

		public int getWidth() {
			return w;
		}

		public int getHeight() {
			return h;
		}
	}

	public static class SpriteInfo {
		List<SpriteImageInfo> images;
		BufferedImage img;

		public Collection<SpriteImageInfo> getImages() {
			return images;
		}

		public BufferedImage getImg() {
			return img;
		}
	}

	public SpriteInfo process(List<ImageRectangle> images) {
		SpriteInfo result = new SpriteInfo();
		result.images = new ArrayList<SpriteImageInfo>();
		final List<IRectangle> spriteRectangles = new ArrayList<IRectangle>();
		// The layouter sorts this list in place, so working on a copy leaves the caller's order
		// unchanged.
		spriteRectangles.addAll(images);
		SpriteImageLayouter layouter = new SpriteImageLayouter(spriteRectangles);
		SpriteSize allSize = layouter.layout();
		result.img = new BufferedImage(allSize.getWidth(), allSize.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D gc = (Graphics2D)result.img.getGraphics();
		for(ImageRectangle r : images) {
			// Offsets are read only after layout has run freezeLayout on the tree.
			int x = r.getDeltaX();
			int y = r.getDeltaY();
			int w = r.getSize().getWidth();
			int h = r.getSize().getHeight();
			// Source and destination are both w x h, so the image is copied unscaled to (x, y).
			gc.drawImage(r.getImg(), x, y, x+w, y+h, 0, 0, w, h, null);
			result.images.add(new SpriteImageInfo(x,y,w,h,r.getData()));
		}
		gc.dispose();
		result.img.flush();
		return result;
	}

}
