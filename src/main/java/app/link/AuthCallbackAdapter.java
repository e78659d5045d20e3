package app.link;

import coroutine.Continuation;

import functions.FlowSource;

import remote.ConfigListener;

import telemetry.BinderStub;
import telemetry.ServiceHolder;

import errors.ErrorMapper;

import flow.DataCollector;
import flow.DataFlow;

import state.TaskForegroundState;

import android.os.Parcel;
import android.os.Parcelable;

import app.crash.util.CrashUtils;

import result.ResultWrapper;

import messaging.BinaryMessenger;

import callbacks.ContinuationCallback;

import intrinsics.CoroutineSuspended;

import wrappers.FlowWrapper;

import com.google.android.gms.common.internal.TelemetryData;
import com.pellanex.sdk.api.IAuthInfoCallback;
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback;
import com.pellanex.sdk.resp.AuthInfoRes;
import com.pellanex.sdk.utils.LogUtils;

import binder.BinderHandle;
import binder.TransactionCodes;

import io.flutter.plugin.platform.g_2;

import java.util.HashMap;

import tasks.LocationCallback;

import channels.EventChannel;
import channels.StandardCodec;

import descriptors.Descriptor;

import clients.LocationClientHolder;

import adapters.CollectorAdapter;

import telemetry.ServiceConstants;

import units.KotlinUnit;

/**
 * One class serving several interfaces; kind selects the behaviour and payload is cast to whatever
 * type the calling path expects, so a mismatched payload fails with ClassCastException.
 */
public final class AuthCallbackAdapter implements IAuthInfoCallback, ConfigListener, TaskForegroundState, g_2, DataFlow {
    public final int kind;
    public Object payload;

    /**
     * Wraps the mapped error for code in a ResultWrapper and stores it with kind 5.
     */
    public static AuthCallbackAdapter create(int code) {
        return new AuthCallbackAdapter(5, ResultWrapper.wrap(ErrorMapper.fromCode(code)));
    }

    @Override
    public Object run(FlowSource source, Continuation continuation) {
        FlowWrapper wrapper = new FlowWrapper(source, null);
        // Delegates to the payload after wrapping source in a FlowWrapper with no second argument.
        return ((TaskForegroundState) this.payload).run(wrapper, continuation);
    }

    @Override
    public Object collect(DataCollector collector, ContinuationCallback continuation) {
        CollectorAdapter adapter = new CollectorAdapter<>(collector);
        Object result = ((DataFlow) this.payload).collect(adapter, continuation);
        // The suspended marker must pass through unchanged so the coroutine machinery can resume;
        // any finished result is reported as Unit.
        if (result == CoroutineSuspended.COROUTINE_SUSPENDED) {
            return result;
        }
        return KotlinUnit.INSTANCE;
    }

    public void checkSynchronized() {
        synchronized (this) {
            ((CrashUtils) this.payload).getClass();
        }
    }

    @Override
    public void sendRequest(Object client, Object callback) {
        // Any throwable, including checked ones from transact, is rethrown unchanged through
        // sneakyThrow.
        try {
            LocationClientHolder holder = (ServiceHolder) client;
            LocationCallback resultCallback = (LocationCallback) callback;
            Descriptor descriptor = ServiceConstants.DESCRIPTOR;
            BinderHandle handle = (BinderStub) holder.getService();
            Parcel parcel = Parcel.obtain();
            parcel.writeInterfaceToken(handle.descriptor);
            int transactionCode = TransactionCodes.code;
            Parcelable telemetryData = (TelemetryData) this.payload;
            // Writes 0 for absent data or 1 followed by the parcel body, so the reader can tell
            // null from present.
            if (telemetryData == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                telemetryData.writeToParcel(parcel, 0);
            }

            try {
                // Transaction code 1 with flag 1 is one-way, so there is no reply parcel and null
                // is passed for it.
                handle.binder.transact(1, parcel, null, 1);
            } finally {
                // Recycles the parcel even when transact throws.
                parcel.recycle();
            }
            // Reports success with null once the one-way call is sent, without any result from the
            // remote side.
            resultCallback.onResult(null);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public AuthCallbackAdapter(boolean flag) {
        this.kind = 12;
    }

    public AuthCallbackAdapter(int kind) {
        this.kind = kind;
    }

    public AuthCallbackAdapter(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * kind 8 keeps an empty HashMap as payload.
     */
    public AuthCallbackAdapter() {
        this.kind = 8;
        this.payload = new HashMap<>();
    }

    /**
     * kind 9 keeps an event channel named "flutter/system" on the given messenger with the
     * standard codec.
     */
    public AuthCallbackAdapter(BinaryMessenger messenger) {
        this.kind = 9;
        this.payload = new EventChannel<>(messenger, "flutter/system", StandardCodec.INSTANCE, null);
    }

    @Override
    public DataFlow getData() {
        return ((TaskForegroundState) this.payload).getData();
    }

    @Override
    public void onFailure(int code, String msg) {
        // kind 0 holds a ClientApiImpl and schedules a phone auth retry; every other kind treats
        // payload as a nullable IAuthInfoGetCallback.
        switch (this.kind) {
        case 0:
            StringBuilder message = new StringBuilder();
            message.append("refreshAuthInfoByPhoneIfAvailable failed, code=");
            message.append(code);
            message.append(", msg=");
            message.append(msg);
            LogUtils.warn(ClientApiImpl.TAG, message.toString());
            ClientApiImpl.schedulePhoneAuthRefreshRetry((ClientApiImpl) this.payload);
            return;
        default:
            message = new StringBuilder();
            message.append("refreshAuthInfoByPhoneIfAvailable failed, code=");
            message.append(code);
            message.append(", msg=");
            message.append(msg);
            LogUtils.warn(ClientApiImpl.TAG, message.toString());
            IAuthInfoGetCallback callback = (IAuthInfoGetCallback) this.payload;
            if (callback != null) {
                callback.onLoadFailed();
            }
        }
    }

    @Override
    public void onSuccess(AuthInfoRes res) {
        // kind 0 only logs the expiry time, and a null response logs "null"; other kinds forward
        // the response to the callback when one is set.
        switch (this.kind) {
        case 0:
            StringBuilder message = new StringBuilder();
            message.append("refreshAuthInfoByPhoneIfAvailable success, expireTime=");
            message.append(res == null ? null : res.getExpireTime());
            LogUtils.debug(ClientApiImpl.TAG, message.toString());
            return;
        default:
            IAuthInfoGetCallback callback = (IAuthInfoGetCallback) this.payload;
            if (callback != null) {
                callback.onAuthInfoLoad(res);
            }
        }
    }

    // Rethrows checked exceptions (e.g. from Binder.transact) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
