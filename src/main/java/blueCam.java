/*
 * Streams camera snapshots from one phone to another over Bluetooth: a server side offers a
 * "bluecam" service and captures frames, and a client side discovers the service, connects and
 * displays the JPEG bytes it receives. draw() acts as the protocol loop, reading one integer
 * operation code per frame from the connection and handling it according to mode. The handshake
 * runs as follows: the client sends its screen size, the server picks a snapshot encoding in
 * negotiateImgSize and replies with width, height and a resize flag, then each client request is
 * answered with one frame. The state, mode, client and img_* fields are shared by draw,
 * libraryEvent and negotiateImgSize, and the small inner component classes build the selection
 * lists whose FIRE key feeds back into libraryEvent.
 */
import processing.bluetooth.Bluetooth;
import processing.bluetooth.Client;
import processing.bluetooth.Device;
import processing.bluetooth.Service;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PMIDlet;
import processing.image2.PImage2;
import processing.video.Capture;
import java.util.Vector;

public class blueCam extends PMIDlet {

  /* Some constants for readability */

  final int STATE_INIT = 0;
  final int STATE_WAIT_FOR_CON = 1;
  final int STATE_CONNECTED = 3;
  /**
   * draw() has no case for this value, so while paused nothing is drawn and no incoming message is
   * read.
   */
  final int STATE_PAUSE = 4;

  final int MODE_SERVER = 0;
  final int MODE_CLIENT = 1;

  /**
   * Operation codes written with writeInt as the first value of every message; both ends read them
   * in the same numbering.
   */
  final int BT_NEGOTIATE_SIZE = 0;
  final int BT_NEGOTIATE_RESULT = 1;
  final int BT_SENDING_IMG = 2;
  final int BT_REQUESTING_IMG = 3;
  final int BT_QUITE = 4;
  final int BT_ERROR = 5;

  final byte X_SAVE_FRAME = 1;

  int state;
  int mode;
  /**
   * State to restore when "continue" ends a pause.
   */
  int old_state;
  /**
   * Pending one-shot request, cleared once handled by the next received frame.
   */
  byte extra_action;

  Bluetooth bt;            // library-object
  /**
   * Stays null until the service search completes; libraryEvent relies on non-null to tell a host
   * selection from a mode selection.
   */
  Service[] services;  // all services we found
  /**
   * Set by connecting to a chosen service in client mode, or by the connection event in server
   * mode.
   */
  Client client;

  Capture cap;


  /**
   * On the server this holds the client's screen size until negotiation overwrites it with the
   * chosen snapshot size; on the client it is the displayed size.
   */
  int img_width;
  int img_height;
  int img_x;
  int img_y;
  int my_img_widht;
  int my_img_height;

  /**
   * Parameters passed to cap.read; replaced by the para_string of the negotiated encoding.
   */
  String cap_para_string = "jpeg&width=160&height=120";

  PImage img;

  /**
   * Bytes of the last received frame, kept so a save request can write them out on the next frame.
   */
  byte[] buffer;
  int framecounter = 0;

  boolean resize_snapshot = false;

  /* GUI */

  String msg;
  PContainer container;
  PLabel label;
  PList list;

  PFont font;
  
  /**
   * Names the action the generic "back" softkey triggers; only "back_to_init" is acted on.
   */
  String softaction;

  /**
   * Tells a connected peer to quit before the Bluetooth and camera resources are released.
   */
  public void destroy() {
    if (state == STATE_CONNECTED) {
      client.writeInt(BT_QUITE);
      client.flush();
    }
    bt.stop();
    if (cap != null) { cap.close(); }
  }

  public void setup() {
    bt = new Bluetooth(this);  // assigns this PMIDlet as our bt-object's parent

    /* Simple gui-setup stuff */
    font = loadFont(0, 0, 0);
    textFont(font);
    textAlign(2);
    state = STATE_INIT;
    showModeSelector();
  }
  
  /**
   * List index 0 ("Camera") becomes server mode and index 1 ("Monitor") client mode in
   * libraryEvent; mode -1 marks that none is chosen yet.
   */
  public void showModeSelector () {
    container = new PContainer();
    container.setBounds(0, 0, width, height);
    label = new PLabel("Select mode: ");
    label.calculateBounds(0, 0, width, height);
    label.setBounds(0, 0, width, label.height);
    container.add(label);
    int listTop = label.y + label.height;
    list = new PList();
    list.setBounds(0, listTop, width, height - listTop);
    list.add("Camera");
    list.add("Monitor");
    container.add(list);
    container.initialize();
    mode = -1;
  }

