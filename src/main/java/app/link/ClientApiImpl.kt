/*
 * Signs the phone into the cloud without earbuds and hands out the speech, chat and media
 * managers, most of them tied to the app context. connect stores the phone's product id, key and
 * device name and starts refreshAuthInfoByPhone, which registers the phone with an HMAC-signed
 * request unless a matching device secret is stored, then requestPhoneToken reuses a valid token
 * or asks for a new one. Failed sign-ins can be retried on the main looper with growing delays;
 * release clears the phone settings and pending retries and bumps releaseGeneration, so retries
 * posted earlier do nothing.
 */
package app.link

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.bridge.CallbackAdapter
import app.bridge.CallbackRouter
import com.pellanex.sdk.api.IAuthInfoCallback
import com.pellanex.sdk.api.IConnectionCallback
import com.pellanex.sdk.api.IDeviceManagerApi
import com.pellanex.sdk.api.IFileProcessingManager
import com.pellanex.sdk.api.IGuiControlManager
import com.pellanex.sdk.api.IPodcastManager
import com.pellanex.sdk.api.IQuestionSolveManager
import com.pellanex.sdk.api.IRealtimeVideoCallManager
import com.pellanex.sdk.api.ISpeakerListCallback
import com.pellanex.sdk.api.IStarBurstClientApi
import com.pellanex.sdk.api.ITextToImageCallback
import com.pellanex.sdk.api.ITextToImageManager
import com.pellanex.sdk.api.IVadProcessor
import com.pellanex.sdk.api.IVoiceChatManager
import com.pellanex.sdk.api.IVoiceCloneManager
import com.pellanex.sdk.api.VadConfig
import com.pellanex.sdk.business.DeviceManager
import com.pellanex.sdk.business.FileProcessingManager
import com.pellanex.sdk.business.GuiControlManager
import com.pellanex.sdk.business.PodcastManager
import com.pellanex.sdk.business.QuestionSolveManager
import com.pellanex.sdk.business.RealtimeVideoCallManager
import com.pellanex.sdk.business.SpeechProcessingManager
import com.pellanex.sdk.business.VoiceChatManager
import com.pellanex.sdk.business.VoiceCloneManager
import com.pellanex.sdk.common.utils.SignUtils
import com.pellanex.sdk.core.AiAgentSdk
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.StarBurstAuthImpl
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.auth.api.IAuthInfoUpdateCallback
import com.pellanex.sdk.core.auth.api.IConnectCallback
import com.pellanex.sdk.core.device.bt.BluetoothDeviceBean
import com.pellanex.sdk.core.feed.aigc.TextToImageManager
import com.pellanex.sdk.core.ntp.NtpTimeSync
import com.pellanex.sdk.req.VcData
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.LogUtils
import java.util.concurrent.atomic.AtomicInteger

/**
 * The SDK's entry point. Besides handing out the managers, it signs the phone in without earbuds:
 * connect(appId, appKey, userId, deviceType) registers the phone as a device of product appId
 * (device name userId, or deviceType_userId), signing the registration with appKey, and then gets
 * a token with the device secret that the registration returned, through the SDK's own sign-in
 * calls (/tis/device/register and /tis/device/token/get).
 */
object ClientApiImpl : IStarBurstClientApi {
    const val TAG = "StarBurstClient"
    /**
     * With PHONE_RETRY_DELAY_MS, up to three retries wait 5, 10 and 15 seconds, since the delay is
     * multiplied by the retry count.
     */
    private const val PHONE_RETRY_LIMIT = 3
    private const val PHONE_RETRY_DELAY_MS = 5_000L
    /** CallbackRouter's kind for the phone's registration (its IDeviceRegisterCallback role). */
    private const val PHONE_REGISTER = 2
    /** CallbackAdapter's kind for the background refresh after connect (its IAuthInfoCallback role). */
    private const val BACKGROUND_REFRESH = 1

    /**
     * Set by the app; when null, appContext() falls back to the SdkManager's context.
     */
    @JvmField
    var context: Context? = null

    /** Bumped by each SDK init and release, so work started before can tell it is stale. */
    @JvmField
    val releaseGeneration = AtomicInteger(0)

