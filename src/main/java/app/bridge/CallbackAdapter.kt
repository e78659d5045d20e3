package app.bridge

import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.FrameLayout
import androidx.appcompat.R
import androidx.appcompat.app.AppCompatDelegateImpl
import androidx.appcompat.widget.ViewUtils
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import callback.JsonCallback
import app.link.ClientApiImpl
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.TaskCompletionSource
import com.pellanex.sdk.api.IAuthInfoCallback
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.LogUtils
import failure.UnhandledStateException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import overlay.DeferredResult
import permission.StatusListener
import service.LocationClient
import service.LocationService
import service.SettingsResultCallback
import state.EmptyState
import state.ErrorState
import state.FinishedState
import state.ProgressState
import state.WindowState
import task.TaskHandler

/**
 * One class serving several callback roles; kind picks the role and target holds the object that
 * role works on, so every method casts target to the type its kind expects.
 */
class CallbackAdapter : IAuthInfoCallback, StatusListener, OnApplyWindowInsetsListener, JsonCallback, RemoteCall<Any, Any> {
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
	 * Kind 8 starts a window state flow at EmptyState, kind 9 an empty map, and any other kind an
	 * empty list.
	 */
	constructor(value: Int) {
		kind = value
		target = when(kind) {
			8 -> MutableStateFlow<WindowState>(EmptyState)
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

	constructor(t: TaskHandler, value: Int) {
		kind = 6
		target = t
	}

	// Fits the action mode bar and its status guard under the top inset and hands the rest to the view
	override fun onApplyWindowInsets(view: View, windowInsetsCompat: WindowInsetsCompat): WindowInsetsCompat {
		// Kept to compare against newTopInset, so a rebuilt insets object is made only when the
		// top value changed.
		val topInset = windowInsetsCompat.systemWindowInsetTop
		val activity = target as AppCompatDelegateImpl

		var newTopInset = windowInsetsCompat.systemWindowInsetTop
		var showStatusGuard = false

		// Without a margin-capable bar there is nothing to shift, and the status guard stays
		// hidden.
		if (activity.v == null || activity.v!!.layoutParams !is MarginLayoutParams) {
			showStatusGuard = false
		} else {
			val layoutParams = activity.v!!.layoutParams as MarginLayoutParams
			var shouldDispatch: Boolean

			if (activity.v!!.isShown) {
				// The two rects are allocated once and reused on every later insets pass.
				if (activity.o0 == null) {
					activity.o0 = Rect()
					activity.p0 = Rect()
				}

				val temp1 = activity.o0!!
				val temp2 = activity.p0!!

				temp1.set(windowInsetsCompat.systemWindowInsetLeft, windowInsetsCompat.systemWindowInsetTop, windowInsetsCompat.systemWindowInsetRight, windowInsetsCompat.systemWindowInsetBottom)

				// temp1 goes in holding the raw system insets and comes back holding what the bar
				// should use as margins.
				ViewUtils.computeFitSystemWindows(activity.B, temp1, temp2)

				val marginTop = temp1.top
				val marginLeft = temp1.left
				val marginRight = temp1.right

				val newMargin = ViewCompat.getRootWindowInsets(activity.B)

				val windowLeftInset = newMargin?.systemWindowInsetLeft ?: 0
				val windowRightInset = newMargin?.systemWindowInsetRight ?: 0

				// Layout params are reapplied only when a margin really changed, which avoids a
				// needless relayout on every pass.
				if (layoutParams.topMargin == marginTop && layoutParams.leftMargin == marginLeft && layoutParams.rightMargin == marginRight) {
					shouldDispatch = false
				} else {
					layoutParams.topMargin = marginTop
					layoutParams.leftMargin = marginLeft
					layoutParams.rightMargin = marginRight
					shouldDispatch = true
				}

				val context: Context = activity.k

				// The guard view is created only once a positive top margin exists; after that it
				// is resized in place.
				if (marginTop > 0 && activity.D == null) {
					activity.D = View(context)
					activity.D.visibility = View.GONE

					val lp2 = FrameLayout.LayoutParams(-1, layoutParams.topMargin, Gravity.TOP or Gravity.LEFT)
					lp2.leftMargin = windowLeftInset
					lp2.rightMargin = windowRightInset

					activity.B.addView(activity.D, -1, lp2)
				} else if (activity.D != null) {
					val lp2 = activity.D.layoutParams as MarginLayoutParams

					if (lp2.height != layoutParams.topMargin || lp2.leftMargin != windowLeftInset || lp2.rightMargin != windowRightInset) {
						lp2.height = layoutParams.topMargin
						lp2.leftMargin = windowLeftInset
						lp2.rightMargin = windowRightInset
						activity.D.setLayoutParams(lp2)
					}
				}

				showStatusGuard = activity.D != null

				// Colour is chosen only while the guard is not yet visible, matching a light or
				// dark status bar.
				if (showStatusGuard && activity.D.visibility != View.VISIBLE) {
					activity.D.setBackgroundColor(
						if ((activity.D.windowSystemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0) context.getColor(R.color.abc_decor_view_status_guard_light)
						else context.getColor(R.color.abc_decor_view_status_guard)
					)
				}

				// When the guard covers the status bar area, the top inset passed on is zeroed so
				// the content is not padded twice.
				if (!activity.I && showStatusGuard) {
					newTopInset = 0
				}
			} else if (layoutParams.topMargin != 0) {
				shouldDispatch = true
				layoutParams.topMargin = 0
			} else {
				shouldDispatch = false
			}

			if (shouldDispatch) {
				activity.v!!.setLayoutParams(layoutParams)
			}
		}

		// Runs on every path, so the guard is hidden whenever the branch above did not set
		// showStatusGuard.
		if (activity.D != null) {
			activity.D.visibility = if (showStatusGuard) View.VISIBLE else View.GONE
		}

		var adjustedInsets = windowInsetsCompat

		if (topInset != newTopInset) {
			val leftInset = windowInsetsCompat.systemWindowInsetLeft
			val rightInset = windowInsetsCompat.systemWindowInsetRight
			val bottomInset = windowInsetsCompat.systemWindowInsetBottom

			val builder = WindowInsetsCompat.Builder(windowInsetsCompat)

			builder.setSystemWindowInsets(Insets.of(leftInset, newTopInset, rightInset, bottomInset))
			adjustedInsets = builder.build()
		}

		val unwrapped = adjustedInsets.toWindowInsets()

		if (unwrapped != null) {
			val dispatched = view.onApplyWindowInsets(unwrapped)

			// If the view consumed or changed the insets, its result replaces what is returned.
			if (dispatched != unwrapped) {
				adjustedInsets = WindowInsetsCompat.toWindowInsetsCompat(dispatched, view)
			}
		}

		return adjustedInsets
	}

	fun getState(): WindowState {
		return (target as MutableStateFlow<*>).value as WindowState
	}

	override fun onOverlayPermissionResult(z: Boolean) {
		Log.d("AdaptFloatWindow/Android", "overlay permission result=$z")
		(target as DeferredResult).invoke(z)
	}

	override fun accept(client: Any, completionSource: TaskCompletionSource<Any>) {
		val locationClient = client as LocationClient
		val request = target as LocationSettingsRequest
		val service = locationClient.service as LocationService
		val cb = SettingsResultCallback(completionSource)
		service.checkLocationSettings(request, cb)
	}

	/**
	 * Retries until compareAndSet wins, so concurrent updates never overwrite one another.
	 * ErrorState and EmptyState take any new state, ProgressState only moves forward in progress,
	 * FinishedState never changes, and any other state throws.
	 */
	fun updateState(newState: WindowState) {
		val state = target as MutableStateFlow<WindowState>
		var expected: WindowState
		var update: WindowState
		do {
			expected = state.value

			update = when(expected) {
				is ErrorState, EmptyState -> newState
				is ProgressState -> if(newState.progress > expected.progress) newState else expected
				is FinishedState -> expected
				else -> throw UnhandledStateException()
			}
		} while (!state.compareAndSet(expected, update))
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

	override fun forwardJson(jsonObject: JSONObject) {
		(target as JsonCallback?)?.forwardJson(jsonObject)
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
