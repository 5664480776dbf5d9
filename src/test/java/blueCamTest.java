/*
 * Runs several blueCam MIDlets in one JVM on a headless MicroEmulator, where the stub Bluetooth
 * lets them find each other through registration files in a per-test folder and talk over loopback
 * sockets. Helpers start a phone, then poll fields that its run thread fills in. They feed keys
 * and soft keys while holding the phone's lock, the same lock PMIDlet holds around setup and draw,
 * so test input never lands in the middle of a draw. No polling loop has its own limit, so the
 * 60-second rule is what stops a test that hangs.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import org.junit.rules.Timeout;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import processing.core.PMIDlet;

public class blueCamTest {
  /**
   * Space-separated snapshot encodings offered to the camera; with this list,
   * streamsPausesAndSaves expects the camera to choose the 160x120 JPEG.
   */
  static final String ENCODINGS = "encoding=jpeg&width=320&height=240 encoding=jpeg&width=160&height=120 encoding=png";

  @Rule public Timeout timeout = Timeout.seconds(60);

  Vector phones = new Vector();
  File dir;

  @BeforeClass
  public static void headlessPhone() throws Exception {
    Headless h = new Headless();
    // Headless keeps its emulator in a private field, so reflection is used to reach it and call
    // initParams with memory-backed record stores.
    Field f = Headless.class.getDeclaredField("emulator");
    f.setAccessible(true);
    ((Common) f.get(h)).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
  }

  @Before
  public void newAir() {
    // A new folder per test, and per round of negotiatesTheImageSize, matters because
    // Bluetooth.run lists every file in the folder, so a registration left by another test would
    // show up as a camera.
    dir = new File("target/bluetooth" + System.nanoTime());
    System.setProperty("bluetooth.dir", dir.getPath());
    System.setProperty("video.snapshot.encodings", ENCODINGS);
  }

  @After
  public void exitAll() {
    // Each phone started by start() is destroyed here. Emptying the vector lets
    // negotiatesTheImageSize call this once per round without destroying the same phones again.
    for (int i = 0; i < phones.size(); i++) { ((blueCam) phones.elementAt(i)).destroyApp(true); }
    phones.removeAllElements();
  }

  blueCam start() throws Exception {
    blueCam p = new blueCam();
    phones.addElement(p);
    p.startApp();
    // startApp only starts the phone's thread, and setup runs there later, so this waits until the
    // mode list exists.
    while (p.list == null) { Thread.sleep(20); }
    return p;
  }

  void key(blueCam p, int code) {
    // The key is written straight into keyCode, skipping the canvas game-action mapping in
    // PMIDlet.key.
    synchronized (p) {
      p.keyCode = code;
      p.keyPressed();
      p.keyReleased();
    }
  }

  void softkey(blueCam p, String label) {
    synchronized (p) { p.softkeyPressed(label); }
  }

  blueCam camera() throws Exception {
    blueCam cam = start();
    // With nothing moved yet, FIRE picks the first item, Camera.
    key(cam, PMIDlet.FIRE);
    return cam;
  }

  blueCam monitorWithList() throws Exception {
    blueCam mon = start();
    key(mon, PMIDlet.DOWN);
    key(mon, PMIDlet.FIRE);
    // services appears only after the stub's search has finished; each search event first sleeps
    // 400 ms.
    while (mon.services == null) { Thread.sleep(20); }
    return mon;
  }

  blueCam connectedMonitor(blueCam cam) throws Exception {
    blueCam mon = monitorWithList();
    // FIRE connects to the first listed service, then the helper polls until the camera's message
    // contains an '&'.
    key(mon, PMIDlet.FIRE);
    while (cam.msg == null || cam.msg.indexOf('&') < 0) { Thread.sleep(20); }
    return mon;
  }

  byte[] nextFrame(blueCam mon, byte[] last) throws Exception {
    // The buffer is compared by reference, so this returns when the monitor installs a new array,
    // not when its bytes change. Passing null waits for the first frame; nesting two calls skips
    // one frame and returns the second.
    while (mon.buffer == last) { Thread.sleep(20); }
    return mon.buffer;
  }

  @Test
  public void selectsAMode() throws Exception {
    blueCam p = start();
    assertEquals("Select mode: ", p.label.label);
    assertEquals(Arrays.asList(new Object[] {"Camera", "Monitor"}), p.list.items);
    // UP at the top leaves the selection at 0, and two DOWNs stop at the last item, 1. The final
    // UP, FIRE picks Camera.
    key(p, PMIDlet.UP);
    assertEquals(0, p.list.selected);
    key(p, PMIDlet.DOWN);
    key(p, PMIDlet.DOWN);
    assertEquals(1, p.list.selected);
    key(p, PMIDlet.UP);
    key(p, PMIDlet.FIRE);
    assertEquals(p.MODE_SERVER, p.mode);
  }

  @Test
  public void cameraWaitsAndGoesBack() throws Exception {
    blueCam cam = camera();
    assertEquals(cam.STATE_WAIT_FOR_CON, cam.state);
    // The waiting camera owns exactly one registration file, and going back removes it through
    // Bluetooth.stop.
    assertEquals(1, dir.list().length);
    softkey(cam, "back");
    assertEquals(cam.STATE_INIT, cam.state);
    assertEquals(0, dir.list().length);
  }

  @Test
  public void monitorListsTheCamera() throws Exception {
    camera();
    blueCam mon = monitorWithList();
    assertEquals("Search complete.", mon.msg);
    assertEquals(1, mon.services.length);
    // The list shows device names, which the stub takes from bluetooth.name or, failing that, the
    // device's address.
    assertEquals(mon.services[0].device.name, mon.list.items.elementAt(0));
  }

  @Test
  public void monitorWithoutCameraGoesBack() throws Exception {
    blueCam mon = monitorWithList();
    assertEquals("No BlueCam-Service found.", mon.msg);
    softkey(mon, "back");
    assertEquals(mon.STATE_INIT, mon.state);
  }

  @Test
  public void streamsPausesAndSaves() throws Exception {
    blueCam cam = camera();
    blueCam mon = connectedMonitor(cam);
    assertEquals("jpeg&width=160&height=120", cam.cap_para_string);
    byte[] frame = nextFrame(mon, nextFrame(mon, null));
    assertEquals(160, mon.img_width);
    assertFalse(mon.resize_snapshot);

    softkey(mon, "pause");
    frame = mon.buffer;
    Thread.sleep(300);
    // While paused, the monitor keeps the same buffer array for 300 ms.
    assertSame(frame, mon.buffer);
    softkey(mon, "continue");
    frame = nextFrame(mon, frame);

    softkey(mon, "save image");
    while (mon.framecounter == 0) { Thread.sleep(20); }
    // saveBytes deletes and re-creates the store, so the image is always record 1. Bytes 0xFF 0xD8
    // are the JPEG start-of-image marker.
    byte[] saved = RecordStore.openRecordStore("blucam_snap_0.jpg", false).getRecord(1);
    assertEquals((byte) 0xFF, saved[0]);
    assertEquals((byte) 0xD8, saved[1]);

    // Sends the camera's image code and then -1 while holding the camera's lock, so the camera's
    // own thread cannot write in between. The test then expects the monitor to fall back to its
    // start state.
    synchronized (cam) {
      cam.client.writeInt(cam.BT_SENDING_IMG);
      cam.client.writeInt(-1);
      cam.client.flush();
    }
    while (mon.state != mon.STATE_INIT) { Thread.sleep(20); }
  }

  @Test
  public void negotiatesTheImageSize() throws Exception {
    // Round 0 offers PNG first and a JPEG without a size, so the camera is expected to ask for the
    // monitor's screen size. Round 1 offers only 320x240, so the monitor must resize. Round 2
    // offers PNG only, and no frame may arrive within 300 ms. Round 3 only has to stream.
    String[] encodings = {"encoding=png encoding=jpeg", "encoding=jpeg&width=320&height=240", "encoding=png",
      "encoding=jpeg&width=0&height=0"};
    for (int i = 0; i < encodings.length; i++) {
      // Round 2 skips exitAll, so its camera keeps running until a later round. A fresh folder
      // means this round's monitor cannot find that camera.
      newAir();
      System.setProperty("video.snapshot.encodings", encodings[i]);
      blueCam cam = camera();
      blueCam mon = connectedMonitor(cam);
      if (i == 2) {
        Thread.sleep(300);
        assertEquals(0, mon.img_width);
        assertNull(mon.buffer);
        continue;
      }
      nextFrame(mon, nextFrame(mon, null));
      if (i == 0) {
        assertEquals("jpeg&width=" + mon.width + "&height=" + mon.height, cam.cap_para_string);
      }
      if (i == 1) {
        assertTrue(mon.resize_snapshot);
        Field f = PMIDlet.class.getDeclaredField("screen");
        f.setAccessible(true);
        int[] pixel = new int[1];
        // Reads one pixel of PMIDlet's private screen image, under the monitor's lock, and checks
        // that it is not pure white, ignoring the alpha byte.
        synchronized (mon) { ((Image) f.get(mon)).getRGB(pixel, 0, 1, mon.width - 4, mon.height * 3 / 4, 1, 1); }
        assertTrue((pixel[0] & 0xFFFFFF) != 0xFFFFFF);
      }
      exitAll();
    }
  }

  @Test
  public void leavingLetsTheNextMonitorConnect() throws Exception {
    blueCam cam = camera();
    blueCam mon = connectedMonitor(cam);
    nextFrame(mon, null);
    mon.destroyApp(true);
    while (cam.state != cam.STATE_WAIT_FOR_CON) { Thread.sleep(20); }
    // connectedMonitor waits for an '&' in cam.msg. Clearing the old message stops that wait from
    // ending at once.
    cam.msg = null;
    nextFrame(connectedMonitor(cam), null);
  }
}
