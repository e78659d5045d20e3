package app.bridge

import android.util.Log
import app.link.ClientApiImpl
import com.pellanex.sdk.api.IAuthInfoCallback
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.LogUtils
import java.util.concurrent.atomic.AtomicBoolean
import overlay.DeferredResult
import permission.StatusListener

/**
 * One class serving several callback roles; kind picks the role and target holds the object that
 * role works on, so every method casts target to the type its kind expects: the phone sign-in's
 * background refresh (IAuthInfoCallback, target a ClientApiImpl) and the overlay permission's
 * answer (StatusListener, target a DeferredResult).
 */
class CallbackAdapter : IAuthInfoCallback, StatusListener {
	companion object {
		@JvmField
		var sharedInstance: CallbackAdapter? = null
	}

	@JvmField
	val kind: Int
	@JvmField
	var target: Any? = null

	constructor(value: Int, target: Any?) {
		kind = value

		this.target = target
	}

	constructor(value: Int, t: Boolean) {
		kind = value
		target = null
	}

	/**
	 * Kind 9 starts an empty map, and any other kind an empty list.
	 */
	constructor(value: Int) {
		kind = value
		target = when(kind) {
			9 -> HashMap<Any, Any>()
			else -> ArrayList<Any>()
		}
	}

	/**
	 * Kind 11 wraps the given flag in an AtomicBoolean.
	 */
	constructor(t: Boolean) {
		kind = 11
		target = AtomicBoolean(t)
	}

	override fun onOverlayPermissionResult(z: Boolean) {
		Log.d("AdaptFloatWindow/Android", "overlay permission result=$z")
		(target as DeferredResult).invoke(z)
	}

	/**
	 * Failure of the background token refresh is passed on to the ClientApiImpl held in target.
	 */
	override fun onFailure(code: Int, msg: String?) {
		LogUtils.warn(ClientApiImpl.TAG, "refreshPhoneAuthTokenInBackground failed, code=$code, msg=$msg")
		ClientApiImpl.handleRefreshFailure(target as ClientApiImpl)
	}

	override fun onSuccess(authInfoRes: AuthInfoRes?) {
		LogUtils.info(ClientApiImpl.TAG, "refreshPhoneAuthTokenInBackground success, expireTime=${authInfoRes?.getExpireTime()}")
	}

	/**
	 * Kind 7 holds a string in target and prints it in angle brackets.
	 */
	override fun toString(): String {
		return when(kind) {
			7 -> "<${target as String}>"
			else -> super.toString()
		}
	}
}
