package com.zalsavo.faar.service.push;

import android.content.Context;

/**
 * The context pushes are received in.
 */
public final class PushReceiverContext {

    private final Context context;

    public PushReceiverContext(Context context) {
        this.context = context;
    }
}