  public void draw() {

    switch (state) {
      case STATE_INIT:
        container.draw();
      break;

      case STATE_WAIT_FOR_CON:
        if (mode == MODE_CLIENT) {
          background(255);
          fill(0);
          // container is non-null only once the host list has been built; until then the search
          // progress in msg is shown.
          if (container != null) { container.draw(); }
          else { text("Looking for a BlueCam...\n\n" + msg, 2, 2, width-4, height-4); }
          
        }
        else if (mode == MODE_SERVER) {
          fill(0); background(255);
          text("Waiting for clients to connect...", 2, 2, width-4, height-4);
        }
      break;

      case STATE_CONNECTED:
        // Checking available() first keeps readInt from blocking the draw loop; at most one
        // message is handled per frame.
        if (client.available() > 0) {
          
          int operation = client.readInt();

          if (mode == MODE_CLIENT) {
            switch (operation) {

              case BT_ERROR:
                text(client.readUTF(), 2, 20, width - 2, height-20);
              break;

              case BT_NEGOTIATE_RESULT:
                img_width = client.readInt();
                img_height = client.readInt();
                resize_snapshot = client.readBoolean();
                // Scales to screen width keeping aspect ratio, e.g. 320x240 on a 176-wide screen
                // gives 176x(176*240/320) = 176x132, then centred with img_y = (208-132)/2 = 38 on
                // a 208-high screen.
                if (resize_snapshot) { img_height = width * img_height / img_width; img_width = width; }
                img_x = (width - img_width) / 2;
                img_y = (height - img_height) / 2;
                // The first request follows the negotiation result; each later one follows a
                // received frame, so only one frame is ever in flight.
                client.writeInt(BT_REQUESTING_IMG);
                client.flush();
                softkey("pause");
              return;

              case BT_SENDING_IMG:
                background(255);
                
                // Saves the previous frame before buffer is replaced below.
                if (extra_action == X_SAVE_FRAME) {
                  saveFrame(buffer);
                  extra_action = 0;
                }
                
                int len = client.readInt();
                // A negative length or one above reported memory ends the session without reading
                // the payload and returns to mode selection.
                if (len < 0 || len > reportedMemory()) {
                  softkey("");
                  client.stop();
                  state = STATE_INIT;
                  showModeSelector();
                  return;
                }
                buffer = new byte[len];
                client.readBytes(buffer);
                if (resize_snapshot) {
                  PImage2 im = new PImage2(loadImage(buffer));
                  // Decoded pixels are nearest-neighbour scaled to the negotiated display size.
                  image(new PImage2(rescaleImage(im.pixels, im.width, im.height, img_width, img_height), img_width, img_height), img_x, img_y);
                }
                else {
                  img = loadImage(buffer);
                  image(img, img_x, img_y);
                }
                
                text(str(len) + " Bytes received", 4, img_y + img_height + 5, width, 24);
                
                client.writeInt(BT_REQUESTING_IMG);
                client.flush();
              return;
            }
          }
          else if (mode == MODE_SERVER) {
            switch (operation) {

              case BT_NEGOTIATE_SIZE:
                background(255);
                text("Negotiating image-size...", 2, 2, width - 4, height - 12);
                img_width = client.readInt();
                img_height = client.readInt();
                // In server mode this overwrites img_width and img_height with the chosen snapshot
                // size and sends either the result or an error to the client.
                negotiateImgSize();
                
                img_x = (width - img_width) / 2;
                img_y = (height - img_height) / 2;
                msg += '\n' + cap_para_string;
                text(msg, 2, 22, width - 4, height - 4);
              break;

              case BT_REQUESTING_IMG:
                background(255);
                
                String exc = "";
                byte[] frame;
                
                // If capturing with the negotiated parameters throws, the default capture is used
                // instead and its message shown; the finally block draws the exception line in
                // both cases.
                try { 
                  frame = cap.read(cap_para_string);
                } catch (RuntimeException e) { 
                  frame = cap.read();
                  exc = e.getMessage();
                  
                } finally {
                  text("Exception: " + exc, 2, 66, width - 2, height);
                }
                
                // Message layout is opcode, byte count, then the raw bytes, matching the order the
                // client reads them in.
                client.writeInt(BT_SENDING_IMG);
                client.writeInt(length(frame));
                
                text(msg + "\nsending data, " + length(frame) + " bytes\n", 2, 22, width-4, height-4);
                client.write(frame);
                client.flush();
              break;
              
              case BT_QUITE:
                client.stop();
                // The server returns to waiting for the next client connection.
                state = STATE_WAIT_FOR_CON;
              break;
            }
          }
        }
      break;
    }
  }

