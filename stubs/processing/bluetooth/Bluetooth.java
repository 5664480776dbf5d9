/* Stands in for the Mobile Processing Bluetooth library: the radio is TCP on the loopback address.
   A service offered is a small file in the folder named by the setting bluetooth.dir (default: a
   folder in java.io.tmpdir), named after the device's address and the service, holding the device's
   name and the port it listens on. */
package processing.bluetooth;

import java.io.*;
import java.net.*;
import java.util.Vector;
import processing.core.PMIDlet;

public class Bluetooth implements Runnable {
  PMIDlet parent;
  File dir;
  String name;
  String address;
  ServerSocket server;
  File registration;

  public Bluetooth(PMIDlet parent) {
    this.parent = parent;
    dir = new File(setting("bluetooth.dir", System.getProperty("java.io.tmpdir") + "/bluetooth"));
    dir.mkdirs();
    address = Long.toHexString(System.nanoTime() ^ System.identityHashCode(this));
    name = setting("bluetooth.name", address);
  }

  static String setting(String key, String otherwise) {
    String value = System.getProperty(key);
    return value != null ? value : otherwise;
  }

  public void start(String service) {
    try {
      server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
      registration = new File(dir, address + "_" + service);
      DataOutputStream out = new DataOutputStream(new FileOutputStream(registration));
      out.writeUTF(name);
      out.writeInt(server.getLocalPort());
      out.close();
      registration.deleteOnExit();
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
    final ServerSocket listening = server;
    new Thread() {
      public void run() {
        try {
          while (true) { event(5, new Client(listening.accept())); }
        } catch (IOException e) {}
      }
    }.start();
  }

  public void stop() {
    if (server == null) { return; }
    try { server.close(); } catch (IOException e) {}
    registration.delete();
    server = null;
  }

  public void find() {
    new Thread(this).start();
  }

  public void run() {
    Vector devices = new Vector();
    Vector services = new Vector();
    String[] files = dir.list();
    for (int i = 0; i < files.length; i++) {
      String addr = files[i].substring(0, files[i].indexOf('_'));
      if (addr.equals(address)) { continue; }
      try {
        DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, files[i])));
        String devName = in.readUTF();
        int port = in.readInt();
        in.close();
        Device d = null;
        for (int j = 0; j < devices.size(); j++) {
          if (((Device) devices.elementAt(j)).address.equals(addr)) { d = (Device) devices.elementAt(j); }
        }
        if (d == null) {
          d = new Device(devName, addr);
          devices.addElement(d);
          event(1, d);
        }
        services.addElement(new Service(d, port));
      } catch (IOException e) {}
    }
    Device[] all = new Device[devices.size()];
    devices.copyInto(all);
    event(2, all);
    for (int i = 0; i < all.length; i++) {
      Vector own = new Vector();
      for (int j = 0; j < services.size(); j++) {
        if (((Service) services.elementAt(j)).device == all[i]) { own.addElement(services.elementAt(j)); }
      }
      Service[] s = new Service[own.size()];
      own.copyInto(s);
      event(3, s);
    }
    Service[] s = new Service[services.size()];
    services.copyInto(s);
    event(4, s);
  }

  void event(int event, Object data) {
    if (event < 5) {
      try { Thread.sleep(400); } catch (InterruptedException e) {}  // a search takes a radio's time
    }
    synchronized (parent) { parent.libraryEvent(this, event, data); }
  }
}
