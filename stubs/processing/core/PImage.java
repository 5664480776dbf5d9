/* Stands in for the Mobile Processing runtime: an image. */
package processing.core;

import javax.microedition.lcdui.Image;

public class PImage {
  public Image image;
  public int width;
  public int height;

  public PImage(Image image) {
    this.image = image;
    width = image.getWidth();
    height = image.getHeight();
  }
}
