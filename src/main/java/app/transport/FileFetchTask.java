/*
 * Combines three unrelated roles in one Closeable, chosen by constructor and recorded in type. The
 * untyped public fields hold different objects in each role, so each method works only for the
 * role whose casts it matches. In the Options role it keeps a per-Category map of rate-limit end
 * dates, schedules an ExpiryTask on a lazily created daemon Timer for each accepted limit, and
 * answers isRateLimited from that map. In the CallbackHolder role, sendCachedEnvelopes submits an
 * ImageDecodeTask to the options executor under the lock. close tears down whichever role was
 * built.
 */
package app.transport;

import callbacks.CallbackHolder;

import inject.Provider;

import locking.AutoLock;
import locking.LockScope;

import media.util.Category;
import media.util.Hub;
import media.util.ImageDecodeTask;
import media.util.IntegrationRegistry;
import media.util.LogLevel;
import media.util.Logger;
import media.util.Options;
import media.util.StatusProvider;

import storage.LocalEventStore;

import timing.ExpiryTask;
import timing.SystemTimeProvider;

import java.io.Closeable;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FileFetchTask implements Closeable {

    /**
     * SystemTimeProvider in role 2 and the CallbackHolder in role 1; isRateLimited and
     * sendCachedEnvelopes each cast it to one of these.
     */
    public Object clock;

    /**
     * ConcurrentHashMap from Category to the Date a limit ends in role 2; in role 0, close casts
     * it to a Provider of a LocalEventStore, so it must be assigned before close.
     */
    public Object rateLimits;

    /**
     * CopyOnWriteArrayList in role 2 and an AtomicBoolean closed flag in role 1;
     * TransportRuntime.getInstance casts the INSTANCE's copy to a Provider.
     */
    public Object observers;

    /**
     * In role 2, null until the first accepted rate limit, and reset to null by close so a later
     * limit builds a new Timer.
     */
    public Object timer;

    public Object options;

    public Object lock;
    /**
     * 0 for the no-argument constructor, 1 for CallbackHolder, 2 for Options; close switches on
     * it.
     */
    public final int type;

    public FileFetchTask() {
        super();
        type = 0;
    }

    public FileFetchTask(Options options) {
        super();
        type = 2;
        SystemTimeProvider timeProvider = SystemTimeProvider.INSTANCE;
        ConcurrentHashMap<Category, Date> limits = new ConcurrentHashMap<>();
        CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
        AutoLock autoLock = new AutoLock();
        this.timer = null;

        this.observers = listeners;

        this.lock = autoLock;

        this.rateLimits = limits;

        this.clock = timeProvider;

        this.options = options;
    }

    public FileFetchTask(CallbackHolder holder) {
        type = 1;
        observers = new AtomicBoolean(false);
        timer = new AtomicBoolean(false);
        lock = new AutoLock();
        clock = holder;
    }

    /**
     * Limits only ever grow: if the stored Date is equal to or later than until, nothing changes
     * and no task is scheduled. Example: with 10:05 stored, until 10:03 returns early, while until
     * 10:07 replaces it and schedules an ExpiryTask for 10:07.
     */
    public final void applyRateLimit(Category category, Date until) {
        Date current = (Date) ((ConcurrentHashMap) this.rateLimits).get(category);
        if (current != null && !until.after(current)) {
            return;
        }
        ((ConcurrentHashMap) this.rateLimits).put(category, until);
        // Any registered observer fails the cast.
        Iterator iterator = ((CopyOnWriteArrayList) this.observers).iterator();
        if (iterator.hasNext()) {
            iterator.next().getClass();
            throw new ClassCastException();
        }
        LockScope scope = ((AutoLock) this.lock).acquire();
        try {
            // Creating the timer under the lock means concurrent callers share one Timer and close
            // can cancel it; true makes it a daemon thread.
            if (((Timer) this.timer) == null) {
                this.timer = new Timer(true);
            }
            ((Timer) this.timer).schedule(new ExpiryTask(this), until);
        } catch (Throwable error) {
            try {
                scope.close();
            } catch (Throwable closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
        scope.close();
    }

    /**
     * An entry for Category.All blocks every category, Unknown included; Unknown is never checked
     * on its own. A limit still holds at the exact instant it ends, because the test is
     * !now.after(until).
     */
    public final boolean isRateLimited(Category category) {
        ((SystemTimeProvider) this.clock).getClass();
        // The time comes straight from the system clock; the cast above only checks that clock is
        // a SystemTimeProvider, that is role 2.
        long nowMillis = System.currentTimeMillis();
        Date now = new Date(nowMillis);
        Date allUntil = (Date) ((ConcurrentHashMap) this.rateLimits).get(Category.All);
        if (allUntil != null && !now.after(allUntil)) {
            return true;
        }
        if (!Category.Unknown.equals(category)) {
            Date categoryUntil = (Date) ((ConcurrentHashMap) this.rateLimits).get(category);
            if (categoryUntil != null) {
                return !now.after(categoryUntil);
            }
        }
        return false;
    }

    /**
     * Needs role 1, since clock is cast to CallbackHolder. With a non-empty cache directory it
     * logs, registers the integration name and submits one task; executor failures are logged, not
     * thrown. A null or empty path logs at INFO and ERROR and submits nothing.
     */
    public final void sendCachedEnvelopes(Hub hub, Options sentryOptions) {
        String cacheDirPath = sentryOptions.getCacheDirPath();
        CallbackHolder holder = ((CallbackHolder) this.clock);
        Logger logger = sentryOptions.logger;
        holder.getClass();
        Object[] args = new Object[0];
        LogLevel infoLevel = LogLevel.INFO;
        if (cacheDirPath != null && !cacheDirPath.isEmpty()) {
            logger.log(LogLevel.DEBUG, "SendCachedEventFireAndForgetIntegration installed.", args);
            IntegrationRegistry.getInstance().integrations.add("SendCachedEnvelopeFireAndForget");
            try {
                LockScope scope = ((AutoLock) this.lock).acquire();
                try {
                    // The lock is released on both paths before the outer handlers run, with any
                    // close failure added as suppressed.
                    sentryOptions.executor.submit(new ImageDecodeTask(this, sentryOptions, hub, 0));
                } catch (Throwable error) {
                    try {
                        scope.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                scope.close();
            } catch (RejectedExecutionException rejected) {
                sentryOptions.logger.logException(LogLevel.ERROR, "Failed to call the executor. Cached events will not be sent. Did you call Sentry.close()?", rejected);
            } catch (Throwable failure) {
                sentryOptions.logger.logException(LogLevel.ERROR, "Failed to call the executor. Cached events will not be sent", failure);
            }
            return;
        }
        logger.log(infoLevel, "No cached dir path is defined in options.", args);
        sentryOptions.logger.log(LogLevel.ERROR, "No cache dir path is defined in options.");
    }

    @Override
    public final void close() {
        switch (type) {
            case 0:
                ((LocalEventStore) ((Provider) this.rateLimits).get()).close();
                return;
            // Sets the closed flag; the StatusProvider in options is only null-checked.
            case 1:
                ((AtomicBoolean) this.observers).set(true);
                StatusProvider statusProvider = ((StatusProvider) this.options);
                if (statusProvider != null) {
                    statusProvider.getClass();
                }
                return;
            // Role 2 cancels and drops the timer under the same lock applyRateLimit uses, then
            // clears observers; the rate-limit map is kept.
            default:
                LockScope scope = ((AutoLock) this.lock).acquire();
                try {
                    if (((Timer) this.timer) != null) {
                        ((Timer) this.timer).cancel();
                        this.timer = null;
                    }
                } catch (Throwable error) {
                    try {
                        scope.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                scope.close();
                ((CopyOnWriteArrayList) this.observers).clear();
        }
    }
}
