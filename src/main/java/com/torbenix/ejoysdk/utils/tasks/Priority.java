package com.torbenix.ejoysdk.utils.tasks;

/**
 * Task priority; a lower mValue runs first.
 */
public enum Priority {
    HIGH(0),
    NORMAL(1),
    LOW(2);

    public final int mValue;

    Priority(int value) {
        mValue = value;
    }
}
