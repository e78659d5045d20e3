// The earbuds' stand-in (stubs/device): answers the SDK's framed byte protocol as the earbuds
// would. Frames: the 3-byte header (byte 0 = version << 5 | encrypt << 4 | split, bytes 1-2 =
// msgId LE), the cmd byte, then the data; messages that do not fit go split both ways, with acks
// (cmd 255). It does the init handshake (cmd 79: the phone's 79/F1 is answered with the 79/F0
// configuration, its 79/00 request with the device info, after which the earbuds ask to sign in
// with 79/01; or the cmd-96 flow), the sign-in exchange (cmd 65 JSON, signed with the product
// secret until the cloud hands over the device secret), and the device jobs: recording and
// translation and files (72), voice chat (74), texts, configuration, speech to image and the feed
// (75), HTTP requests (67), the bandwidth test (127) and, on its own byte path, the firmware
// update. Frames for the phone go to the sink given; the test or driver relays them.
package device;

import cloud.CloudStandIn;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class Earbuds {
  public static final int MTU = 247;
  /** Sound bytes a frame: with the data type they stay under MTU - 6, so no frame is split. */
  private static final int AUDIO_CHUNK = MTU - 8;
  private final String productKey;
  private final String productSecret;
  /** Each pair of earbuds has its own 6-byte name. */
  private final byte[] name = new byte[6];
  private final Consumer<byte[]> toPhone;
  private int msgId;
  private boolean answersInit = true;
  /** What the phone answered to the earbuds' own requests (cmd 67), by msgId: the answer's data. */
  public final java.util.Map<Integer, byte[]> answers = new java.util.concurrent.ConcurrentHashMap<>();
  /** Given by the phone (FGS) once the cloud has registered the earbuds. */
  public volatile String deviceSecret;

  /** productKey is 11 characters, as the device info carries it. */
  public Earbuds(String productKey, String productSecret, Consumer<byte[]> toPhone) {
    this.productKey = productKey;
    this.productSecret = productSecret;
    this.toPhone = toPhone;
    new java.security.SecureRandom().nextBytes(name);
  }

  /** Earbuds that never answer the init request. */
  public Earbuds silent() {
    answersInit = false;
    return this;
  }

  /** The name the earbuds sign in with: their 6 name bytes in hex. */
  public String deviceName() {
    StringBuilder hex = new StringBuilder();
    for (byte b : name) hex.append(String.format("%02X", b));
    return hex.toString();
  }

  public synchronized void fromPhone(byte[] frame) {
    int id = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
    if ((frame[0] & 0x0F) != 0) {
      joinPart(id, frame);
      return;
    }
    int cmd = frame[3] & 0xFF;
    byte[] data = java.util.Arrays.copyOfRange(frame, 4, frame.length);
    received.add(cmd + ":" + (data.length > 0 ? data[0] & 0xFF : -1));
    if (cmd == 79 && data.length >= 1 && data[0] == (byte) 0xF1 && answersInit && !flow96) {
      connected();
    } else if (cmd == 79 && data.length >= 1 && data[0] == 0x00 && answersInit && !flow96) {
      send(id, 79, deviceInfo());
      askToSignIn();
    } else if (cmd == 72 && data.length >= 1 && data[0] == 30) {
      send(id, 72, fileList());
    } else if (cmd == 72 && data.length >= 5 && data[0] == 20) {
      download(id, new String(data, 5, data[4] & 0xFF, StandardCharsets.UTF_8));
    } else if (cmd == 72 && data.length >= 1 && (data[0] == 0 || data[0] == 12 || data[0] == 48)) {
      // Start (call) recording or A2DP translation: [type + 1, error 0, 1, codec 0 = PCM, frame bytes, frame samples LE2], then the sound.
      send(id, 72, new byte[] {(byte) (data[0] + 1), (byte) recordError, 1, 0, 40, 64, 1});
      if (recordError != 0) return;
      stream(72, 24, false);
    } else if (cmd == 72 && data.length >= 6 && data[0] == 56) {
      // Call translation: [56, 2 channels, 1 = Opus, frame bytes, frame samples LE2]; the call streams on.
      send(id, 72, new byte[] {57, 0});
      int frameBytes = data[3] & 0xFF;
      int frameSamples = (data[4] & 0xFF) | (data[5] & 0xFF) << 8;
      downlink = new OpusDecoder[] {opusDecoder(), opusDecoder()};
      downlinkFrameBytes = frameBytes;
      calling = true;
      new Thread(() -> streamCall(frameBytes, frameSamples)).start();
    } else if (cmd == 72 && data.length >= 3 && data[0] == 25) {
      // The translation spoken to a channel: [25, channel 1|2, 1 = Opus, frames].
      played(data[1], java.util.Arrays.copyOfRange(data, 3, data.length));
    } else if (cmd == 72 && data.length >= 1 && (data[0] == 2 || data[0] == 14 || data[0] == 50 || data[0] == 58)) {
      calling = false;
      send(id, 72, new byte[] {(byte) (data[0] + 1), 0});
    } else if (cmd == 75 && incoming != null) {
      // The rest of a file (the phone sends a long one in pages, each its own split message).
      receiveFile(data, 0);
    } else if (cmd == 75 && data.length >= 7 && data[0] == 0x47) {
      // A feed file: [0x47, file type, size LE4, id length, id, file].
      incomingType = data[1];
      incomingSize = (data[2] & 0xFF) | (data[3] & 0xFF) << 8 | (data[4] & 0xFF) << 16 | (data[5] & 0xFF) << 24;
      incoming = new ByteArrayOutputStream();
      receiveFile(data, 7 + (data[6] & 0xFF));
    } else if (cmd == 75 && data.length >= 2 && data[0] == 0x41) {
      // A piece of a feed item's audio: [0x41, type, tag length LE4, tag, id length LE4, id, total LE4, index LE4, length LE4, Opus].
      java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(data, 2, data.length - 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
      int tagLength = in.getInt();
      in.position(in.position() + tagLength);
      byte[] contentId = new byte[in.getInt()];
      in.get(contentId);
      in.getInt();
      in.getInt();
      byte[] opus = new byte[in.getInt()];
      in.get(opus);
      audioPieces.computeIfAbsent(new String(contentId, StandardCharsets.UTF_8), k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(opus);
    } else if (cmd == 75 && data.length >= 3 && data[0] == 0x48) {
      files.put((int) data[1], new byte[0]);
    } else if (cmd == 75 && data.length >= 2 && data[0] == 0x51 && data[1] == 0) {
      // Speech to image, recognition started: the question as 75/0x52, then 75/0x54 (stop).
      // In real time: the phone's recognition socket takes what comes once it is open.
      new Thread(() -> {
        stream(75, 0x52, true);
        send(next(), 75, new byte[] {0x54});
      }).start();
    } else if (cmd == 75 && data.length >= 7 && data[0] == 0x56 && data[1] == 1) {
      // Recognised ([0x56, 1 = done, extra, length LE4, request id]): draw it.
      draw(new String(data, 7, data.length - 7, StandardCharsets.UTF_8));
    } else if (cmd == 75 && data.length >= 2 && data[0] == 0x5A) {
      imageResult = data[1];
    } else if (cmd == 75 && data.length > 19 && data[0] == 0) {
      // Text shown on the earbuds: 9-byte head (0, kind, 0, time), 8 bytes of flags, length LE2, text.
      int length = (data[17] & 0xFF) | (data[18] & 0xFF) << 8;
      shown.add(data[1] + ":" + new String(data, 19, Math.min(length, data.length - 19), StandardCharsets.UTF_8));
    } else if (cmd == 74 && data.length >= 4 && data[0] == 0x16) {
      // Voice chat reply audio for earbuds without A2DP: [0x16, sequence LE2, last, PCM].
      played.computeIfAbsent(0, k -> new ByteArrayOutputStream()).write(data, 4, data.length - 4);
    } else if (cmd == 74 && data.length >= 1 && data[0] == 0) {
      // The phone asks for voice chat: start it, [0, 1, audio type 0 = PCM, frame bytes, frame samples LE2, dialog LE4].
      send(next(), 74, new byte[] {0, 1, 0, 40, 64, 1, (byte) dialogId, 0, 0, 0});
    } else if (cmd == 74 && data.length >= 1 && data[0] == 1) {
      // Started: the question, then the end of sending.
      stream(74, 2, false);
      send(next(), 74, new byte[] {4});
    } else if (cmd == 127 && data.length == 3 && data[0] == 0 && data[1] == 4 && data[2] == 0) {
      // The phone has its test data ready: ask for the first block (00 05), then send ours up.
      send(next(), 127, new byte[] {0, 5});
      byte[] block = new byte[3 + upLength];
      new java.util.Random(upLength).nextBytes(block);
      block[0] = 1; // [1, identifier LE2, data]
      send(next(), 127, block);
    } else if (cmd == 127 && data.length > 3 && data[0] == 1) {
      // A test block: [1, CRC LE2, data]; its data kept when the CRC holds.
      byte[] block = java.util.Arrays.copyOfRange(data, 3, data.length);
      if (java.util.Arrays.equals(crc(block), java.util.Arrays.copyOfRange(data, 1, 3))) {
        bandwidthDown.write(block, 0, block.length);
      }
    } else if (cmd == 255 && data.length >= 3 && (data[2] & 0xC0) != 0xC0) {
      // The phone acks a split message of the earbuds' (group bits 00): confirmed with group 11.
      send(id, 255, new byte[] {data[0], 0, (byte) 0xC0});
    } else if (cmd == 67) {
      answers.put(id, data);
    } else if (cmd == 65) {
      JsonObject answer = answer(JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject());
      if (answer != null) send(id, 65, answer.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * What the earbuds send once the phone subscribes to them, and again when the phone asks (79/F1):
   * the link's configuration 79/F0 00, MTU, max, interval, cache, token, memory (1 KB: longer
   * messages come in pages of that size).
   */
  public void connected() {
    send(next(), 79, new byte[] {(byte) 0xF0, 0x00, (byte) MTU, MTU >> 8, 1, 24, 0, 0, 1, 0, 0, 0, 4, 0, 0});
    if (!flow96) return;
    // Earbuds of the cmd-96 flow then give their info (96/02: type, status, PK(11), name(6), MTU,
    // interval LE2, role, capability, connectivity, SDK version(3)), say they are ready (96/00)
    // and ask to sign in.
    ByteArrayOutputStream info = new ByteArrayOutputStream();
    info.write(0x02);
    info.write(0);
    info.write(java.util.Arrays.copyOf(productKey.getBytes(StandardCharsets.UTF_8), 11), 0, 11);
    info.write(name, 0, 6);
    info.write(new byte[] {(byte) MTU, MTU >> 8, 30, 0, 0, 0x05, 1, 1, 0, 0}, 0, 10);
    send(next(), 96, info.toByteArray());
    send(next(), 96, new byte[] {0x00});
    askToSignIn();
  }

  /** 79/01: the earbuds ask to sign in, [1, 0, PK length, PK, name length, name]. */
  private void askToSignIn() {
    ByteArrayOutputStream signIn = new ByteArrayOutputStream();
    byte[] pk = productKey.getBytes(StandardCharsets.UTF_8);
    byte[] dn = deviceName().getBytes(StandardCharsets.UTF_8);
    signIn.write(0x01);
    signIn.write(0x00);
    signIn.write(pk.length);
    signIn.write(pk, 0, pk.length);
    signIn.write(dn.length);
    signIn.write(dn, 0, dn.length);
    send(next(), 79, signIn.toByteArray());
  }

  /** Earbuds that link by the cmd-96 flow. */
  public Earbuds flow96() {
    flow96 = true;
    return this;
  }

  private boolean flow96;

  /** Each frame from the phone as "cmd:data type". */
  public final java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
  /** What the other side of a call says (the right channel; sound is the wearer, left). */
  public byte[] callSound = new byte[0];
  /** What the earbuds played a channel (0 voice chat, 1 left, 2 right), as 16 kHz PCM. */
  public final java.util.Map<Integer, ByteArrayOutputStream> played = new java.util.concurrent.ConcurrentHashMap<>();
  private OpusDecoder[] downlink;
  private int downlinkFrameBytes;
  private volatile boolean calling;

  /**
   * Streams both sides of the call in real time, then 1.5 s of silence, until the phone stops it:
   * each 20 ms as a left and a right Opus frame (72/24).
   */
  private void streamCall(int frameBytes, int frameSamples) {
    try {
      OpusEncoder[] encoders = new OpusEncoder[2];
      for (int i = 0; i < 2; i++) {
        encoders[i] = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY);
        encoders[i].setBitrate(frameBytes * 8 * 16000 / frameSamples);
        encoders[i].setUseVBR(false);
      }
      byte[][] sides = {sound, callSound};
      int length = Math.max(sound.length, callSound.length) + 48000;
      for (int at = 0; at < length && calling; at += frameSamples * 2) {
        byte[] audio = new byte[1 + 2 * frameBytes];
        audio[0] = 24;
        for (int side = 0; side < 2; side++) {
          short[] pcm = new short[frameSamples];
          java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(sides[side]).order(java.nio.ByteOrder.LITTLE_ENDIAN);
          for (int i = 0; i < frameSamples && at + 2 * i + 1 < sides[side].length; i++) pcm[i] = in.getShort(at + 2 * i);
          encoders[side].encode(pcm, 0, frameSamples, audio, 1 + side * frameBytes, frameBytes);
        }
        send(next(), 72, audio);
        Thread.sleep(frameSamples / 16);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static OpusDecoder opusDecoder() {
    try {
      return new OpusDecoder(16000, 1);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Decodes the channel's frames, each as long as the call translation's start said. */
  private void played(int channel, byte[] frames) {
    ByteArrayOutputStream pcm = played.computeIfAbsent(channel, k -> new ByteArrayOutputStream());
    int frameBytes = downlinkFrameBytes;
    short[] samples = new short[960];
    for (int at = 0; at + frameBytes <= frames.length; at += frameBytes) {
      try {
        int n = downlink[channel - 1].decode(frames, at, frameBytes, samples, 0, 960, false);
        for (int i = 0; i < n; i++) {
          pcm.write(samples[i]);
          pcm.write(samples[i] >> 8);
        }
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** The error the earbuds answer a recording start with (0: none, e.g. 2: busy). */
  public int recordError;

  /** The result of the last speech-to-image request (75/0x5A: 0 = images ready), -1 before one. */
  public volatile int imageResult = -1;

  /** Asks for a picture of a recognised text: [0x58, request id length LE4, request id]. */
  public void draw(String requestId) {
    byte[] id = requestId.getBytes(StandardCharsets.UTF_8);
    java.nio.ByteBuffer draw = java.nio.ByteBuffer.allocate(5 + id.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    draw.put((byte) 0x58).putInt(id.length).put(id);
    send(next(), 75, draw.array());
  }

  /** Asks for a picture of what the earbuds hear (75/0x50: record type 1, PCM, frame bytes, frame samples LE2). */
  public void askForImage() {
    send(next(), 75, new byte[] {0x50, 1, 0, 40, 64, 1});
  }

  /** Feed files the phone sent, by file type (1 news, 2 jokes, 4 wallpaper); empty when it had none. */
  public final java.util.Map<Integer, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
  private ByteArrayOutputStream incoming;
  private int incomingType;
  private int incomingSize;

  /** The firmware the earbuds run, and whether they ask for an update. */
  public int firmwareVersion = 0x0102;
  public boolean mandatoryUpdate;
  /** The firmware of the last update that ended with a good CRC. */
  public volatile byte[] installed;
  private ByteArrayOutputStream updating;
  private int updateSize;

  /**
   * The firmware-update link (its own byte path): a request frame in, the answer out (null for
   * none). 0x03 device information; 0xE1 size LE32 enter update; 0xE2 offset LE32 data a block;
   * 0xE3 CRC-32 LE32 end; 0xE4 cancel. Answers are [op, status, ...]; status 1 is a refusal.
   */
  public synchronized byte[] ota(byte[] frame) {
    java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(frame).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    int op = in.get() & 0xFF;
    switch (op) {
      case 0x03: {
        byte[] version = ((firmwareVersion >> 8) + "." + (firmwareVersion & 0xFF)).getBytes(StandardCharsets.UTF_8);
        return java.nio.ByteBuffer.allocate(9 + version.length).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put((byte) op).put((byte) 0).put((byte) (mandatoryUpdate ? 1 : 0)).putShort((short) firmwareVersion)
            .putShort((short) (MTU - 3)).putShort((short) (MTU - 3)).put(version).array();
      }
      case 0xE1:
        updateSize = in.getInt();
        updating = new ByteArrayOutputStream();
        return new byte[] {(byte) op, 0};
      case 0xE2: {
        if (updating == null || in.getInt() != updating.size()) return new byte[] {(byte) op, 1};
        updating.write(frame, 5, frame.length - 5);
        int written = updating.size();
        return new byte[] {(byte) op, 0, (byte) written, (byte) (written >> 8), (byte) (written >> 16), (byte) (written >> 24)};
      }
      case 0xE3: {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        byte[] image = updating == null ? new byte[0] : updating.toByteArray();
        crc.update(image);
        boolean good = image.length == updateSize && (int) crc.getValue() == in.getInt();
        updating = null;
        if (good) {
          installed = image;
          firmwareVersion++;
          mandatoryUpdate = false;
        }
        return new byte[] {(byte) op, (byte) (good ? 0 : 1)};
      }
      case 0xE4:
        updating = null;
        return new byte[] {(byte) op, 0};
      default:
        return new byte[] {(byte) op, 1};
    }
  }

  /** Asks the phone for a fresh feed file of the type (75/0x40). */
  public void askForFeed(int fileType) {
    send(next(), 75, new byte[] {0x40, (byte) fileType});
  }

  /** Pieces of feed items' audio (Opus) the phone sent, by content id. */
  public final java.util.Map<String, java.util.List<byte[]>> audioPieces = new java.util.concurrent.ConcurrentHashMap<>();

  /** Asks for a piece of a feed item's audio: [0x42, type, tag length LE4, tag, id length, id, piece]. */
  public void askForAudio(int fileType, String tagId, String contentId, int piece) {
    byte[] tag = tagId.getBytes(StandardCharsets.UTF_8);
    byte[] id = contentId.getBytes(StandardCharsets.UTF_8);
    java.nio.ByteBuffer request = java.nio.ByteBuffer.allocate(8 + tag.length + id.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    request.put((byte) 0x42).put((byte) fileType).putInt(tag.length).put(tag).put((byte) id.length).put(id).put((byte) piece);
    send(next(), 75, request.array());
  }

  private void receiveFile(byte[] data, int from) {
    incoming.write(data, from, Math.min(data.length - from, incomingSize - incoming.size()));
    if (incoming.size() == incomingSize) {
      files.put(incomingType, incoming.toByteArray());
      incoming = null;
    }
  }

  /** Bandwidth test data that came down with a good CRC. */
  public final ByteArrayOutputStream bandwidthDown = new ByteArrayOutputStream();
  private int upLength;

  /**
   * Starts a bandwidth test (127 [00 04, up count LE2, up length LE4, down count LE2, down length
   * LE4]), once each way.
   */
  public void testBandwidth(int upLength, int downLength) {
    this.upLength = upLength;
    java.nio.ByteBuffer config = java.nio.ByteBuffer.allocate(14).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    config.put((byte) 0).put((byte) 4).putShort((short) 1).putInt(upLength).putShort((short) 1).putInt(downLength);
    send(next(), 127, config.array());
  }

  /** CRC-16/CCITT-FALSE, little endian. */
  private static byte[] crc(byte[] data) {
    int crc = 0xFFFF;
    for (byte b : data) {
      crc ^= (b & 0xFF) << 8;
      for (int i = 0; i < 8; i++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
    }
    return new byte[] {(byte) crc, (byte) (crc >> 8)};
  }

  /** Sends the sound in frames of the command: [data type, up to AUDIO_CHUNK bytes], at once or in real time. */
  private void stream(int cmd, int type, boolean realTime) {
    for (int at = 0; at < sound.length; at += AUDIO_CHUNK) {
      byte[] audio = new byte[1 + Math.min(AUDIO_CHUNK, sound.length - at)];
      audio[0] = (byte) type;
      System.arraycopy(sound, at, audio, 1, audio.length - 1);
      send(next(), cmd, audio);
      if (realTime) {
        try {
          Thread.sleep(AUDIO_CHUNK / 32);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  /** Sends the phone one item of the earbuds' configuration (75/0x30), e.g. 0x25 = 0 0 (LE2): no A2DP. */
  public void configure(int type, int... value) {
    byte[] item = new byte[4 + value.length];
    item[0] = 0x30;
    item[1] = 1;
    item[2] = (byte) type;
    item[3] = (byte) value.length;
    for (int i = 0; i < value.length; i++) item[4 + i] = (byte) value[i];
    send(next(), 75, item);
  }

  /** Sends the phone a frame as it is, well formed or not. */
  public void raw(byte[] frame) {
    toPhone.accept(frame);
  }

  /** The dialog the earbuds number their voice chat with. */
  public int dialogId = 7;

  /** What the earbuds' microphone hears when recording starts: 16 kHz 16-bit mono PCM. */
  public byte[] sound = new byte[0];
  /** Texts the phone showed on the earbuds (cmd 75), as "kind:text" (0 recognised, 1 translated). */
  public final java.util.List<String> shown = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Recordings kept on the earbuds: name and content (Opus frames of 40 bytes). */
  public final java.util.Map<String, byte[]> recordings = new java.util.LinkedHashMap<>();

  /** 72/31: result 0, channels, start time (s) LE4, file type 0 (named), count LE2, then name length, name, size LE4 a file. */
  private byte[] fileList() {
    ByteArrayOutputStream list = new ByteArrayOutputStream();
    int start = (int) (System.currentTimeMillis() / 1000);
    list.write(31);
    list.write(0);
    list.write(1);
    for (int i = 0; i < 4; i++) list.write(start >> (8 * i));
    list.write(0);
    list.write(recordings.size());
    list.write(recordings.size() >> 8);
    recordings.forEach((name, content) -> {
      byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
      list.write(bytes.length);
      list.write(bytes, 0, bytes.length);
      for (int i = 0; i < 4; i++) list.write(content.length >> (8 * i));
    });
    return list.toByteArray();
  }

  /**
   * Download of a recording (72/20: [20, 0, channel, file type, name length, name]): 72/21 [21,
   * result], the content as 72/32 [32, index LE2, length LE2, 200 bytes], then 72/22 [22, result];
   * an unknown name gets result 1.
   */
  private void download(int id, String name) {
    byte[] content = recordings.get(name);
    send(id, 72, new byte[] {21, (byte) (content == null ? 1 : 0)});
    if (content == null) {
      send(next(), 72, new byte[] {22, 1});
      return;
    }
    for (int at = 0, index = 0; at < content.length; at += 200, index++) {
      int length = Math.min(200, content.length - at);
      byte[] part = new byte[5 + length];
      part[0] = 32;
      part[1] = (byte) index;
      part[2] = (byte) (index >> 8);
      part[3] = (byte) length;
      part[4] = (byte) (length >> 8);
      System.arraycopy(content, at, part, 5, length);
      send(next(), 72, part);
    }
    send(next(), 72, new byte[] {22, 0});
  }

  /** 79/00: dataType, VID/subtype, status (bit 2 OTA, bit 4 has secret, bit 5 connected), PK(11), DN(6), MTU, interval, firmware. */
  private byte[] deviceInfo() {
    ByteArrayOutputStream info = new ByteArrayOutputStream();
    info.write(0x00);
    info.write(0x11);
    info.write(0x04 | (deviceSecret != null ? 0x10 : 0) | 0x20);
    byte[] pk = java.util.Arrays.copyOf(productKey.getBytes(StandardCharsets.UTF_8), 11);
    info.write(pk, 0, 11);
    info.write(name, 0, 6);
    info.write(MTU & 0xFF);
    info.write(MTU >> 8);
    info.write(30);
    info.write(0);
    info.write(1);
    info.write(2);
    info.write(0);
    return info.toByteArray();
  }

  private JsonObject answer(JsonObject request) {
    String sid = request.get("sid").getAsString();
    JsonObject answer = new JsonObject();
    answer.addProperty("sid", sid);
    answer.addProperty("code", 0);
    String dn = deviceName();
    String timestamp = String.valueOf(System.currentTimeMillis());
    switch (sid) {
      case "GTD":
        answer.addProperty("productKey", productKey);
        answer.addProperty("deviceName", dn);
        answer.addProperty("registered", deviceSecret != null);
        if (deviceSecret == null) {
          answer.addProperty("timestamp", timestamp);
          answer.addProperty("sonce", timestamp);
          answer.addProperty("sign", CloudStandIn.hmac("HmacSHA1", productSecret,
              "deviceName" + dn + "productKey" + productKey + "random" + timestamp));
        }
        return answer;
      case "FGS":
        deviceSecret = request.get("deviceSecret").getAsString();
        return answer;
      case "FND":
        answer.addProperty("productKey", productKey);
        answer.addProperty("deviceName", dn);
        answer.addProperty("timestamp", timestamp);
        answer.addProperty("sign", CloudStandIn.hmac("HmacSHA1", deviceSecret,
            "clientId" + productKey + "." + dn + "deviceName" + dn + "productKey" + productKey + "timestamp" + timestamp));
        return answer;
      case "TKN":
        answer.addProperty("sign", CloudStandIn.hmac("HmacSHA256", deviceSecret, "appId=" + request.get("appId").getAsString()
            + "&token=" + request.get("token").getAsString() + "&productKey=" + productKey + "&deviceName=" + dn
            + "&timestamp=" + request.get("timestamp").getAsString()));
        return answer;
      default:
        return null;
    }
  }

  /**
   * Asks the phone to make an HTTP request (cmd 67): method type (0 = GET), then URL, headers and
   * body, each as a LE 2-byte length and UTF-8. The answer comes back under the returned msgId.
   */
  public int http(int method, String url, String head, String body) {
    ByteArrayOutputStream request = new ByteArrayOutputStream();
    request.write(method);
    for (String field : new String[] {url, head, body}) {
      byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
      request.write(bytes.length & 0xFF);
      request.write(bytes.length >> 8);
      request.write(bytes, 0, bytes.length);
    }
    int id = next();
    send(id, 67, request.toByteArray());
    return id;
  }

  private synchronized int next() {
    msgId = (msgId + 1) & 0xFFFF;
    return msgId;
  }

  /** Parts of the phone's split messages, by msgId. */
  private final java.util.Map<Integer, byte[][]> parts = new java.util.HashMap<>();

  /**
   * A part of a split message: header (split bit set), last index, index, the command (index 0
   * only), data. Once all have come the earbuds ack (cmd 255: the command, sequence 0 in group 00,
   * a flag bit a frame) and take the whole message.
   */
  private void joinPart(int id, byte[] frame) {
    int last = frame[3] & 0xFF;
    byte[][] message = parts.computeIfAbsent(id, k -> new byte[last + 1][]);
    message[frame[4] & 0xFF] = java.util.Arrays.copyOfRange(frame, 5, frame.length);
    for (byte[] part : message) if (part == null) return;
    parts.remove(id);
    ByteArrayOutputStream whole = new ByteArrayOutputStream();
    whole.write(0x20);
    whole.write(id);
    whole.write(id >> 8);
    for (byte[] part : message) whole.write(part, 0, part.length);
    byte[] ack = new byte[3 + (last + 8) / 8];
    ack[0] = message[0][0];
    java.util.Arrays.fill(ack, 3, ack.length, (byte) 0xFF);
    send(id, 255, ack);
    fromPhone(whole.toByteArray());
  }

  /** Sends a message, split as the phone splits when it does not fit in MTU - 6 bytes. */
  private void send(int id, int cmd, byte[] data) {
    if (data.length >= MTU - 6) {
      int frames = 1 + (data.length - (MTU - 9) + MTU - 9) / (MTU - 8);
      for (int i = 0, at = 0; i < frames; i++) {
        int length = Math.min(data.length - at, i == 0 ? MTU - 9 : MTU - 8);
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        part.write(0x21);
        part.write(id);
        part.write(id >> 8);
        part.write(frames - 1);
        part.write(i);
        if (i == 0) part.write(cmd);
        part.write(data, at, length);
        at += length;
        toPhone.accept(part.toByteArray());
      }
      return;
    }
    byte[] frame = new byte[4 + data.length];
    frame[0] = 0x20;
    frame[1] = (byte) id;
    frame[2] = (byte) (id >> 8);
    frame[3] = (byte) cmd;
    System.arraycopy(data, 0, frame, 4, data.length);
    toPhone.accept(frame);
  }
}
