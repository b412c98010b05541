package ru.ixleria.virtualcardlib;

import java.util.ArrayList;
import java.util.List;

/**
 * List of readers currently detected; the lookup methods are synchronized on this object.
 */
public class UemActiveReaders {
    private List<UemActiveReader> _activeReaders = new ArrayList<>();

    public UemActiveReaders() {
    }

    /**
     * Returns the live list rather than a copy; callers that change it hold this object's lock, as
     * the other methods do.
     */
    public List<UemActiveReader> getReaders() {
        return _activeReaders;
    }

    public synchronized int getCount() {
        return _activeReaders.size();

    }

    public synchronized UemActiveReader findByIndex(int index) {
        // Only the upper bound is checked; a negative index reaches get and throws
        // IndexOutOfBoundsException.
        if (index > (getCount() - 1))
            return null;
        else
            return _activeReaders.get(index);
    }

    public synchronized UemActiveReader findByAddress(String address) {
        for (UemActiveReader activeReader : _activeReaders) {
            // Calls equals on the stored address, so any reader with a null address throws before
            // a match is found.
            if (activeReader.getAddress().equals(address))
                return activeReader;
        }
        return null;
    }
}
