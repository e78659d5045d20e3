package overlay

import android.app.Activity
import android.content.Context
import android.text.method.KeyListener
import android.text.method.NumberKeyListener
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import androidx.emoji2.text.EmojiCompat
import app.api.ConfigListener
import app.crash.util.CrashUtils
import app.data.SharedData
import app.flow.scope.ShareScope
import app.flow.share.ShareCollector
import app.flow.share.ShareEvent
import app.floatwindow.FloatShowPattern
import app.floatwindow.callback.StatusListener
import app.location.ListenerTransport
import app.location.LocationClient
import app.location.LocationConstants
import app.location.LocationListenerHolder
import app.location.LocationService
import app.location.RegistrationCallback
import app.location.ResultCallback
import app.location.feature.LocationPriority
import app.plugin.AsrCallback
import app.plugin.FloatManager
import app.plugin.FloatView
import app.plugin.TaskCreatedJob
import app.res.StyleableIds
import app.task.LocationCallback
import app.text.StringUtil
import app.util.Checks
import com.google.android.gms.internal.location.zzee
import com.google.android.gms.internal.location.zzeg
import com.google.android.gms.internal.location.zzei
import com.google.android.gms.location.LocationRequest
import com.lzf.easyfloat.data.FloatConfig
import emoji.EmojiEditTextHelper
import emoji.EmojiInputConnection
import emoji.EmojiKeyListener
import emoji.EmojiTextWatcher
import java.security.GeneralSecurityException
import java.util.ArrayList

/**
 * host and state hold different types depending on the constructor. Each method casts them to the
 * types its matching constructor set, so calling it on another kind of instance throws
 * ClassCastException.
 */
class OverlayHelper : ConfigListener, ShareCollector, StatusListener {

    val host: Any?
    val state: Any?

    constructor(host: Any?, state: Any?) {
        this.host = host
        this.state = state
    }

    constructor(view: EditText) {
        host = view
        state = EmojiEditTextHelper(view)
    }

    constructor(context: Context) {
        host = context
        state = FloatConfig()
    }

    /**
     * offsets needs at least colors.size entries; any extra offsets are ignored.
     */
    constructor(colors: ArrayList<Int>, offsets: ArrayList<Float>) {
        host = IntArray(colors.size) { colors[it] }
        state = FloatArray(colors.size) { offsets[it] }
    }

    constructor(startColor: Int, endColor: Int) {
        host = intArrayOf(startColor, endColor)
        // The two colours are placed at the ends, 0 and 1.
        state = floatArrayOf(0f, 1f)
    }

    constructor(startColor: Int, centerColor: Int, endColor: Int) {
        host = intArrayOf(startColor, centerColor, endColor)
        // The centre colour sits halfway, at 0.5.
        state = floatArrayOf(0f, .5f, 1f)
    }

    fun reportError(error: String) {
        val config = state as FloatConfig
        config.callbacks
        val floatCallbacks = config.floatCallbacks
        if (floatCallbacks != null) {
            floatCallbacks.builder.createdResult?.onCreated(false, error, null)
        }

        // These three messages are rethrown after the created callback gets false. Other errors,
        // such as tag or permission errors, are only reported.
        when (error) {
            "Uninitialized exception. You need to initialize in the application.",
            "No layout exception. You need to set up the layout file.",
            "Context exception. Activity float need to pass in a activity context." -> throw Exception(error)
        }
    }

    override suspend fun collect(collector: ShareEvent) {
        val scope = ShareScope(collector, state as SharedData.Key)
        (host as ShareCollector).collect(scope)
    }

    override fun onResult(granted: Boolean) =
        if (granted) showFloat() else reportError("No permission exception. You need to turn on overlay permissions.")

    override fun accept(client: Any?, completionSource: Any?) {
        val callback = completionSource as LocationCallback
        val locationClient = client as LocationClient
        val api = LocationConstants.API
        val listenerHolder = host as LocationListenerHolder
        val request = state as LocationRequest
        val registration = listenerHolder.currentRegistration()
        val key = registration.key!!
        val hasFeature = locationClient.hasFeature(LocationPriority.updatesFeature)
        // Holding the listeners lock makes the lookup, the map update and the request one step for
        // this client.
        synchronized(locationClient.listeners) {
            val existing = locationClient.listeners[key] as ListenerTransport?
            val previous: ListenerTransport?
            val transport: ListenerTransport
            // Without the feature, an existing transport for the key is reused and previous stays
            // null. Otherwise a new transport replaces the map entry, and the old one is passed as
            // previous.
            if (existing != null && !hasFeature) {
                // Reuse the registered transport and point it at the new registration
                val existingHolder = existing.listenerHolder as LocationListenerHolder
                synchronized(existingHolder) {
                    val current = existingHolder.registration
                    // The superseded registration is stripped of its listener and key before the
                    // holder switches to the new one.
                    if (current !== registration) {
                        current.listener = null
                        current.key = null
                        existingHolder.registration = registration
                    }
                }
                transport = existing
                previous = null
            } else {
                transport = ListenerTransport(listenerHolder)
                locationClient.listeners[key] = transport
                previous = existing
            }
            if (hasFeature) {
                val service = locationClient.service() as LocationService
                // The tag is the key type plus the listener's identity hash. For example, type "T"
                // with hash 12345 gives "T@12345".
                val identityHashCode = System.identityHashCode(key.listener)
                val tag = key.type + "@" + identityHashCode
                service.requestUpdates(
                    zzee(2, previous, transport, null, tag),
                    request,
                    ResultCallback(null, callback)
                )
            } else {
                val service = locationClient.service() as LocationService
                val locationRequest = zzeg(request, null, false, false, false, false, Long.MAX_VALUE)
                val registrationCallback = RegistrationCallback(callback, transport)
                val identityHashCode = System.identityHashCode(key.listener)
                val tag = key.type + "@" + identityHashCode
                service.registerUpdates(zzei(1, locationRequest, null, transport, null, registrationCallback, tag))
            }
        }
    }

