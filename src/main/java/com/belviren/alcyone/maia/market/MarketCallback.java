/*
 * Implemented by Entry, which stores each key and value in its private preferences.
 */
package com.belviren.alcyone.maia.market;

/**
 * Told by GameUpdateManager when the config turns a flag of this game on or off.
 */
public interface MarketCallback {
    void setFlag(String key, boolean value);
}