  /**
   * List rows follow the order of services, so the selected index picks the service to connect to.
   */
  public void showBlueCamHosts () {

    container = new PContainer();
    container.setBounds(0, 0, width, height);
    
    label = new PLabel("Select device:");
    label.calculateBounds(0, 0, width, height);
    label.setBounds(0, 0, width, label.height);
    container.add(label);
    
    int listTop = label.y + label.height;
    list = new PList();
    list.setBounds(0, listTop, width, height - listTop);
    
    int len = length(services);
    for (int i = 0; i < len; i++) {
      list.add(services[i].device.name);
    }
    
    container.add(list);
    container.initialize();
  }

  public void keyPressed() {
    if (container != null) { container.keyPressed(); }
  }

  public void keyReleased() {
    if (container != null) { container.keyReleased(); }
  }
  
  public void softkeyPressed(String label) {
    if (label.equals("save image")) {
      extra_action = X_SAVE_FRAME;
    }
    else if (label.equals("pause")) {
      old_state = state;
      state = STATE_PAUSE;
      softkey("continue");
    }
    else if (label.equals("continue")) {
      state = old_state;
      softkey("pause");
    }
    else if (softaction.equals("back_to_init")) {
      softkey("");
      // Notifies a connected peer, stops the Bluetooth service when serving, and releases the
      // camera before showing the mode list again.
      if (state == STATE_CONNECTED) {
        client.writeInt(BT_QUITE);
        client.flush();
      }
      if (mode == MODE_SERVER) { 
        bt.stop();
      }
      if (cap != null) {
        cap.close();
      }
      
      softaction = null;
      
      state = STATE_INIT;
      showModeSelector();
    }
  }
  
  /**
   * Does nothing for empty data; framecounter advances on each save so file names differ within a
   * run.
   */
  public void saveFrame(byte[] data) {
    if (length(data) > 0) {
      String name = "blucam_snap_" + ((framecounter < 0) ? ("0" + str(framecounter)) : str(framecounter)) + ".jpg";
      saveBytes(name, data);
      framecounter++;
      text(name + " saved", 4, img_y + img_height + 20, width, 24);
    }
  }

  /**
   * Receives Bluetooth library events and also list selections, which PList sends with itself as
   * source and event 0.
   */
  public void libraryEvent(Object source, int event, Object data) {
    
    /* Return from selecting modes */
    
    if (source == list && state == STATE_INIT) {
      switch (list.selected) {
        case 0:
          mode = MODE_SERVER;
          bt.start("bluecam");
          state = STATE_WAIT_FOR_CON;
          softkey("back");
          softaction = "back_to_init";
        break;

        case 1:
          mode = MODE_CLIENT;
          services = null;
          bt.find();
          msg = "Looking for mobiles...";
          state = STATE_WAIT_FOR_CON;
        break;
      }
      // Clearing the container makes draw show the msg text while waiting.
      container = null;
    }
    
    /* Return from selecting a host */
    
    if (source == list && state == STATE_WAIT_FOR_CON && mode == MODE_CLIENT && services != null) {
      client = services[list.selected].connect();
      state = STATE_CONNECTED;
      // In client mode this sends the screen size to start the handshake.
      negotiateImgSize();
      background(255);
    }

    if (source == bt) {
      
      switch (event) {

        // a device was found
        case 1:
          msg = "Found device at: " + ((Device) data).address + "...";
        break;

        // device discovery finished
        case 2:
          msg = "Found " + length((Device[]) data) + " devices, looking for BlueCam-Service...";
        break;

        // services found on a device
        case 3:
          msg = "Found BlueCam on " + ((Service[]) data)[0].device.address + "...";
        break;

        // service search completed
        case 4:
          // An empty result offers a "back" softkey instead of a host list.
          services = (Service[]) data;
          
          if (length(services) == 0) {
            msg = "No BlueCam-Service found.";
            softkey("back");
            softaction = "back_to_init";
            break;
          }
          
          msg = "Search complete.";
              
          showBlueCamHosts();
        break;
        
        // a client connected to our service
        case 5:
          // The draw loop starts reading from this connection on the next frame.
          client = (Client)data;
          state = STATE_CONNECTED;
        break;
      }
    }
  }

