package cn.fentelix.ruoshui.client

import app.device.UsbHidPlugin
import app.floatwindow.AdaptFloatWindowPlugin
import app.speech.StarburstBleAuthPlugin
import app.trace.VolceTracePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import ota.flutter.OtaPlugin

/** The program's start: the Flutter activity whose engine carries the app's plugins and channels. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(StarburstBleAuthPlugin())
        flutterEngine.plugins.add(OtaPlugin())
        flutterEngine.plugins.add(UsbHidPlugin())
        flutterEngine.plugins.add(VolceTracePlugin())
        flutterEngine.plugins.add(AdaptFloatWindowPlugin())
    }
}
