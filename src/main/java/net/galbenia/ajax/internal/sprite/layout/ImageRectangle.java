/*
 * Represents one image as a leaf of the sprite layout, together with a caller-owned data object,
 * which SpriteBuilder sets to a path list. On construction it reads every pixel as ARGB, packs the
 * pixels into bytes and stores their MD5 digest. SpriteBuilder combines these digests into the
 * ETag and uses them, together with the pixel array, to detect duplicates. The layout places the
 * image with freezeLayout and reads the offsets back. An image cannot hold other rectangles, so
 * the insertion methods throw.
 */
package net.galbenia.ajax.internal.sprite.layout;

import java.awt.image.BufferedImage;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * A Rectangle for images.
 */
public class ImageRectangle implements IRectangle {

  private final SpriteSize fSize;

  /**
   * The top-left offset in the sheet, which stays 0 until freezeLayout is called.
   */
  private int deltaX;
  private int deltaY;

  private final Object fData;

  private final BufferedImage fImg;

  /**
   * Kept after hashing so that imgsAreEqual can confirm a hash match by comparing every pixel.
   */
  private int[] fAllColors;

  private byte[] fImgHash;

  private byte[] fByteColors;

  public ImageRectangle(BufferedImage img, Object data) {
    fSize = new SpriteSize(img.getWidth(), img.getHeight());
    fData = data;
    fImg = img;
    computeImgHashCode();
  }
  
  private void computeImgHashCode() {
      MessageDigest md = null;
      try {
        md = MessageDigest.getInstance("MD5");
      } catch(NoSuchAlgorithmException e) {
        throw new RuntimeException(e);
      }
      final int WIDTH = fImg.getWidth();
      final int HEIGHT = fImg.getHeight();
      fAllColors = new int[WIDTH * HEIGHT];
      // Pixels are filled row by row with scansize WIDTH, so pixel (x, y) sits at index y*WIDTH+x.
      // getRGB returns default ARGB, so two images with the same pixels give the same hash even if
      // their colour models differ.
      fImg.getRGB(0, 0, WIDTH, HEIGHT, fAllColors, 0, WIDTH);
      fByteColors = new byte[WIDTH * HEIGHT * 4];
      // Each int is split big-endian into alpha, red, green and blue bytes. Example: 0x80FF0000
      // becomes 0x80, 0xFF, 0x00, 0x00.
      for(int i = 0; i < fAllColors.length; i++){
        fByteColors[4 * i] = (byte)(fAllColors[i] >>> 24);
        fByteColors[4 * i + 1] = (byte)(fAllColors[i] >>> 16);
        fByteColors[4 * i + 2] = (byte)(fAllColors[i] >>> 8);
        fByteColors[4 * i + 3] = (byte)(fAllColors[i]);
      }
      md.reset();  
      md.update(fByteColors);
      fImgHash = md.digest();
  }
  
  public byte[] getImgHash() {
    return fImgHash;    
  }
  
  public boolean imgsAreEqual(ImageRectangle other) {
    // Width and height are compared first, so the later loops can rely on arrays of equal length.
    // The hash comparison rejects most different images quickly, and the full pixel loop then
    // rules out hash collisions.
    if (fImg.getWidth() == other.fImg.getWidth() && fImg.getHeight() == other.fImg.getHeight()){
      if(fImgHash.length != other.fImgHash.length) return false;        
      for(int i = 0; i < fImgHash.length; i++){
        if(fImgHash[i] != other.fImgHash[i]) return false;
      }
      for(int i = 0; i < fAllColors.length; i++){
        if(fAllColors[i] != other.fAllColors[i]) return false;
      }
      return true; 
    }
    return false;
  }

  public SpriteSize getSize() {
    return fSize;
  }
  
  public Object getData(){
    return fData;
  }

  public List<TryInsert> tryInsert(IRectangle imageRectangle) {
    throw new UnsupportedOperationException();
  }
  
  public void insert(IRectangle imageRectangle, TryInsert insertSize) {
    throw new UnsupportedOperationException();
  }

  /**
   * The layout calls this once the final placement is known. These offsets become the rectangles
   * that SpriteBuilder publishes for each path.
   */
  public void freezeLayout(int deltaX, int deltaY) {
    this.deltaX = deltaX;
    this.deltaY = deltaY;
  }
  
  /**
   * @return the start x of the image in the big image
   */
  public int getDeltaX() {
    return deltaX;
  }
  
  /**
   * @return the start y of the image in the big image
   */
  public int getDeltaY() {
    return deltaY;
  }

  public BufferedImage getImg() {
    return fImg;
  }

  public String prettyPrint(int depth) {
    // Produces depth spaces of indentation, so a depth of 0 gives none.
    char[] indentation = new char[depth];
    for(int i = 0; i < depth; i++) {
      indentation[i] = ' ';
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append(indentation);
    sb.append("Image ("+fSize.getWidth()+"x"+fSize.getHeight()+")\n");
    return sb.toString();
  }

  public void updateAvailableSpace(int x, int y) {
    // Nothing to do
  }
  
  /**
   * @return 0 if dimensionSize are exactly equal, positive if first bigger than
   *         second.
   */
  @SuppressWarnings("unused")
  public int compareTo(IRectangle container) {
    // Orders images by their larger edge. Example: 64x16 against 32x48 gives 64 - 48 = 16. When
    // the edges tie and both are images, the hash bytes, compared as signed values, decide the
    // order. Identical hashes fall through and return 0.
    SpriteSize mySize = getSize(); 
    int myMax = Math.max(mySize.getWidth(), mySize.getHeight());
    SpriteSize otherSize = container.getSize();
    int otherMax = Math.max(otherSize.getWidth(), otherSize.getHeight());
    if(myMax == otherMax && container instanceof ImageRectangle){  
      ImageRectangle otherImg = (ImageRectangle)container;   
      for(int i=0; i < fImgHash.length; i++){
        if(fImgHash[i] > otherImg.fImgHash[i]) return 1;
        if(fImgHash[i] < otherImg.fImgHash[i]) return -1;
      }    
    }    
    return myMax - otherMax;
  }

}