  /**
   * Server side opens a fresh capture, splits the space-separated snapshot encodings reported by
   * the device, parses each into a Property defaulting to the client's size, and picks one; client
   * side just sends its screen size.
   */
  public void negotiateImgSize(){
    if (mode == MODE_SERVER) {
      if (cap != null) { cap.close(); }
      cap = new Capture(this);
  
      int w = min(cap.sourceWidth, img_width);
      int h = min(cap.sourceHeight, img_height);
  
      String[] enc = split(getProperty("video.snapshot.encodings"), " ");
      Property[] prop = new Property[length(enc)];
      int chosen = -1;
      
      msg = "";
      
      // Both limits are compared with pixel counts and start at half the reported memory.
      int memLimit = reportedMemory() / 2;
      int resizeMemLimit = reportedMemory() / 2;
      
      // A later match of the first two branches replaces an earlier choice; the resize branch only
      // applies while nothing is chosen and lowers memLimit to its own pixel count. E.g. client
      // 176x208 with 640x480 then 160x120 jpeg entries: 640x480 is chosen for resize (memLimit
      // 307200), then 160x120 fits and replaces it without resizing.
      for (int i = 0; i < prop.length; i++) {
        
        prop[i] = new Property(enc[i], img_width, img_height);
        
        /* If the prop-string contains a specific imagesize we'll compare some pixel-values
           if it doesn't contain a specific size, we'll assume the default

           What we accept:
           1. a custom size smaller or equal to the desired imgsize and less than the memory-limit
           2. a value without a resolution (we use default)
           3. a custom size greater than the desired imgsize and less than the memory-limit,
              if nothing was accepted yet (we resize the image later)
           Not accepted:
           All values greater than the memory-limit

           Another thing I should point out is that the mem-limit adjusts itself dependent on whether an image is to be resized or not
        */

        if (   prop[i].width <= img_width
            && prop[i].dim_defined
            && prop[i].pixels < memLimit
            && prop[i].height <= img_height
            && prop[i].encoding.indexOf("jpeg") != -1
           ){
          chosen = i;
          resize_snapshot = false;
        }
            
        // No resolution set, we assume default
            
        else if (!prop[i].dim_defined
            && prop[i].encoding.indexOf("jpeg") != -1
           ){
          chosen = i;
          resize_snapshot = false;
        }
            
        // Specific resolution defined, but greater than imgsize, 
        // so we'll resize the image (no priority)
            
        else if (prop[i].dim_defined
            && chosen == -1
            && (prop[i].width > img_width || prop[i].height > img_height)
            && prop[i].pixels < resizeMemLimit
            && prop[i].encoding.indexOf("jpeg") != -1
           ){
               
          chosen = i;
          resize_snapshot = true;
          memLimit = prop[i].pixels;
          
        }
        
      }
  
      // With no acceptable encoding the client gets an error text, which it draws.
      if (chosen == -1) {
        client.writeInt(BT_ERROR);
        client.writeUTF("Couldn't negotiate a suitable image-format");
        client.flush();
        return;
      }
      client.writeInt(BT_NEGOTIATE_RESULT);
  
      // para_string is rebuilt from the encoding and final size, so an entry without dimensions
      // gets the client's size appended.
      cap_para_string = prop[chosen].para_string;
  
      w = prop[chosen].width;
      h = prop[chosen].height;
      
      msg += prop[chosen].print();
      
      client.writeInt(w);
      client.writeInt(h);
      client.writeBoolean(resize_snapshot);
      
      img_width = w;
      img_height = h;
    }
    else {
      client.writeInt(BT_NEGOTIATE_SIZE);
      client.writeInt(width);
      client.writeInt(height);
    }
    
    client.flush();
  }

  /**
   * Parses one encoding entry of the form "key=value&key=value"; width and height keep the
   * requested defaults unless the entry defines them.
   */
  class Property {

    String encoding;
    String para_string;
    int width;
    int height;
    int pixels;
    boolean dim_defined;

    private final void init() {
      dim_defined = false;
    }

