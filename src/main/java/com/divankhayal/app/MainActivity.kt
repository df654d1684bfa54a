package com.divankhayal.app

import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import app.audio.stream.SmartAudioCachePlugin
import app.media.GallerySaveRequest
import app.media.MediaChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result as FileCallback
import kotlin.jvm.internal.Ref
import net.ixrino.NetworkCallbackStream

class MainActivity : FlutterActivity() {
    var pendingImageResult: FileCallback? = null
    var pendingAudioResult: FileCallback? = null
    internal var pendingPermissionRequest: GallerySaveRequest? = null
    val imageRequestCode = 7101
    val audioRequestCode = 7102
    val permissionRequestCode = 7103

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The channel's index is the handler's method group.
        listOf(
            "com.divan.app_icons",
            "com.divan.performance",
            "com.divan.media_pickers",
            "com.divan.gallery_saver",
        ).forEachIndexed { channelId, name ->
            MethodChannel(messenger, name).setMethodCallHandler(MediaChannelHandler(this, channelId))
        }
        SmartAudioCachePlugin(this, messenger)
        EventChannel(messenger, "com.divan.network_state").setStreamHandler(
            NetworkCallbackStream(
                Ref.ObjectRef(),
                getSystemService(ConnectivityManager::class.java),
                Ref.ObjectRef(),
                Ref.ObjectRef(),
                Ref.ObjectRef(),
                Ref.ObjectRef(),
                Ref.LongRef(),
                Handler(Looper.getMainLooper()),
            )
        )
    }
}
