package com.lanvino.common.util;

/**
 * An error to show to the user: the description is the text, already localised. A Java class so
 * that Kotlin callers can read it both as description and as getDescription().
 */
public class BriaError {
    private final String mDescription;

    public BriaError(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "BriaError(" + mDescription + ")";
    }
}
