package com.zalsavo.faar.service.push;

import android.content.Context;

/**
 * The context pushes are received in; nothing reads it yet.
 */
public final class PushReceiverContext {

    public PushReceiverContext(Context context) {
    }
}
