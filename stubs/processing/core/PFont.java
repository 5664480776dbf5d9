/* Stands in for the Mobile Processing runtime: a font. */
package processing.core;

import javax.microedition.lcdui.Font;

public class PFont {
  public Font font;
  public int height;

  public PFont(Font font) {
    this.font = font;
    height = font.getHeight();
  }
}
