/*
 * Immutable init settings copied from a mutable Builder.
 */
package app.apm.core;

import flags.ConcatBuilder;
import init.InitListener;
import app.apm.ApmContext;
import app.bridge.CallbackAdapter;

public final class InitConfig {
    public final boolean enabled;
    public final CallbackAdapter settings;
    public final InitListener listener;

    public InitConfig(Builder builder) {
        this.enabled = builder.enabled;
        this.settings = builder.settings;
        this.listener = builder.listener;
        // Both global debug flags take the builder's value, so the most recently built InitConfig
        // decides debug output for other code.
        ConcatBuilder.debug = ApmContext.debug = builder.debug;
    }

    public static final class Builder {
        public boolean enabled;
        public boolean debug;
        public CallbackAdapter settings;
        public InitListener listener;
    }
}
