/* Stands in for the Mobile Processing video library: a phone camera. It sees the picture in the file
   named by the setting capture.image, else one that it draws itself, and writes the frame's number on
   each snapshot. Snapshots are encoded with javax.imageio. */
package processing.video;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;
import processing.core.PMIDlet;

public class Capture {
  public int sourceWidth = 320;
  public int sourceHeight = 240;
  BufferedImage picture;
  int frame;

  public Capture(PMIDlet parent) {
    String file = System.getProperty("capture.image");
    if (file == null) { return; }
    try {
      picture = ImageIO.read(new File(file));
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
    sourceWidth = picture.getWidth();
    sourceHeight = picture.getHeight();
  }

  /* type: "jpeg&width=W&height=H", the encoding first; without a size, the camera's own */
  public byte[] read(String type) {
    String[] p = type.split("&");
    int w = sourceWidth;
    int h = sourceHeight;
    for (int i = 1; i < p.length; i++) {
      if (p[i].startsWith("width=")) { w = Integer.parseInt(p[i].substring(6)); }
      if (p[i].startsWith("height=")) { h = Integer.parseInt(p[i].substring(7)); }
    }
    BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = im.createGraphics();
    if (picture != null) { g.drawImage(picture, 0, 0, w, h, null); }
    else {
      g.setPaint(new GradientPaint(0, 0, Color.blue, w, h, Color.orange));
      g.fillRect(0, 0, w, h);
    }
    g.setColor(Color.white);
    g.setFont(new Font("SansSerif", Font.BOLD, h / 4));
    g.drawString(String.valueOf(frame++), 4, h - 4);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      if (!ImageIO.write(im, p[0], out)) { throw new RuntimeException("can't encode " + p[0]); }
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
    return out.toByteArray();
  }

  public byte[] read() {
    return read("jpeg");
  }

  /* a stand-in camera holds nothing to release */
  public void close() {}
}
