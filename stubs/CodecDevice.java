// Stand-in for one capture device, the hardware that CodecManager manages, written from what the
// program sends and reads. Run it in the device namespace of the stand-in LAN (stubs/lan.sh):
//   java stubs/CodecDevice.java HWADDR SYSNAME [HOSTNAME [IP [NETMASK [GATEWAY [DHCP [DHCPDNS]]]]]]
// DHCP and DHCPDNS are 0 (Disabled) or 1 (Enabled).
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;

public class CodecDevice {
  // Text fields of the 240-byte settings packet, as CodecManager lays them out, then the DHCP flag
  // at 232 and the DHCP DNS flag at 236. A command packet is 20 bytes with the command at 19.
  static final String[] NAMES = {"hardware address", "system name", "hostname", "IP address",
      "netmask", "gateway"};
  static final int[] OFFSETS = {0, 19, 120, 181, 198, 215};
  static final int[] WIDTHS = {19, 101, 61, 17, 17, 17};
  static final int DHCP = 232;
  static final int DHCP_DNS = 236;

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: java CodecDevice.java HWADDR SYSNAME [HOSTNAME [IP [NETMASK"
          + " [GATEWAY [DHCP [DHCPDNS]]]]]]");
      System.exit(2);
    }
    String[] values = {null, null, "codec", "10.97.0.2", "255.255.255.0", "10.97.0.254", "0", "0"};
    System.arraycopy(args, 0, values, 0, Math.min(args.length, values.length));
    byte[] settings = new byte[240];
    for (int i = 0; i < NAMES.length; i++) {
      byte[] text = values[i].getBytes(StandardCharsets.UTF_8);
      System.arraycopy(text, 0, settings, OFFSETS[i], Math.min(text.length, WIDTHS[i] - 1));
    }
    settings[DHCP] = (byte) Integer.parseInt(values[6]);
    settings[DHCP_DNS] = (byte) Integer.parseInt(values[7]);
    String own = field(settings, 0);

    DatagramChannel channel = DatagramChannel.open(StandardProtocolFamily.INET)
        .setOption(StandardSocketOptions.SO_REUSEADDR, true)
        .bind(new InetSocketAddress(997));
    channel.join(InetAddress.getByName("237.5.3.1"), NetworkInterface.getByName("eth0"));
    System.out.println(own + ": listening on 237.5.3.1 port 997, eth0");

    ByteBuffer in = ByteBuffer.allocate(1500);
    while (true) {
      in.clear();
      SocketAddress sender = channel.receive(in);
      byte[] packet = in.array();
      int length = in.position();
      if (length == 0) {
        channel.send(ByteBuffer.wrap(settings), sender);
        System.out.println(own + ": discover from " + sender + ", sent settings");
      } else if (length == settings.length && field(packet, 0).equals(own)) {
        System.arraycopy(packet, 0, settings, 0, settings.length);
        StringBuilder text = new StringBuilder(own + ": new settings from " + sender);
        for (int i = 1; i < NAMES.length; i++) {
          text.append(", ").append(NAMES[i]).append(' ').append(field(settings, i));
        }
        System.out.println(text + ", DHCP " + settings[DHCP] + ", DHCP DNS " + settings[DHCP_DNS]);
      } else if (length == 20
          && (field(packet, 0).equals(own) || field(packet, 0).equals("FF:FF:FF:FF:FF:FF"))) {
        System.out.println(own + ": command " + packet[19] + (packet[19] == 0 ? " (stop)" : "")
            + " for " + field(packet, 0) + " from " + sender);
      }
    }
  }

  /** The text of field i: its bytes up to the first zero. */
  static String field(byte[] packet, int i) {
    int end = OFFSETS[i];
    while (end < OFFSETS[i] + WIDTHS[i] - 1 && packet[end] != 0) {
      end++;
    }
    return new String(packet, OFFSETS[i], end - OFFSETS[i], StandardCharsets.UTF_8);
  }
}
