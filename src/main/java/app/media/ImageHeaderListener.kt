/*
 * Picks a decode sample size from the image header, then applies the shared decoder settings.
 */
package app.media

import android.graphics.ImageDecoder

class ImageHeaderListener : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(
        decoder: ImageDecoder,
        info: ImageDecoder.ImageInfo,
        source: ImageDecoder.Source,
    ) {
        // Downsample so the longest edge stays within maxDimension
        val maxDimension = 2048
        val largestEdge = maxOf(info.size.width, info.size.height)
        // Ceiling division: a 5000-pixel edge gives (5000 + 2047) / 2048 = 3, and any edge up to
        // 2048 gives 1.
        decoder.setTargetSampleSize(maxOf(1, (largestEdge + maxDimension - 1) / maxDimension))
        DecoderSettings.configure(decoder)
    }
}
