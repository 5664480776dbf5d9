/* Stands in for the Mobile Processing image2 library: an image with its pixels. */
package processing.image2;

import javax.microedition.lcdui.Image;
import processing.core.PImage;

public class PImage2 extends PImage {
  public int[] pixels;

  public PImage2(PImage img) {
    super(img.image);
    pixels = new int[width * height];
    image.getRGB(pixels, 0, width, 0, 0, width, height);
  }

  public PImage2(int[] pixels, int w, int h) {
    super(Image.createRGBImage(pixels, w, h, false));
    this.pixels = pixels;
  }
}
