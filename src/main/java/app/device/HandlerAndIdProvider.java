/*
 * Returns one of two values on each call, chosen by the kind fixed at construction: kind 0 gives a
 * Handler bound to the main looper, and any other kind gives a fresh random int id.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;

import functions.ZeroArgFunction;
import app.random.RandomProvider;

public final class HandlerAndIdProvider implements ZeroArgFunction {
    public final int kind;
    public HandlerAndIdProvider(int kind) {
        this.kind = kind;
    }
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return new Handler(Looper.getMainLooper());
            default:
                // random id, never below 65536
                int nextInt;
                RandomProvider.proxy.getClass();
                // The largest result is 2147418111 + 65536, which is exactly Integer.MAX_VALUE, so
                // the sum cannot overflow.
                nextInt = RandomProvider.random.get().nextInt(2147418112) + 65536;
                return nextInt;
        }
    }
}
