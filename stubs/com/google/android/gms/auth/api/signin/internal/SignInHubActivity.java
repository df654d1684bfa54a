// Stand-in for Google Play services' SignInHubActivity: the sign-in screen that returns a result to its caller.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;

public class SignInHubActivity extends Activity {
    /** The result code and data handed back when the sign-in loader delivers. */
    public int A;
    public Intent B;
}
