/*
 * Hosts the Flutter engine and connects its platform channels: four method channels each get a
 * MediaChannelHandler told apart by list index, an audio cache plugin is created on the same
 * messenger, and network changes stream out through an event channel. The pending fields hold a
 * MethodChannel.Result or gallery request until onActivityResult or onRequestPermissionsResult
 * takes and clears it, so each is answered at most once from here. Decoding a picked image,
 * copying picked audio and writing into MediaStore run on named background threads, and the
 * answers this file gives from them go back through runOnUiThread.
 */
package com.divankhayal.app

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageDecoder
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.audio.stream.SmartAudioCachePlugin
import app.media.GallerySaveRequest
import app.media.ImageHeaderListener
import app.media.MediaChannelHandler
import app.media.PlaylistCoverSetter
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import loading.LoadResult
import net.ixrino.NetworkCallbackStream

class MainActivity : FlutterActivity() {
    var pendingImageResult: MethodChannel.Result? = null
    var pendingAudioResult: MethodChannel.Result? = null
    internal var pendingPermissionRequest: GallerySaveRequest? = null
    /**
     * The three request codes let the result callbacks match an answer to its pending field; any
     * other code is left to the superclass.
     */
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
        // The plugin instance is not stored here; it is built with this activity and the
        // messenger.
        SmartAudioCachePlugin(this, messenger)
        // Every Ref holder is passed in empty and the handler posts to the main looper, so the
        // stream starts with no held state each time the engine is configured.
        EventChannel(messenger, "com.divan.network_state").setStreamHandler(
            NetworkCallbackStream(
                Ref.ObjectRef(),
                getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager,
                Ref.ObjectRef(),
                Ref.ObjectRef(),
                Ref.ObjectRef(),
                Ref.ObjectRef(),
                Ref.LongRef(),
                Handler(Looper.getMainLooper()),
            )
        )
    }

    /** Candidate package names from the call's "packages" list, in the caller's order. */
    fun resolvePackageNames(call: MethodCall): List<String> =
        call.argument<List<*>>("packages").orEmpty().filterIsInstance<String>().filter { it.isNotBlank() }.distinct()

    /** An installed app whose label is the family, else one whose label contains it. */
    fun findPackageByLabel(family: String): String? {
        // A blank family returns null at once, because its trimmed form would be empty and so
        // contained in every label.
        if (family.isBlank()) return null
        val labelled = packageManager.getInstalledApplications(0).map {
            it.packageName to it.loadLabel(packageManager).toString()
        }
        // Exact case-insensitive matches over all apps are tried before any substring match, so
        // family "notes" picks a label "Notes" even when "Notes Plus" is listed first.
        return (labelled.firstOrNull { it.second.equals(family.trim(), ignoreCase = true) }
            ?: labelled.firstOrNull { it.second.contains(family.trim(), ignoreCase = true) })?.first
    }

    /** Copies the file into MediaStore off the main thread and answers the request on it. */
    internal fun saveToGallery(request: GallerySaveRequest) {
        val file = request.file
        // A null or blank title falls back to the file name without extension: "clip.MP4" gives
        // title "clip" and, below, display name "clip.mp4".
        val title = request.title?.takeIf { it.isNotBlank() } ?: file.nameWithoutExtension
        val extension = file.extension.lowercase()
        // An extension that MimeTypeMap does not know falls back to image/jpeg or video/mp4,
        // depending on the request's kind.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: if (request.isImage) "image/jpeg" else "video/mp4"
        val collection = if (request.isImage) {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.TITLE, title)
            put(MediaStore.MediaColumns.DISPLAY_NAME, if (extension.isEmpty()) title else "$title.$extension")
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // Before Android Q the row is inserted without a relative path or pending flag, and
            // the later update is skipped too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    if (request.isImage) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES,
                )
                // Hidden from other apps until the copy is complete.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        thread(name = "gallery-save") {
            val resolver = contentResolver
            var row: Uri? = null
            try {
                // error() throws IllegalStateException, which the catch below turns into
                // gallery_save_failed.
                row = resolver.insert(collection, values) ?: error("MediaStore did not create a row")
                (resolver.openOutputStream(row) ?: error("MediaStore row cannot be written")).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                }
                // IS_PENDING is cleared only after the copy's streams have closed, so the file
                // becomes visible only once it is finished.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resolver.update(row, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                }
                val saved = row.toString()
                runOnUiThread { request.result.success(saved) }
            } catch (e: Exception) {
                // A row inserted before the failure is deleted, so no empty or partial entry
                // remains.
                row?.let { resolver.delete(it, null, null) }
                runOnUiThread { request.result.error("gallery_save_failed", e.message, null) }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Taking the pending result and clearing it in one step means a repeated code finds null
        // and returns without answering.
        val result = when (requestCode) {
            imageRequestCode -> pendingImageResult.also { pendingImageResult = null }
            audioRequestCode -> pendingAudioResult.also { pendingAudioResult = null }
            else -> return super.onActivityResult(requestCode, resultCode, data)
        } ?: return
        val picked = data?.data
        // A cancelled or empty pick answers null.
        if (resultCode != Activity.RESULT_OK || picked == null) {
            result.success(null)
            return
        }
        val timestamp = System.currentTimeMillis()
        thread(name = "media-pick") {
            try {
                if (requestCode == imageRequestCode) {
                    val bitmap = ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(contentResolver, picked),
                        ImageHeaderListener(),
                    )
                    val path = File(filesDir, "playlist_covers/cover_$timestamp.jpg").path
                    // On success this branch leaves answering result to the setter it is handed;
                    // here, result is answered only on an exception.
                    PlaylistCoverSetter(Ref.ObjectRef(), Ref.ObjectRef(), timestamp, path, result, this)
                        .invoke(LoadResult(bitmap))
                } else {
                    // The picker's read grant ends with this activity, so the intro is kept as a copy.
                    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(picked))
                    // A MIME type with no known extension gives a file with no suffix, such as
                    // intro_<timestamp>.
                    val target = File(filesDir, "playlist_intros/intro_$timestamp" + (extension?.let { ".$it" } ?: ""))
                    target.parentFile?.mkdirs()
                    (contentResolver.openInputStream(picked) ?: error("The picked audio cannot be read")).use { input ->
                        target.outputStream().use { input.copyTo(it) }
                    }
                    runOnUiThread { result.success(target.path) }
                }
            } catch (e: Exception) {
                // Any failure on either branch, a decode error included, answers picker_failed on
                // the UI thread.
                runOnUiThread { result.error("picker_failed", e.message, null) }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != permissionRequestCode) return
        // The request is cleared before it is acted on, so a later result with this code finds
        // none and returns.
        val request = pendingPermissionRequest ?: return
        pendingPermissionRequest = null
        // An empty grantResults counts as denied, as does any single permission that was not
        // granted.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            saveToGallery(request)
        } else {
            request.result.error("gallery_permission_denied", "Storage permission was denied.", null)
        }
    }
}
