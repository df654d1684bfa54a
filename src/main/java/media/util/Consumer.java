package media.util;

import media.decoder.DecoderInputBuffer;

/**
 * Receives an input buffer together with the logger to report through.
 */
public interface Consumer
  {
    /**
     * Performs this operation on the given arguments.
     *
     * @param inputBuffer the first input argument
     * @param logger      the second input argument
     */
    void accept(DecoderInputBuffer inputBuffer, Logger logger);
  }
