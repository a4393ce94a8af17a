package com.dorbevex.android;

/**
 * Unchecked, so SDK getters can throw it without a throws clause.
 */
public class DorbeVexException extends RuntimeException {

    private DorbeVexException(String message) {
        super(message);
    }

    public static DorbeVexException newNotInitializedInstance() {
        return new DorbeVexException("DorbeVex has not been initialized ! Call DorbeVex.init() first.");
    }
}
