/* Stands in for the Mobile Processing Bluetooth library: another phone. */
package processing.bluetooth;

public class Device {
  public String name;
  public String address;

  Device(String name, String address) {
    this.name = name;
    this.address = address;
  }
}