    /** Told of the phone's registration with the cloud. */
    interface UpgradeListener {
        fun onFail(msg: String?)
        fun onRegisterSuccess(deviceSecret: String?)
    }

    /**
     * Bound to the main looper, so retries run on the main thread, and release() drops all pending
     * ones at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The phone's sign-in settings from connect(); all three must be non-empty for
     * isPhoneAuthReady(), and release() clears them.
     */
    private var phoneAppId: String? = null
    private var phoneAppKey: String? = null
    private var phoneDeviceName: String? = null
    private var phoneRetries = 0
    private var connectionCallback: IConnectionCallback? = null
    /**
     * Keeps the forwarder from being registered with the auth layer more than once.
     */
    private var connectionForwarderAdded = false

    /**
     * Registered once, it passes every connection event to whichever callback is current, so
     * setConnectionCallback can swap targets without registering again.
     */
    private val connectionForwarder = object : IConnectCallback {
        override fun onIotConnected(deviceBean: BluetoothDeviceBean?) {
            connectionCallback?.onIotConnected(deviceBean)
        }

        override fun onAuthentication(deviceBean: BluetoothDeviceBean?) {
            connectionCallback?.onAuthentication(deviceBean)
        }

        override fun onIotDisconnected(deviceBean: BluetoothDeviceBean?) {
            connectionCallback?.onIotDisconnected(deviceBean)
        }

        override fun onIotConnectFailure(deviceBean: BluetoothDeviceBean?, message: String?, code: Int) {
            connectionCallback?.onIotConnectFailure(deviceBean, message, code)
        }
    }

    private fun appContext(): Context? = context ?: SdkManager.getInstance().context

    override fun getDeviceName(): String = AuthApiImpl.deviceName ?: ""

    override fun connect(appId: String?, appKey: String?, userId: String?, deviceType: String?) {
        phoneAppId = appId
        phoneAppKey = appKey
        // For example userId "42" with deviceType "phone" gives "phone_42"; a null or empty
        // deviceType gives "42".
        phoneDeviceName = if (deviceType.isNullOrEmpty()) userId else "${deviceType}_$userId"
        phoneRetries = 0
        // An empty appId leaves the AuthApiImpl.appId set before in place.
        if (!appId.isNullOrEmpty()) AuthApiImpl.appId = appId
        // Starts the sign-in at once; its result goes to a CallbackAdapter of kind
        // BACKGROUND_REFRESH.
        refreshAuthInfoByPhone(CallbackAdapter(BACKGROUND_REFRESH, this))
    }

    fun isPhoneAuthReady(): Boolean =
        !phoneAppId.isNullOrEmpty() && !phoneAppKey.isNullOrEmpty() && !phoneDeviceName.isNullOrEmpty()

    /** Signs the phone in (registering it first when its device secret is unknown) and answers with the sign-in. */
    fun refreshAuthInfoByPhone(callback: IAuthInfoCallback) {
        // Answers -1 without any network call when connect() has not supplied all three settings,
        // or release() has cleared them.
        if (!isPhoneAuthReady()) {
            callback.onFailure(-1, "phone auth not configured")
            return
        }
        val productKey = phoneAppId!!
        val deviceName = phoneDeviceName!!
        // Registration is skipped when a device secret is already stored for the same product and
        // device name; a change of either registers again.
        if (!TextUtils.isEmpty(AuthApiImpl.deviceSecret) && productKey == AuthApiImpl.productKey
            && deviceName == AuthApiImpl.deviceName
        ) {
            requestPhoneToken(callback)
            return
        }
        // The registration's random field is the NTP-adjusted time as decimal text, signed
        // together with the names.
        val random = NtpTimeSync.getAdjustedTime().toString()
        // The signed text joins field names and values without separators: device name "phone_42",
        // product "p1" and random "123" give "deviceNamephone_42productKeyp1random123", keyed with
        // the app key.
        val sign = SignUtils.hmacSHA1(phoneAppKey, "deviceName${deviceName}productKey${productKey}random$random")
        val listener = object : UpgradeListener {
            override fun onFail(msg: String?) {
                // A registration failure reaches both the connection callback and the caller, with
                // code -2 and a default message when none is given.
                connectionCallback?.onIotConnectFailure(null, msg ?: "register failed", -2)
                callback.onFailure(-2, msg ?: "register failed")
            }

            override fun onRegisterSuccess(deviceSecret: String?) {
                // A registration that succeeds but returns no secret is treated as a failure, so
                // no token is requested.
                if (TextUtils.isEmpty(deviceSecret)) {
                    onFail("register returned no device secret")
                    return
                }
                // Product key and device name are recorded only after a good registration, so the
                // skip check above matches only a registered device.
                AuthApiImpl.productKey = productKey
                AuthApiImpl.deviceName = deviceName
                requestPhoneToken(callback)
            }
        }
        // CallbackRouter of kind PHONE_REGISTER routes the registration's answer into the listener
        // above.
        StarBurstAuthImpl.getInstance().registerDevice(productKey, deviceName, random, sign, "hmacsha1",
            CallbackRouter(PHONE_REGISTER, listener))
    }

