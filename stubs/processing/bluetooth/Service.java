/* Stands in for the Mobile Processing Bluetooth library: a service that a phone offers, on a loopback port. */
package processing.bluetooth;

import java.io.IOException;
import java.net.Socket;

public class Service {
  public Device device;
  int port;

  Service(Device device, int port) {
    this.device = device;
    this.port = port;
  }

  public Client connect() {
    try {
      return new Client(new Socket("127.0.0.1", port));
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }
}