    Property (String str, int w, int h) {
      init();
      width = w;
      height = h;
      
      String[] p = split(str, "&");
      for (int i = 0; i < length(p); i++) {
        setProp(split(p[i], "="));
      }
      
      // Computed after parsing so it reflects any defined dimensions.
      pixels = width * height;
      para_string = encoding + "&width=" + str(width) + "&height=" + str(height);
    }

    /**
     * Keys other than encoding, width and height are ignored.
     */
    public void setProp (String[] keyValue) {
      if (keyValue[0].equals("encoding")) {
        encoding = keyValue[1];
      }
      else if (keyValue[0].equals("width")) {
        width = toInt(keyValue[1]);
        dim_defined = true;
      }
      else if (keyValue[0].equals("height")) {
        height = toInt(keyValue[1]);
        dim_defined = true;
      }
    }

    /**
     * Converts a string of decimal digits by place value, e.g. "160" gives 1*100 + 6*10 + 0*1 =
     * 160; any non-digit character yields a meaningless value.
     */
    public int toInt(String str) {
      int r = 0;
      int ex = pow(10, str.length() - 1);
      for (int i = 0; i < str.length(); i++) {
        r += (str.charAt(i) - '0') * ex;
        println(r);
        ex /= 10;
      }
      return r;
    }

    public String print() {
      String str = "encoding=" + encoding + '\n';
      str += "width=" + str(width) + '\n';
      str += "height=" + str(height) + '\n';
      return str;
    }
  }
  
  /**
   * Base component holding bounds, with no-op drawing and key handlers for subclasses to override.
   */
  class PComponent {
    int x;
    int y;
    int width;
    int height;

    public void setBounds(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      width = w;
      height = h;
    }

    public void draw() {}
    public void keyPressed() {}
    public void keyReleased() {}
  }

  /**
   * Clears the background, then forwards drawing and key events to children in the order they were
   * added.
   */
  class PContainer extends PComponent {
    Vector components = new Vector();

    public void add(PComponent c) { components.addElement(c); }

    public void initialize() {}

    public void draw() {
      background(255);
      for (int i = 0; i < components.size(); i++) { ((PComponent) components.elementAt(i)).draw(); }
    }

    public void keyPressed() {
      for (int i = 0; i < components.size(); i++) { ((PComponent) components.elementAt(i)).keyPressed(); }
    }

    public void keyReleased() {
      for (int i = 0; i < components.size(); i++) { ((PComponent) components.elementAt(i)).keyReleased(); }
    }
  }

  class PLabel extends PComponent {
    String label;

    PLabel(String label) { this.label = label; }

    /**
     * Height is the font height plus 4 regardless of the requested h.
     */
    public void calculateBounds(int x, int y, int w, int h) {
      setBounds(x, y, w, font.height + 4);
    }

    public void draw() { text(label, x + 2, y + 2, width - 4, height); }
  }

  class PList extends PComponent {
    Vector items = new Vector();
    /**
     * Starts at 0 and is kept within the item range by the UP and DOWN keys.
     */
    int selected;

    public void add(String item) { items.addElement(item); }

    public void draw() {
      for (int i = 0; i < items.size(); i++) {
        text((i == selected ? "> " : "  ") + items.elementAt(i), x + 2, y + i * font.height, width - 4, font.height);
      }
    }

    public void keyPressed() {
      if (keyCode == UP && selected > 0) { selected--; }
      if (keyCode == DOWN && selected < items.size() - 1) { selected++; }
    }

    public void keyReleased() {
      // The selection is reported on key release, after keyPressed has updated it.
      if (keyCode == FIRE) { libraryEvent(this, 0, items.elementAt(selected)); }
    }
  }
  
  /* ===============
       HELPERS 
     =============== */
  
  public int[] rescaleImage(int[] img, int w, int h, int sw, int sh){
    // Nearest-neighbour lookup with multiply before divide, so source indices stay below w and h;
    // e.g. w=320, sw=176, ix=175 gives sx = 175*320/176 = 318.
    int[] sImg = new int[sw * sh];
    for(int iy = 0; iy < sh; iy++ ) {   
      int sy = iy * h / sh;
      for (int ix = 0; ix < sw; ix++) {
        int sx = ix * w / sw;
        sImg[sw * iy + ix] = img[w * sy + sx];
      }
    }
    return sImg;
  }
  
}
