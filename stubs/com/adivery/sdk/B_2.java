// Stands in for the Adivery ad SDK's helper that runs a block for a context.
package com.adivery.sdk;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class B_2 {
    public static void e(Context context, Function0<Unit> block) {
        block.invoke();
    }
}
