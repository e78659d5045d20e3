/*
 * Calls SDK managers directly through ClientApiImpl.INSTANCE, with DartSide giving the signed-in
 * session and dart.cloud. It covers GUI control steps, the keep-alive foreground service, the VAD
 * processor and the realtime video call. Callbacks record into synchronized lists, because
 * DartSide.pump reads those lists in its wait conditions. The asserts then check what was recorded
 * and in what order.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.link.ClientApiImpl;
import cloud.RealtimeCall;
import com.pellanex.sdk.api.IGuiControlCallback;
import com.pellanex.sdk.api.IVadProcessor;
import com.pellanex.sdk.api.VadState;
import com.pellanex.sdk.api.IRealtimeVideoCallCallback;
import com.pellanex.sdk.api.RealtimeVideoCallState;
import com.pellanex.sdk.core.keepalive.KeepAliveManager;
import com.pellanex.sdk.req.GuiControlRequest;
import com.pellanex.sdk.req.RealtimeVideoCallConfig;
import com.pellanex.sdk.resp.GuiControlResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.DartSide;

/** The SDK calls no plugin method reaches, run as the SDK's caller would through ClientApiImpl. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
  @Test
  public void guiControlAnswersEachStepOfTheInstruction() throws Exception {
    try (DartSide dart = new DartSide()) {
      dart.signIn();
      // Holds responses and "code message" error strings in arrival order, so the indexes checked
      // below depend on that order.
      List<Object> got = Collections.synchronizedList(new ArrayList<>());
      IGuiControlCallback callback = new IGuiControlCallback() {
        @Override public void onOpen() {}
        @Override public void onResponse(GuiControlResponse response) { got.add(response); }
        @Override public void onError(int code, String message) { got.add(code + " " + message); }
        @Override public void onClosed(int code, String reason) {}
      };
      String screenshot = "data:image/png;base64,iVBORw0KGgo=";
      // A start with an empty instruction is refused with -1004, which is expected as the first
      // entry.
      ClientApiImpl.INSTANCE.getGuiControlManager().send(GuiControlRequest.start("", screenshot, null), callback);
      ClientApiImpl.INSTANCE.getGuiControlManager().send(GuiControlRequest.start("open the clock", screenshot, null), callback);
      // Both start answers must arrive before next is sent, so the next step follows the accepted
      // start.
      DartSide.pump(10000, () -> got.size() >= 2);
      // The next step is answered as step 2, and this step asks for user confirmation.
      ClientApiImpl.INSTANCE.getGuiControlManager().send(GuiControlRequest.next(screenshot, "buy the alarm app"), callback);
      DartSide.pump(10000, () -> got.size() >= 3);
      // close ends the session before the results are checked.
      ClientApiImpl.INSTANCE.getGuiControlManager().close();
      assertEquals("-1004 instruction is required when type=start", got.get(0));
      GuiControlResponse first = (GuiControlResponse) got.get(1);
      GuiControlResponse second = (GuiControlResponse) got.get(2);
      assertEquals("step 1: open the clock", first.getAction());
      assertEquals("step 2: buy the alarm app", second.getAction());
      assertEquals(false, first.isNeedUserConfirm());
      assertEquals(true, second.isNeedUserConfirm());
      // With the network down each request fails on its own; none is refused as busy.
      got.clear();
      // Closing dart.cloud takes the network down for the two starts below.
      dart.cloud.close();
      ClientApiImpl.INSTANCE.getGuiControlManager().send(GuiControlRequest.start("open the clock", screenshot, null), callback);
      DartSide.pump(10000, () -> got.size() >= 1);
      // The second start is sent only after the first has failed. Each ends with -1001 and not
      // with a busy refusal.
      ClientApiImpl.INSTANCE.getGuiControlManager().send(GuiControlRequest.start("open the clock", screenshot, null), callback);
      DartSide.pump(10000, () -> got.size() >= 2);
      assertTrue(got.toString(), got.get(0).toString().startsWith("-1001") && got.get(1).toString().startsWith("-1001"));
    }
  }

  @Test
  public void keepAliveStartsAndStopsItsForegroundService() throws Exception {
    try (DartSide dart = new DartSide()) {
      android.app.Application app = dart.activity.get().getApplication();
      // startKeepAlive starts the service. Robolectric records its intent, which is read back with
      // getNextStartedService.
      KeepAliveManager.getInstance().startKeepAlive(app);
      android.content.Intent started = shadowOf(app).getNextStartedService();
      assertEquals(KeepAliveManager.KeepAliveService.class.getName(), started.getComponent().getClassName());
      // As the system would: the service is created and started, and shows its notification.
      KeepAliveManager.KeepAliveService service = org.robolectric.Robolectric.buildService(KeepAliveManager.KeepAliveService.class, started)
          .create().startCommand(0, 1).get();
      // The service is in the foreground with a notification shown.
      assertTrue(shadowOf(service).isForegroundStopped() == false && shadowOf(service).getLastForegroundNotification() != null);
      KeepAliveManager.getInstance().stopKeepAlive(app);
      // An always-false condition makes pump run the full 200 ms so the stop can be processed.
      DartSide.pump(200, () -> false);
      assertEquals(KeepAliveManager.KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
      // Turned on again before the stopped service is gone, keep-alive starts a new one.
      KeepAliveManager.getInstance().startKeepAlive(app);
      // A second start after the stop starts a new service intent.
      assertEquals(KeepAliveManager.KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
  }

  @Test
  public void vadProcessorWorksOnlyOnceTheEarbudsSignedIn() throws Exception {
    try (DartSide dart = new DartSide()) {
      // Before signInWithEarbuds, createVadProcessor throws IllegalStateException.
      IllegalStateException refused = assertThrows(IllegalStateException.class, () -> ClientApiImpl.INSTANCE.createVadProcessor(null));
      assertEquals("SDK authentication is required before using VAD", refused.getMessage());
      dart.signInWithEarbuds();
      java.util.Map<VadState, Integer> states = new java.util.EnumMap<>(VadState.class);
      byte[] pcm = DartSide.speech(2);
      try (IVadProcessor vad = ClientApiImpl.INSTANCE.createVadProcessor(null)) {
        // The speech is fed in 960-byte frames. A tail shorter than 960 bytes is skipped: from
        // 2000 bytes, frames start at 0 and 960, and the last 80 bytes are left over.
        for (int at = 0; at + 960 <= pcm.length; at += 960) {
          // Counts how many frames returned each VadState.
          states.merge(vad.process(java.util.Arrays.copyOfRange(pcm, at, at + 960)), 1, Integer::sum);
        }
        // A frame that is not 960 bytes, here 100, is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> vad.process(new byte[100]));
      }
      // At least 30 frames must be speech and at least one silence.
      assertTrue(states.toString(), states.get(VadState.SPEECH) >= 30 && states.get(VadState.SILENCE) > 0);
    }
  }

  @Test
  public void realtimeCallGreetsThenAnswersWhatItHeard() throws Exception {
    // Try-with-resources closes RealtimeCall first and DartSide second, the reverse of the order
    // they are declared.
    try (DartSide dart = new DartSide(); RealtimeCall call = new RealtimeCall().start()) {
      dart.signIn();
      List<String> got = Collections.synchronizedList(new ArrayList<>());
      // The microphone is fed one part of speech, which the call should hear and answer.
      DartSide.microphone(DartSide.speech(1));
      ClientApiImpl.INSTANCE.getRealtimeVideoCallManager().start(new RealtimeVideoCallConfig().setAppKey("k").setAccessKey("a"),
          new IRealtimeVideoCallCallback() {
            @Override public void onStateChanged(RealtimeVideoCallState state) { got.add("state " + state); }
            @Override public void onUserText(String text, boolean isFinal) { got.add("user " + text + " " + isFinal); }
            @Override public void onAssistantText(String text, boolean isFinal) { got.add("assistant " + text + " " + isFinal); }
            @Override public void onError(String message) { got.add("error " + message); }
          });
      // Waits until the assistant's final reply to the heard speech is recorded.
      DartSide.pump(10000, () -> got.contains("assistant You said: heard 1 part: 0.60 s; 0 video frames seen. true"));
      ClientApiImpl.INSTANCE.getRealtimeVideoCallManager().stop();
      // An always-false condition makes pump run the full 500 ms after stop.
      DartSide.pump(500, () -> false);
      // The greeting is expected as the fourth entry recorded.
      assertEquals("assistant 你好，我是星芒AI，很高兴为你服务。 true", got.get(3));
      assertTrue(got.toString(), got.contains("user heard 1 part: 0.60 s true"));
      assertTrue(got.toString(), got.contains("assistant You said: heard 1 part: 0.60 s; 0 video frames seen. true"));
      got.clear();
      // A config without an access key, given a null callback, leaves the manager not running.
      ClientApiImpl.INSTANCE.getRealtimeVideoCallManager().start(new RealtimeVideoCallConfig().setAppKey("k"), null);
      assertEquals(false, ClientApiImpl.INSTANCE.getRealtimeVideoCallManager().isRunning());
    }
  }
}
