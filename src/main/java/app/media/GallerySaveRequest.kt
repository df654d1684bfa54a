/*
 * Carries one gallery save: the file, an optional title, the media kind and the result to answer.
 */
package app.media

import io.flutter.plugin.common.MethodChannel
import java.io.File

internal data class GallerySaveRequest(
    val file: File,
    val title: String?,
    val isImage: Boolean,
    val result: MethodChannel.Result,
)
