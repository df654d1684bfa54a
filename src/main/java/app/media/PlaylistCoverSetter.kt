package app.media

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import loading.LoadResult

class PlaylistCoverSetter(private val resultRef: Ref.ObjectRef<Any?>, private val timestampRef: Ref.ObjectRef<Any?>, private val timestamp: Long, private val path: String, private val result: MethodChannel.Result, private val context: Context) : (LoadResult?) -> Unit {

    /**
     * Stores the value and timestamp in the shared refs before PlaylistCoverStore.save runs; a null
     * value throws at the !! here.
     */
    override fun invoke(value: LoadResult?) {
        resultRef.element = value
        timestampRef.element = timestamp
        PlaylistCoverStore.save(path, result, context, resultRef, value!!)
    }
}
