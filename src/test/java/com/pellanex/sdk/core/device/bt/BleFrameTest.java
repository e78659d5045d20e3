package com.pellanex.sdk.core.device.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleFrameTest {
  @Test
  public void headerRoundTripsAndCrcIsCcittFalse() {
    // Single frame: after the head, byte 0 is the command type and the rest, data type included,
    // is the data.
    byte[] single = ByteTools.concatAll(ByteTools.hexToByteArr(BleDataTool.buildHead(0xABCD, false).toString()),
        new byte[] {72, 0x03, 9});
    BleData parsed = BleDataTool.byte2BleData(single);
    assertEquals(0xABCD, parsed.getHeader().getMsgId());
    assertEquals(0, parsed.getHeader().getMsgSplit());
    assertEquals(72, parsed.getBlePayload().getCmdType());
    assertEquals(0x03, parsed.getBlePayload().getDataType());
    assertArrayEquals(new byte[] {0x03, 9}, parsed.getBlePayload().getDatas());

    // Split frame: after the head come frame total and sequence, then the data; here frame 1 of 2
    // carrying 5, 6.
    byte[] split = ByteTools.concatAll(ByteTools.hexToByteArr(BleDataTool.buildHead(7, true).toString()),
        new byte[] {2, 1, 5, 6});
    BleData part = BleDataTool.byte2BleData(split);
    assertEquals(1, part.getHeader().getMsgSplit());
    assertEquals(2, part.getHeader().getFrameTotal());
    assertEquals(1, part.getHeader().getFrameSeq());
    assertArrayEquals(new byte[] {5, 6}, part.getBlePayload().getDatas());

    // The standard check string for CCITT-FALSE; 0x29B1 comes out low byte first.
    assertArrayEquals(new byte[] {(byte) 0xB1, 0x29},
        BleDataTool.computeCrc("123456789".getBytes(StandardCharsets.US_ASCII)));
  }

  @Test
  public void splitSendIsReassembledByTheReceiver() throws Exception {
    BluetoothDeviceBean device = new BluetoothDeviceBean("AA:BB:CC:DD:EE:FF", BluetoothDeviceType.MASTER);
    // Frames are added from the sender's thread, so the list is synchronized.
    List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    BleMsgManager sender = BleMsgManager.getInstance();
    sender.init(new IBtMsgCallback() {
      @Override
      public void setReceivedCallBack(IBtReceiverCallback receiver) {}

      @Override
      public void toSend(BluetoothDeviceBean deviceBean, byte[] data) {
        frames.add(data);
      }
    });
    sender.btInitSuccess = true;
    // With a 498-byte MTU, the 1,522-byte payload built below (20 + 1,500 + 2) goes out as four
    // frames.
    sender.setMsgMtu(498);
    CompletableFuture<byte[]> received = new CompletableFuture<>();
    BtMsgReceiverHandler.getInstance().init((deviceBean, data) -> received.complete(data));
    StringBuilder json = new StringBuilder("{\"sid\":\"FND\",\"pad\":\"");
    for (int i = 0; i < 1500; i++) json.append((char) ('a' + i % 26));
    byte[] payload = json.append("\"}").toString().getBytes(StandardCharsets.UTF_8);

    sender.sendRequestMsgNoEncryption(device, 65, payload);
    long end = System.currentTimeMillis() + 5000;
    while (frames.size() < 4 && System.currentTimeMillis() < end) Thread.sleep(20);
    assertEquals(4, frames.size());
    Thread.sleep(200);
    List<byte[]> sent = new ArrayList<>(frames);
    // Frames are fed back in reverse, so the receiver must reassemble them regardless of arrival
    // order.
    Collections.reverse(sent);
    for (byte[] frame : sent) {
      assertTrue(frame.length <= sender.getMsgMtu());
      BtMsgReceiverHandler.getInstance().onReceiverData(device, frame);
    }
    byte[] data = received.get(5, TimeUnit.SECONDS);
    assertNotNull(data);
    assertArrayEquals(payload, data);
  }
}
