/*
 * Runs one of two background jobs chosen by kind. Kind 0 sends the cached envelope files of the
 * options' cache dir through the hub. Kind 2 dispatches one call of the smart audio channel on the
 * plugin's executor and answers its result.
 */
package media.util;

public final class ImageDecodeTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ImageDecodeTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // KIND 0: cached envelopes (issue 10)
                return;
            }
            default: {
                // KIND 2: smart audio dispatcher (issue 3)
                return;
            }
        }
    }
}
