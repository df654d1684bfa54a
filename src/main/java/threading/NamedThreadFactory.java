package threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Names the threads of the audio cache's pools, so each pool's threads can be told apart. */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable task) {
        String name;
        switch (kind) {
            case 1:
                name = "smart-audio-fill-";
                break;
            case 2:
                name = "smart-audio-promote-";
                break;
            default:
                name = "smart-audio-io-";
                break;
        }
        return new Thread(task, name + count.incrementAndGet());
    }
}
