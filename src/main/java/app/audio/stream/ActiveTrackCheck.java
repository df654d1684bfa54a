/*
 * Answers true while the given track id is in the context's cancelledIds set; the set is read on
 * each call, so later cancellations are seen.
 */
package app.audio.stream;

import java.util.function.BooleanSupplier;

public final class ActiveTrackCheck implements BooleanSupplier {
   public final SmartAudioCachePlugin context;
   public final String trackId;

   public ActiveTrackCheck(SmartAudioCachePlugin context, String trackId) {
      this.context = context;
      this.trackId = trackId;
   }

   @Override
   public final boolean getAsBoolean() {
      return this.context.cancelledIds.contains(this.trackId);
   }
}
