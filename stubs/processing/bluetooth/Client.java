/* Stands in for the Mobile Processing Bluetooth library: the stream between two phones, over a socket.
   A broken connection reads as -1, "" or false and drops what is written. */
package processing.bluetooth;

import java.io.*;
import java.net.Socket;

public class Client {
  Socket socket;
  DataInputStream in;
  DataOutputStream out;

  Client(Socket socket) throws IOException {
    this.socket = socket;
    in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
  }

  public int available() {
    try { return in.available(); } catch (IOException e) { return 0; }
  }

  public int readInt() {
    try { return in.readInt(); } catch (IOException e) { return -1; }
  }

  public String readUTF() {
    try { return in.readUTF(); } catch (IOException e) { return ""; }
  }

  public boolean readBoolean() {
    try { return in.readBoolean(); } catch (IOException e) { return false; }
  }

  public void readBytes(byte[] b) {
    try { in.readFully(b); } catch (IOException e) {}
  }

  public void writeInt(int i) {
    try { out.writeInt(i); } catch (IOException e) {}
  }

  public void writeUTF(String s) {
    try { out.writeUTF(s); } catch (IOException e) {}
  }

  public void writeBoolean(boolean b) {
    try { out.writeBoolean(b); } catch (IOException e) {}
  }

  public void write(byte[] b) {
    try { out.write(b); } catch (IOException e) {}
  }

  public void flush() {
    try { out.flush(); } catch (IOException e) {}
  }

  public void stop() {
    try { socket.close(); } catch (IOException e) {}
  }
}
