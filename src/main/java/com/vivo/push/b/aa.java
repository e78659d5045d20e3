/*
 * Tag command carrying a list of tags; the constructor flag selects type code 2004 or 2005. The
 * list is written to the bundle under "tags" and read back from the same key.
 */
package com.vivo.push.b;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 设置Tag命令
 */
public final class aa extends c_2 {
    /**
     * 标签集合
     */
    private ArrayList<String> a;

    public aa(boolean flag, String str, ArrayList<String> arrayList) {
        super(flag ? 2004 : 2005, str);
        this.a = arrayList;
    }

    @Override
    public final void c(com.vivo.push.d_2 pushBundle) {
        super.c(pushBundle);
        // ArrayList implements Serializable, so the cast always succeeds.
        pushBundle.a("tags", (Serializable) this.a);
    }

    @Override
    public final void d(com.vivo.push.d_2 pushBundle) {
        super.d(pushBundle);
        this.a = pushBundle.c("tags");
    }

    @Override
    public final String toString() {
        return "TagCommand";
    }
}
