// Part of the cloud stand-in (stubs/cloud): the NTP server that the SDK's time sync asks first
// (ntp.ntsc.ac.cn, which the tests' hosts file maps to 127.0.0.1). It answers each client request
// with its clock, which runs offsetMs ahead of this machine's.
package cloud;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class TimeServer implements Closeable {
  private static final long NTP_EPOCH_OFFSET_S = 2208988800L;
  private final DatagramSocket socket;
  public volatile long offsetMs;

  public TimeServer(long offsetMs) throws IOException {
    this.offsetMs = offsetMs;
    socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 123));
    Thread thread = new Thread(this::serve, "ntp-stand-in");
    thread.setDaemon(true);
    thread.start();
  }

  private void serve() {
    byte[] request = new byte[48];
    while (!socket.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(request, request.length);
        socket.receive(packet);
        // Only client requests (mode 3) get an answer: version 3, mode 4 (server), stratum 1.
        if (packet.getLength() < 48 || (request[0] & 0x07) != 3) continue;
        byte[] answer = new byte[48];
        answer[0] = 0x1C;
        answer[1] = 1;
        long now = System.currentTimeMillis() + offsetMs;
        long seconds = now / 1000 + NTP_EPOCH_OFFSET_S;
        long fraction = (now % 1000) * 0x100000000L / 1000;
        // Only the transmit timestamp is set; a real NTP server also fills the origin, receive and
        // reference timestamps.
        for (int i = 0; i < 4; i++) {
          answer[40 + i] = (byte) (seconds >>> (24 - 8 * i));
          answer[44 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
      } catch (IOException e) {
        return;
      }
    }
  }

  @Override
  public void close() {
    socket.close();
  }
}
