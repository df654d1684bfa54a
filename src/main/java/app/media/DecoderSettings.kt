package app.media

import android.graphics.ImageDecoder

internal object DecoderSettings {
    fun configure(decoder: ImageDecoder) {
        // The cover is compressed to a file again, which needs readable pixels: hardware bitmaps
        // have none.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
