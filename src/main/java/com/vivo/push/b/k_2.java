/*
 * Command with code 9 whose bundle write and read add nothing beyond the superclass; toString
 * names it OnClearCacheCommand.
 */
package com.vivo.push.b;

/**
 * 处理清除缓存通知的事件
 */
public final class k_2 extends u_2 {
    public k_2() {
        super(9);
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
        return "OnClearCacheCommand";
    }
}
