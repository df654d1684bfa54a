/*
 * Runs one of two deferred jobs chosen by kind, with its inputs in the generic first, second,
 * third, error and tag fields. Kind 0 waits for a file task, reports the file or a failure to the
 * callback through the main handler, and then clears the tag's bookkeeping. Other kinds handle a
 * recoverable sign-in error: they restart token fetching and launch the recovery screen when an
 * activity and a recovery intent are available, and otherwise report an AuthException.
 */
package app.audio.stream;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import auth.AuthClient;
import auth.AuthException;
import channel.AuthCallback;
import common.DeliverTask;
import io.flutter.plugin.common.MethodChannel.Result;
import support.ResultCode;
import tasks.NotifyTask;

public final class DeferredTask implements Runnable {
   public final int kind;
   public final Object first;
   public final Object second;
   public final Object third;
   public final Serializable error;
   public final String tag;

   public DeferredTask(Object first, Object second, Object third, Serializable error, String tag, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
      this.error = error;
      this.tag = tag;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            SmartAudioCachePlugin plugin = (SmartAudioCachePlugin) this.first;
            FutureTask task = (DownloadFuture) this.second;
            Result callback = (Result) this.third;
            File target = (File) this.error;
            Handler handler = plugin.mainHandler;
            ConcurrentHashMap.KeySetView cancelledIds = plugin.cancelledIds;
            ConcurrentHashMap futures = plugin.futures;
            try {
               // get blocks the running thread until the task ends and rethrows any failure it
               // had.
               File file = (File) task.get();
               handler.post(new DeliverTask(callback, 25, file));
            } catch (Exception e) {
               // A failed or cancelled task leaves no partial target file.
               target.delete();
               handler.post(new NotifyTask(callback, 7));
            } finally {
               // Cleared in every outcome, so the tag is dropped from both the pending futures and
               // the cancelled set.
               futures.remove(this.tag);
               cancelledIds.remove(this.tag);
            }
            return;
         }
         default: {
            AuthClient client = (AuthClient) this.first;
            Boolean recoverable = (Boolean) this.second;
            AuthCallback callback = (AuthCallback) this.third;
            UserRecoverableAuthException exception = (UserRecoverableAuthException) this.error;
            // Recovery starts only when the error is recoverable and no other recovery is pending
            // on the client.
            if (recoverable && client.pending == null) {
               Activity activity = client.activity;
               if (activity == null) {
                  // Launching the recovery screen needs a foreground activity, so without one the
                  // error goes straight to the callback.
                  callback.onError(new AuthException("user_recoverable_auth",
                        "Cannot recover auth because app is not in foreground. " + exception.getLocalizedMessage()));
               } else {
                  // Tokens are fetched again with the same callback and tag before the recovery
                  // screen is launched.
                  client.fetchTokens("getTokens", null, null, null, callback, this.tag);
                  Intent recovery = exception.a;
                  Intent intent;
                  if (recovery == null) {
                     int reason = ResultCode.ordinal(exception.b);
                     if (reason != 0) {
                        if (reason != 1) {
                           if (reason == 2) {
                              Log.e("Auth",
                                    "this instantiation of UserRecoverableAuthException doesn't support an Intent.");
                           }
                        } else {
                           Log.e("Auth",
                                 "This shouldn't happen. Gms API throwing this exception should support the recovery Intent.");
                        }
                     } else {
                        Log.w("Auth", "Make sure that an intent was provided to class instantiation.");
                     }
                     intent = null;
                  } else {
                     // A copy of the recovery intent is started, not the exception's own instance.
                     intent = new Intent(recovery);
                  }
                  // Without a recovery intent no screen opens, and the restarted fetch answers.
                  if (intent != null) {
                     activity.startActivityForResult(intent, 53294);
                  }
               }
            } else {
               // Either not recoverable here or another recovery is pending; reported as an
               // AuthException carrying the exception's message.
               callback.onError(new AuthException("user_recoverable_auth", exception.getLocalizedMessage()));
            }
            return;
         }
      }
   }
}
