/*
 * Collects the images of one sprite and merges pixel-identical images into a single entry that
 * lists every path using it. It then produces a PNG sheet and a map from each path to its
 * rectangle in the sheet. buildSprite() derives a quoted ETag from the per-image hashes and
 * delegates to buildSprite(String). That method runs the layout, writes the sheet to a temporary
 * file and copies each entry's rectangle to all of its paths.
 */
package net.galbenia.ajax.internal.sprite;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.galbenia.ajax.internal.sprite.layout.ImageRectangle;
import net.galbenia.ajax.internal.sprite.layout.SpriteImageCreator;

public class SpriteBuilder {

  /**
   * The ETag digest is fed in this list's order, so the same images added in a different order can
   * produce a different tag.
   */
  private List<ImageRectangle> fImages = new ArrayList<ImageRectangle>();

  public void addImage(String path, BufferedImage img) {
    List<String> currentPaths = new ArrayList<String>();
    currentPaths.add(path);
    ImageRectangle currentImgRectangle = new ImageRectangle(img, currentPaths);
    // Each new image is compared against every distinct image added so far. A duplicate only
    // appends its path to the existing entry's data list, which is why that data must be a mutable
    // List<String>.
    for(ImageRectangle imgRectangle: fImages){
      if(imgRectangle.imgsAreEqual(currentImgRectangle)){
        List<String> paths = ((List<String>)imgRectangle.getData());
        paths.add(path);
        return;
      }
    }
    fImages.add(currentImgRectangle);
  }
  
  public SpriteImage buildSprite(){
    // Returns null when no image was ever added, so callers must handle a missing sprite.
    if(fImages.isEmpty())  // there are no img / image set
      return null;
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch(NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
    md.reset();
    for(ImageRectangle img: fImages) {
      md.update(img.getImgHash());
    }
    byte[] combinedHash = md.digest();
    String etag = "";
    // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 gives a 32-character
    // tag, which is then wrapped in double quotes.
    for(int i = 0; i < combinedHash.length; i++){
      etag += String.format("%02x", combinedHash[i]);
    }
    return buildSprite("\"" + etag + "\"");
  }
  
  public SpriteImage buildSprite(String eTag) {
    // The actual layout is done in the layout package
    SpriteImageCreator spriteCreator = new SpriteImageCreator();
    SpriteImageCreator.SpriteInfo spriteInfo = spriteCreator.process(fImages);
    
    File pngFile = null;
    
    try {
      pngFile = File.createTempFile("sprite", ".png");
      ImageIO.write(spriteInfo.getImg(), "png", pngFile);
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
    
    // One rectangle is stored for each image path,
    // and not 1 single rectangle for a set of identical images.
    // Hence, we have to unpack the sprite rectangles.
    Map<String, Rectangle> rectangles = new HashMap<String, Rectangle>();
    // Every path of a merged entry gets a rectangle at the same offset and size, using the offsets
    // that freezeLayout recorded during process.
    for(ImageRectangle img: fImages) {
      for(String path: (List<String>)img.getData()) {
        rectangles.put(path, new Rectangle(img.getDeltaX(), img.getDeltaY(), img.getSize().getWidth(), img.getSize().getHeight()));
      }
    }
    return new SpriteImage(eTag, pngFile, rectangles);
  }

}
