/*
 * Holds a built sprite: its ETag, the PNG file on disk, and the map from image path to that
 * image's rectangle in the sheet. The constructor is package-private, and lookups for paths that
 * are not in the map return null.
 */
package net.galbenia.ajax.internal.sprite;

import java.awt.Rectangle;
import java.io.File;
import java.util.Map;

public class SpriteImage {
  
  private final String eTag;
  
  private final File pngFile;
  
  private final Map<String, Rectangle> rectangles; 
  
  SpriteImage(String eTag, File pngFile, Map<String,Rectangle> rectangles) {
    this.eTag = eTag;
    this.pngFile = pngFile;
    this.rectangles = rectangles;
  }
  
  public String getETag() {
    return eTag;
  }
  
  public File getPngFile() {
    return pngFile;
  }
  
  /**
   * Return the rectangle in the sprite for the png image stored at the given
   * path (e.g. lib/sprite/images/icon_bar.png).
   */
  public Rectangle getRectangleForImage(String imgUrl) {
    return rectangles.get(imgUrl);
  }

}
