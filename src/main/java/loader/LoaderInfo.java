/*
 * LiveData bound to exactly one DataLoader: the constructor registers it as the loader's only
 * listener. Becoming active resets the loader's flags, drains its semaphore and starts a load, and
 * becoming inactive only clears started. It also stores an owner and observer pair that reattach
 * can register again and removeObserver discards.
 */
package loader;

import data.DataLoader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

public final class LoaderInfo extends MutableLiveData {
    /**
     * Set from outside with owner; reattach uses the pair, and removeObserver clears it.
     */
    public ResultBuilder observer;
    public final DataLoader dataLoader;
    public LifecycleOwner owner;

    /**
     * Throws IllegalStateException if the loader already has a listener, so two LoaderInfo objects
     * can never share one loader.
     */
    public LoaderInfo(DataLoader dataLoader) {
        this.dataLoader = dataLoader;

        if (dataLoader.listener != null) {
            throw new IllegalStateException("There is already a listener registered");
        }

        dataLoader.listener = this;
    }

    @Override
    public final void onActive() {
        // Runs when the first active observer appears: it marks the loader started, not reset and
        // not abandoned, drains the semaphore's permits, then calls load.
        DataLoader dataLoader = this.dataLoader;
        dataLoader.started = true;
        dataLoader.reset = false;
        dataLoader.abandoned = false;

        dataLoader.semaphore.drainPermits();

        dataLoader.load();
    }

    @Override
    public final void onInactive() {
        // Only started is cleared; any load in progress is not stopped here.
        this.dataLoader.started = false;
    }

    @Override
    public final void removeObserver(Observer observer) {
        super.removeObserver(observer);

        // Clearing both means reattach does nothing until owner and observer are set again.
        this.owner = null;
        this.observer = null;
    }

    /**
     * Does nothing unless both owner and observer are set. It calls super.removeObserver, not
     * this.removeObserver, so the stored pair is not nulled before observe uses it.
     */
    public final void reattach() {
        LifecycleOwner owner = this.owner;
        ResultBuilder observer = this.observer;
        if (owner != null && observer != null) {
            super.removeObserver(observer);

            observe(owner, observer);
        }
    }

    @Override
    public final String toString() {
        // Example output: "LoaderInfo{1b6d3586 #0 : MyLoader{4554617c}}". The second hex value is
        // the identity hash of the loader's class, not of the loader, and "#0" is fixed.
        StringBuilder sB = new StringBuilder();
        sB.append("LoaderInfo");
            sB.append("{");
        sB.append(Integer.toHexString(System.identityHashCode(this)));
            sB.append(" #");
            sB.append(0);
            sB.append(" : ");
        DataLoader dataLoader = this.dataLoader;
                Class cls = dataLoader.getClass();
                sB.append(cls.getSimpleName());
            sB.append("{");
        sB.append(Integer.toHexString(System.identityHashCode(cls)));
            sB.append("}");
        sB.append("}");

        return sB.toString();
    }
}