    fun showFloat() {
        FloatManager.floatViews.apply {
            val context = host as Context
            val config = state as FloatConfig
            // A missing tag becomes "default", so a second untagged float is rejected as a
            // duplicate.
            config.floatTag = config.floatTag ?: "default"
            // Tags must be unique among floatViews. On a duplicate, nothing is created.
            if (containsKey(config.floatTag!!)) {
                reportError("Tag exception. You need to set different EasyFloat tag.")
                return
            }
            val floatView = FloatView(context, config)
            val scope = AsrCallback(config, floatView)
            // 浮窗是否需要挂载在当前Activity下
            if (config.showPattern == FloatShowPattern.CURRENT_ACTIVITY) {
                // 获取Activity对象
                val activity =
                    if (context is Activity) context else CrashUtils.sContextRef?.get() as Activity?
                // 判断Activity是否存在Window对象
                val windowToken = activity?.window?.decorView?.windowToken
                // The window token is not ready yet. Creation is posted to the content view, and
                // return skips the immediate register; with no activity, an error is reported
                // instead.
                if (windowToken == null) {
                    // 存在获取content布局成功后再创建浮窗
                    (if (context is Activity) context else CrashUtils.sContextRef?.get() as Activity?)?.findViewById<View>(
                        android.R.id.content
                    )?.let {
                        // 挂载的view必须是创建完成的，这里通过view post消息的方式，在view创建完成后处理消息
                        it.post(TaskCreatedJob(0, scope, floatView))
                    } ?: reportError("Activity is null.")
                    return
                }
            }
            scope.register(floatView.create())
        }
    }

    @Throws(GeneralSecurityException::class)
    fun fromProtoEnum(value: Enum<*>?): Any {
        // An absent key or null value throws GeneralSecurityException.
        return (host as Map<*, *>)[value]
            ?: throw GeneralSecurityException("Unable to convert proto enum: $value")
    }

    fun wrapKeyListener(listener: KeyListener?): KeyListener? {
        // Number and emoji listeners are returned unchanged, and null stays null. Any other
        // listener is wrapped.
        if (listener !is NumberKeyListener) {
            if (listener is EmojiKeyListener) {
                return listener
            }
            if (listener == null) {
                return null
            }
            if (listener is NumberKeyListener) {
                return listener
            }
            return EmojiKeyListener(listener)
        }
        return listener
    }

    fun loadFromAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        val array = (host as EditText).context.obtainStyledAttributes(
            attrs, StyleableIds.appCompatTextView, defStyleAttr, 0
        )
        // Enabled unless the attribute at index 14 turns it off
        val enabled = try {
            if (array.hasValue(14)) array.getBoolean(14, true) else true
        } finally {
            // Recycling in finally frees the array even if reading throws.
            array.recycle()
        }
        setEnabled(enabled)
    }

    fun onCreateInputConnection(connection: InputConnection?, info: EditorInfo?): EmojiInputConnection? {
        val emojiHelper = state as EmojiEditTextHelper
        var result = connection
        // A null connection gives null. An existing EmojiInputConnection is returned as is, so it
        // is never wrapped twice.
        if (result != null) {
            val helperInternal = emojiHelper.helper
            if (result !is EmojiInputConnection) {
                result = EmojiInputConnection(helperInternal.editText, result, info)
            }
        }
        return result as EmojiInputConnection?
    }

    fun setEnabled(enabled: Boolean) {
        val textWatcher = (state as EmojiEditTextHelper).helper.textWatcher
        // Nothing happens when the state is unchanged.
        if (textWatcher.enabled != enabled) {
            if (textWatcher.initCallback != null) {
                val emojiCompat = EmojiCompat.get()
                val initCallback = textWatcher.initCallback
                Checks.checkNotNull(initCallback, "initCallback cannot be null")
                val initLock = emojiCompat.mInitLock
                // A pending init callback is removed under the write lock, so it no longer fires
                // for this watcher.
                initLock.writeLock().lock()
                try {
                    emojiCompat.mInitCallbacks.remove(initCallback)
                } finally {
                    initLock.writeLock().unlock()
                }
            }
            textWatcher.enabled = enabled
            // Enabling processes the text already present using the current load state.
            if (enabled) {
                val loadState = EmojiCompat.get().loadState
                EmojiTextWatcher.processOnEnabling(textWatcher.editText, loadState)
            }
        }
    }

    @Throws(GeneralSecurityException::class)
    fun toProtoEnum(value: Any?): Enum<*> {
        // Looks up the state map, the counterpart of fromProtoEnum on host. A missing entry throws
        // GeneralSecurityException.
        return (state as Map<*, *>)[value] as Enum<*>?
            ?: throw GeneralSecurityException(StringUtil.withPrefix(value, "Unable to convert object enum: "))
    }
}
