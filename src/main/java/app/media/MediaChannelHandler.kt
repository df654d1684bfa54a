/*
 * Routes Flutter method-channel calls to one of four groups, chosen by the channelId fixed at
 * construction: app icon lookup and video sharing, power and thermal signals, image and audio
 * pickers, and saving files to the gallery. Most calls answer their MethodChannel.Result before
 * returning. The pickers and the permission-gated save instead park the result in fields on the
 * activity (pendingImageResult, pendingAudioResult, pendingPermissionRequest), and the code
 * handling the activity's result answers it later. These fields act as a single-flight lock: while
 * one is set, a second picker call or permission-gated save is rejected. Icon lookup and sharing
 * both resolve a package the same way: the first installed candidate wins, and the family label is
 * the fallback.
 */
package app.media

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.MediaStore
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import com.divankhayal.app.MainActivity
import imaging.DrawableBitmaps
import permissioncheck.PermissionStatus
import permissionrequest.PermissionPrompt
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * State that outlives a single call lives on activity, not on this handler.
 */
internal class MediaChannelHandler(
    private val activity: MainActivity,
    private val channelId: Int,
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any channelId other than 0, 1 or 2, including a negative one, goes to the gallery saver.
        when (channelId) {
            0 -> handleIcons(call, result)
            1 -> handlePerformance(call, result)
            2 -> handleMediaPickers(call, result)
            else -> handleGallerySaver(call, result)
        }
    }

    private fun handleIcons(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getAppIcon" -> getAppIcon(call, result)
            "shareVideo" -> shareVideo(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Answers with PNG bytes of the app icon, or null when no package resolves or loading or
     * encoding throws, so failures never reach Flutter as errors.
     */
    private fun getAppIcon(call: MethodCall, result: MethodChannel.Result) {
        // A missing family becomes an empty string and is passed to findPackageByLabel unchanged.
        val family = call.argument<String>("family").orEmpty()
        // First candidate package that is installed, else a lookup by family name
        val packageName = activity.resolvePackageNames(call).firstNotNullOfOrNull { candidate ->
            candidate.takeIf {
                // getApplicationInfo throws when the package is not installed, and any exception
                // here counts as not installed.
                try {
                    activity.packageManager.getApplicationInfo(it, 0)
                    true
                } catch (e: Exception) {
                    false
                }
            }
        } ?: activity.findPackageByLabel(family)
        if (packageName == null) {
            result.success(null)
            return
        }
        try {
            val icon = activity.packageManager.getApplicationIcon(packageName)
            val bitmap = DrawableBitmaps.toBitmap(icon)
            val output = ByteArrayOutputStream()
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            result.success(output.toByteArray())
        } catch (e: Exception) {
            result.success(null)
        }
    }

    /**
     * Answers true once the share activity has started. It answers false for a blank path, an
     * unresolved package, a missing file or any thrown exception, and it never calls result.error.
     */
    private fun shareVideo(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")
        val family = call.argument<String>("family").orEmpty()
        val sharePackage = activity.resolvePackageNames(call).firstNotNullOfOrNull { candidate ->
            candidate.takeIf {
                try {
                    activity.packageManager.getApplicationInfo(it, 0)
                    true
                } catch (e: Exception) {
                    false
                }
            }
        } ?: activity.findPackageByLabel(family)
        // A missing mode becomes send, and any value other than the story mode in buildShareIntent
        // gets a plain ACTION_SEND.
        val mode = call.argument<String>("mode") ?: "send"
        val text = call.argument<String>("text").orEmpty()
        if (path.isNullOrBlank() || sharePackage.isNullOrBlank()) {
            result.success(false)
            return
        }
        val videoFile = File(path)
        if (!videoFile.exists()) {
            result.success(false)
            return
        }
        try {
            // The authority must match a declared FileProvider whose paths cover the file;
            // otherwise getUriForFile throws, and the generic catch answers false.
            val authority = "${activity.applicationContext.packageName}.fileprovider"
            val videoUri = FileProvider.getUriForFile(activity, authority, videoFile)
            val intent = buildShareIntent(videoUri, mode, text).apply {
                setPackage(sharePackage)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Putting the URI in ClipData lets the read-grant flag on the intent apply to it.
                clipData = ClipData.newUri(activity.contentResolver, "Orchard Tales reel", videoUri)
            }
            // This grants read access to the target package directly, in addition to the flag
            // carried by the intent.
            activity.grantUriPermission(
                sharePackage,
                videoUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
            // This throws ActivityNotFoundException when the chosen package has no activity
            // matching the intent.
            activity.startActivity(intent)
            result.success(true)
        } catch (e: ActivityNotFoundException) {
            result.success(false)
        } catch (e: Exception) {
            result.success(false)
        }
    }

    /**
     * Story mode sends the URI as the intent data, with this app's package as source_application.
     * Every other mode puts the URI in EXTRA_STREAM and the text, possibly empty, in EXTRA_TEXT.
     */
    private fun buildShareIntent(videoUri: Uri, mode: String, text: String): Intent =
        when (mode) {
            "instagram_story" ->
                Intent("com.instagram.share.ADD_TO_STORY").apply {
                    setDataAndType(videoUri, "video/mp4")
                    putExtra("source_application", activity.applicationContext.packageName)
                }
            else ->
                Intent(Intent.ACTION_SEND).apply {
                    type = "video/mp4"
                    putExtra(Intent.EXTRA_STREAM, videoUri)
                    putExtra(Intent.EXTRA_TEXT, text)
                }
        }

    /**
     * Below API 29 the thermal status reads as 0, which is THERMAL_STATUS_NONE, so there
     * shouldReduceMotion depends only on power save mode.
     */
    private fun handlePerformance(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "getPerformanceSignals") {
            result.notImplemented()
            return
        }
        val manager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        val thermalStatus =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) manager.currentThermalStatus else 0
        val powerSaveMode = manager.isPowerSaveMode
        // For example, MODERATE (2) with power save off gives shouldReduceMotion true, while LIGHT
        // (1) gives false.
        result.success(
            mapOf(
                "powerSaveMode" to powerSaveMode,
                "thermalStatus" to thermalStatus,
                "shouldReduceMotion" to (powerSaveMode || thermalStatus >= PowerManager.THERMAL_STATUS_MODERATE),
            )
        )
    }

    private fun handleMediaPickers(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pickPlaylistCover" -> pickPlaylistCover(result)
            "pickPlaylistIntro" -> pickPlaylistIntro(result)
            else -> result.notImplemented()
        }
    }

    /**
     * The result is stored before launch so it can be answered when the picker returns. Both
     * intents share one request code, so the result arrives the same way whichever picker ran.
     */
    private fun pickPlaylistCover(result: MethodChannel.Result) {
        // Either pending field blocks a new picker, so at most one picker result is outstanding
        // across image and audio.
        if (activity.pendingImageResult != null || activity.pendingAudioResult != null) {
            result.error("picker_busy", "A media picker is already open.", null)
            return
        }
        val requestCode = activity.imageRequestCode
        activity.pendingImageResult = result
        // API 33 and later use the system photo picker, while older versions pick from the
        // external images collection.
        val preferredIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent(MediaStore.ACTION_PICK_IMAGES).apply { type = "image/*" }
            } else {
                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                    type = "image/*"
                }
            }
        val fallbackIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        preferredIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        fallbackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Fall back to the document picker when no image picker is available
        try {
            activity.startActivityForResult(preferredIntent, requestCode)
        } catch (error: ActivityNotFoundException) {
            try {
                activity.startActivityForResult(fallbackIntent, requestCode)
            } catch (fallbackError: ActivityNotFoundException) {
                // The pending result must be cleared before reporting an error, or every later
                // picker call would be rejected as busy.
                activity.pendingImageResult = null
                result.error("picker_unavailable", "No image picker was found.", null)
            }
        }
    }

    /**
     * Follows the same busy check and cleanup as pickPlaylistCover, but tries only the document
     * picker, with audioRequestCode.
     */
    private fun pickPlaylistIntro(result: MethodChannel.Result) {
        if (activity.pendingImageResult != null || activity.pendingAudioResult != null) {
            result.error("picker_busy", "A media picker is already open.", null)
            return
        }
        activity.pendingAudioResult = result
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "audio/*"
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivityForResult(intent, activity.audioRequestCode)
        } catch (error: ActivityNotFoundException) {
            activity.pendingAudioResult = null
            result.error("picker_unavailable", "No audio picker was found.", null)
        }
    }

    /**
     * Accepts only saveImageToGallery and saveVideoToGallery and checks that the path names a
     * non-empty file. It then saves at once, or on API 28 and below without write permission
     * defers the save until the permission answer arrives.
     */
    private fun handleGallerySaver(call: MethodCall, result: MethodChannel.Result) {
        val isImage = call.method == "saveImageToGallery"
        if (call.method != "saveVideoToGallery" && !isImage) {
            result.notImplemented()
            return
        }
        val path = call.argument<String>("path")
        val title = call.argument<String>("title")
        if (path.isNullOrBlank()) {
            result.error("gallery_invalid_path", "Video path is empty.", null)
            return
        }
        val sourceFile = File(path)
        // A zero-length file is rejected the same way as a missing one.
        if (!sourceFile.exists() || sourceFile.length() <= 0L) {
            result.error("gallery_missing_file", "Video file was not found.", null)
            return
        }
        // The request bundles result with its inputs, so the deferred path can still answer the
        // original call.
        val request = GallerySaveRequest(sourceFile, title, isImage, result)
        // Up to API 28 writing to shared storage needs the legacy storage permission
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            PermissionStatus.check(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0
        ) {
            // pendingPermissionRequest holds only one request, so a second save made while a
            // prompt is open is rejected.
            if (activity.pendingPermissionRequest != null) {
                result.error("gallery_save_busy", "A gallery save is already running.", null)
                return
            }
            // The request must be parked before prompting, because this method returns without
            // answering result and the permission answer comes later.
            activity.pendingPermissionRequest = request
            PermissionPrompt.request(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                activity.permissionRequestCode,
            )
            return
        }
        // When the permission is already held, or on API 29 and later, saveToGallery receives the
        // request and answers its result.
        activity.saveToGallery(request)
    }
}