    private fun requestPhoneToken(callback: IAuthInfoCallback) {
        // A token counts as valid while expireTime is not before the adjusted clock; then the
        // stored sign-in is loaded instead of asking for a new token.
        if (AuthApiImpl.expireTime >= NtpTimeSync.getAdjustedTime() && !TextUtils.isEmpty(AuthApiImpl.token)) {
            AuthInfoManager.getAuthInfo(appContext(), object : IAuthInfoGetCallback {
                override fun onAuthInfoLoad(authInfoRes: AuthInfoRes?) = callback.onSuccess(authInfoRes)
                // Failures on this path use code -3, like a failed token request.
                override fun onLoadFailed() = callback.onFailure(-3, "auth info unavailable")
            })
            return
        }
        AuthApiImpl.getInstance(appContext()).updateToken(object : IAuthInfoUpdateCallback {
            override fun onRequestSuccess() {}

            override fun onUpdateFailed() {
                callback.onFailure(-3, "token request failed")
            }

            override fun onUpdateSuccess(authInfoRes: AuthInfoRes?) {
                // A new token ends the retry series, so a later failure starts again at the
                // 5-second delay.
                phoneRetries = 0
                // The connection callback hears onAuthentication with a null device, since no
                // earbuds take part here.
                connectionCallback?.onAuthentication(null)
                callback.onSuccess(authInfoRes)
            }
        })
    }

    /** Tries the phone sign-in again a few times after a failure. */
    @JvmStatic
    fun schedulePhoneAuthRefreshRetry(client: ClientApiImpl) {
        // No retry when the phone settings are gone or three retries have already been scheduled
        // since the last reset.
        if (!client.isPhoneAuthReady() || client.phoneRetries >= PHONE_RETRY_LIMIT) return
        client.phoneRetries++
        val generation = releaseGeneration.get()
        // The generation is captured when scheduling; if an init or release bumps it before the
        // delay ends, the retry does nothing. The first retry waits 5 s, the third 15 s.
        client.handler.postDelayed({
            if (generation == releaseGeneration.get()) client.refreshAuthInfoByPhone(AuthCallbackAdapter(0, client))
        }, PHONE_RETRY_DELAY_MS * client.phoneRetries)
    }

    @JvmStatic
    fun handleRefreshFailure(client: ClientApiImpl) {
        schedulePhoneAuthRefreshRetry(client)
    }

    override fun disconnect(deviceBean: BluetoothDeviceBean?) {
        AiAgentSdk.getInstance().closeBtMsg(deviceBean)
    }

    /**
     * Leaves the connection callback and AuthApiImpl's stored token, secret and names untouched;
     * only the phone settings and pending retries go.
     */
    override fun release() {
        // Bumping first makes already posted retries stale even if one runs before the handler is
        // cleared.
        releaseGeneration.incrementAndGet()
        phoneAppId = null
        phoneAppKey = null
        phoneDeviceName = null
        handler.removeCallbacksAndMessages(null)
    }

    override fun release(deviceBean: BluetoothDeviceBean?) {
        disconnect(deviceBean)
        release()
    }

