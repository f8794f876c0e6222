/*
 * Scans CSS resources for background-image declarations that follow a sprite marker comment. For
 * each match it loads the referenced image from the bundle that owns it and adds the image to a
 * SpriteBuilder in the caller's map, keyed by sprite id. Each URL's text is read whole, and then
 * every pattern match yields a sprite id and an image path. The first segment of the path is
 * resolved through WebBundleReader to a bundle and a base folder. If a CSS file or an image cannot
 * be read, the error is logged and that input is skipped, so the remaining inputs are still
 * processed.
 */
package net.galbenia.ajax.internal.sprite;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class CssParser {
  
  // matches CSS fragments like:
  //
  // /* jazz-sprite: Sprite; */
  // background-image: url('/lib/sprite/images/1.gif');

  private static final Pattern URL_PATTERN = Pattern
      .compile("(?:^(\\s*)/\\*\\s*jazz-sprite\\s*:\\s*(.+?)\\s*;\\s*\\*/\\s*background-image\\s*:\\s*)(url\\(['\"]?(.+?)['\"]?\\))(\\s*;)?",
          Pattern.MULTILINE);
  
  private static final Logger logger = Logger.getLogger(CssParser.class.getName());
  
  @SuppressWarnings("unused")
  public static void parseFiles(Enumeration<URL> en, Map<String, SpriteBuilder> map) {
    while(en.hasMoreElements()) {
      URL url = en.nextElement();
      String content;
      try {
        content = readFileAsString(url);
      } catch(IOException e) {
        logger.warn("Error reading CSS file: " + url.toString(), e);
        continue;
      }
      Matcher matcher = URL_PATTERN.matcher(content);
      while(matcher.find()) {
        // Group 4 is the text inside url(...) without any surrounding quotes, and group 2 is the
        // name written after the marker, which is used as the sprite id.
        String path = matcher.group(4);
        String id = matcher.group(2);
        if(path.startsWith("/")) {
          path = path.substring(1);
        }
        // Example: '/lib/sprite/images/1.gif' becomes 'lib/sprite/images/1.gif', which gives alias
        // 'lib' and relativePath '/sprite/images/1.gif'. The relative path keeps its leading slash
        // so it can be appended directly to the bundle base.
        int index = path.indexOf("/");
        if(index < 0) {
          logger.warn("Error reading image file: " + path);
          continue;
        }
        String alias = path.substring(0,index);
        String relativePath = path.substring(index);
        WebBundleReader.WebBundleInfo info = WebBundleReader.getWebBundleInfo(alias);
        URL image = info.bundle == null ? null : info.bundle.getResource(info.base + relativePath);
        if(image == null) {
          logger.warn("Error reading image file: " + alias + "/" + info.base + relativePath);
          continue;
        }
        try {
          BufferedImage img = ImageIO.read(image);
          if(img == null) {
            throw new IOException("No image reader for " + image);
          }
          // Builders are created on first use for each id, so every marker that names the same id,
          // in any CSS file, feeds the same builder.
          SpriteBuilder builder = map.get(id);
          if(builder == null) {
            builder = new SpriteBuilder();
            map.put(id, builder);
          }
          builder.addImage(path, img);
        } catch(IOException e) {
          logger.warn("Error reading image file: " + alias + "/" + info.base
              + relativePath, e);
        }
      }
    }

  }
  
  private static String readFileAsString(URL url) throws java.io.IOException{
    StringBuilder fileData = new StringBuilder();
    
    @SuppressWarnings("resource")
    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
    
    try {
      char[] buf = new char[1024];
      int numRead=0;
      while((numRead=reader.read(buf)) != -1){
        String readData = String.valueOf(buf, 0, numRead);
        fileData.append(readData);
        buf = new char[1024];
      }
    }
    finally {
      reader.close();
    }
    return fileData.toString();
  }

}
