/*
 * Command with code 6 whose bundle write and read only delegate to the superclass; toString names
 * it OnPublishCommand.
 */
package com.vivo.push.b;

public final class t extends u_2 {
    public t() {
        super(6);
    }

    @Override
    public final void c(com.vivo.push.d_2 pushBundle) {
        super.c(pushBundle);
    }

    @Override
    public final void d(com.vivo.push.d_2 pushBundle) {
        super.d(pushBundle);
    }

    @Override
    public final String toString() {
        return "OnPublishCommand";
    }
}
