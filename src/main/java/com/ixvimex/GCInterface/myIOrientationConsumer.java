package com.ixvimex.GCInterface;

/**
 * Receives the device heading from the compass provider.
 */
public interface myIOrientationConsumer {
    /** headingType 0 is a true heading, 1 a magnetic one. */
    void onOrientationChanged(float azimuth, int headingType);
}