    override fun getAuthInfo(authInfoCallback: IAuthInfoCallback) {
        AuthInfoManager.getAuthInfo(appContext(), object : IAuthInfoGetCallback {
            override fun onAuthInfoLoad(authInfoRes: AuthInfoRes?) = authInfoCallback.onSuccess(authInfoRes)
            // Code -1 when no stored sign-in can be loaded.
            override fun onLoadFailed() = authInfoCallback.onFailure(-1, "auth info unavailable")
        })
    }

    override fun refreshAuthInfo(authInfoCallback: IAuthInfoCallback) {
        // With phone settings present this signs in again, perhaps registering first; otherwise it
        // only loads what is stored.
        if (isPhoneAuthReady()) refreshAuthInfoByPhone(authInfoCallback) else getAuthInfo(authInfoCallback)
    }

    /**
     * True when the auth layer reports success, when phone settings are present even before any
     * token exists, or when an unexpired token is stored.
     */
    override fun hasAuthentication(): Boolean =
        AuthApiImpl.isAuthSuccess() || isPhoneAuthReady()
            || (!TextUtils.isEmpty(AuthApiImpl.token) && AuthApiImpl.expireTime >= NtpTimeSync.getAdjustedTime())

    override fun setConnectionCallback(connectionCallback: IConnectionCallback?) {
        this.connectionCallback = connectionCallback
        if (!connectionForwarderAdded) {
            connectionForwarderAdded = true
            AuthApiImpl.getInstance(appContext()).addLpConnectStateCallback(connectionForwarder)
        }
    }

    /**
     * appContext() must be non-null here or this throws; the question, GUI and video managers
     * below take a null context instead.
     */
    override fun getSpeechProcessingManager(): SpeechProcessingManager = SpeechProcessingManager.getInstance(appContext()!!)

    /**
     * The given config wins, then the one stored by setVadConfig, then a default VadConfig.
     */
    override fun createVadProcessor(vadConfig: VadConfig?): IVadProcessor =
        VadProcessor(vadConfig ?: SdkManager.getInstance().vadConfig ?: VadConfig())

    override fun setVadConfig(config: VadConfig?) {
        SdkManager.getInstance().vadConfig = config
        SdkManager.getInstance().applyVadConfig()
    }

    override fun isVadInitialized(): Boolean = SdkManager.getInstance().initialized

    override fun getVoiceCloneManager(): IVoiceCloneManager = VoiceCloneManager.getInstance(appContext()!!)

    override fun getVoiceChatManager(): IVoiceChatManager = VoiceChatManager.getInstance(appContext()!!)

    override fun getPodcastManager(): IPodcastManager = PodcastManager.getInstance(appContext()!!)

    override fun getFileProcessingManager(): IFileProcessingManager = FileProcessingManager

    override fun getQuestionSolveManager(): IQuestionSolveManager = QuestionSolveManager.getInstance(appContext())

    override fun getGuiControlManager(): IGuiControlManager = GuiControlManager.getInstance(appContext())

    override fun getRealtimeVideoCallManager(): IRealtimeVideoCallManager = RealtimeVideoCallManager.getInstance(appContext())

    override fun getDeviceManager(): IDeviceManagerApi = DeviceManager.getInstance()

    override fun getTextToImageManager(): ITextToImageManager = TextToImageManager.getInstance()

    override fun startTextToImage(description: String?, count: Int, width: Int, height: Int, callback: ITextToImageCallback?) {
        TextToImageManager.getInstance().startTextToImage(description, count, width, height, callback)
    }

    override fun queryByTaskId(taskId: String?, callback: ITextToImageCallback?) {
        TextToImageManager.getInstance().queryByTaskId(taskId, callback)
    }

    override fun cancelTextToImage(taskId: String?) {
        TextToImageManager.getInstance().cancelTextToImage(taskId)
    }

    /** The SDK keeps no chat history of its own. */
    override fun getChatCache(): List<VcData> = emptyList()

    override fun getVcSpeakerList(callback: ISpeakerListCallback?) {
        VoiceChatManager.getInstance(appContext()!!).getVcSpeakerList(callback)
    }
}
