// Stands in for the Adivery ad SDK's second helper that runs a block for a context.
package com.adivery.sdk;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class p_2 {
    public static void a(Context context, Function0<Unit> block) {
        block.invoke();
    }
}
