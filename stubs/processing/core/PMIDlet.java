/* Stands in for the Mobile Processing runtime: the MIDlet that runs a sketch, written on the MIDP API. */
package processing.core;

import java.util.Vector;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.*;

public abstract class PMIDlet extends MIDlet implements CommandListener, Runnable {
  public static final int UP = Canvas.UP;
  public static final int DOWN = Canvas.DOWN;
  public static final int FIRE = Canvas.FIRE;

  public int width;
  public int height;
  public int keyCode;

  Canvas canvas;
  Image screen;
  Graphics g;
  PFont font;
  int fillColor;
  Command exit = new Command("Exit", Command.EXIT, 1);
  Command soft;
  boolean running;

  public void setup() {}
  public void draw() {}
  public void keyPressed() {}
  public void keyReleased() {}
  public void softkeyPressed(String label) {}
  public void libraryEvent(Object source, int event, Object data) {}
  public void destroy() {}

  public void startApp() {
    if (canvas != null) { return; }
    canvas = new Canvas() {
      protected void paint(Graphics cg) { cg.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT); }
      protected void keyPressed(int code) { key(code, true); }
      protected void keyReleased(int code) { key(code, false); }
    };
    width = canvas.getWidth();
    height = canvas.getHeight();
    screen = Image.createImage(width, height);
    g = screen.getGraphics();
    canvas.addCommand(exit);
    canvas.setCommandListener(this);
    Display.getDisplay(this).setCurrent(canvas);
    running = true;
    new Thread(this).start();
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {
    running = false;
    synchronized (this) { destroy(); }
  }

  public void run() {
    synchronized (this) { setup(); }
    while (running) {
      synchronized (this) { draw(); }
      canvas.repaint();
      try { Thread.sleep(40); } catch (InterruptedException e) { return; }
    }
  }

  synchronized void key(int code, boolean pressed) {
    int action = canvas.getGameAction(code);
    keyCode = action != 0 ? action : code;
    if (pressed) { keyPressed(); } else { keyReleased(); }
  }

  public void commandAction(Command c, Displayable d) {
    if (c == exit) {
      destroyApp(true);
      notifyDestroyed();
    }
    else {
      synchronized (this) { softkeyPressed(c.getLabel()); }
    }
  }

  public void softkey(String label) {
    if (soft != null) { canvas.removeCommand(soft); }
    soft = null;
    if (label.length() > 0) {
      soft = new Command(label, Command.SCREEN, 1);
      canvas.addCommand(soft);
    }
  }

  public PFont loadFont(int face, int style, int size) {
    return new PFont(Font.getFont(face, style, size));
  }

  public void textFont(PFont f) {
    font = f;
    g.setFont(f.font);
  }

  /* only LEFT (2) is used: text is always drawn from its left edge */
  public void textAlign(int align) {}

  public void background(int gray) {
    g.setColor(gray, gray, gray);
    g.fillRect(0, 0, width, height);
    g.setColor(fillColor);
  }

  public void fill(int gray) {
    fillColor = gray * 0x010101;
    g.setColor(fillColor);
  }

  public void text(String s, int x, int y, int w, int h) {
    String[] lines = split(s, "\n");
    for (int i = 0; i < lines.length; i++) {
      String[] words = split(lines[i], " ");
      String line = words[0];
      for (int j = 1; j < words.length; j++) {
        if (font.font.stringWidth(line + " " + words[j]) > w) {
          g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
          y += font.height;
          line = words[j];
        }
        else { line += " " + words[j]; }
      }
      g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
      y += font.height;
    }
  }

  public void image(PImage img, int x, int y) {
    g.drawImage(img.image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public PImage loadImage(byte[] data) {
    return new PImage(Image.createImage(data, 0, data.length));
  }

  public void saveBytes(String name, byte[] data) {
    try {
      try { RecordStore.deleteRecordStore(name); } catch (RecordStoreNotFoundException e) {}
      RecordStore rs = RecordStore.openRecordStore(name, true);
      rs.addRecord(data, 0, data.length);
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
      throw new RuntimeException(e.toString());
    }
  }

  public int reportedMemory() {
    return (int) Runtime.getRuntime().totalMemory();
  }

  public String getProperty(String key) {
    return System.getProperty(key);
  }

  public String[] split(String s, String delim) {
    Vector v = new Vector();
    int i;
    while ((i = s.indexOf(delim)) >= 0) {
      v.addElement(s.substring(0, i));
      s = s.substring(i + delim.length());
    }
    v.addElement(s);
    String[] r = new String[v.size()];
    v.copyInto(r);
    return r;
  }

  public int length(Object[] a) { return a == null ? 0 : a.length; }

  public int length(byte[] a) { return a == null ? 0 : a.length; }

  public String str(int i) { return String.valueOf(i); }

  public int min(int a, int b) { return a < b ? a : b; }

  public int pow(int base, int exp) {
    int r = 1;
    for (int i = 0; i < exp; i++) { r *= base; }
    return r;
  }

  public void println(Object o) { System.out.println(o); }
}
