/*
 * Single-value enum that Entry's logEvent prints before the event name.
 */
package com.belviren.alcyone.countrywoman;

/**
 * The category an event is logged under.
 */
public enum EventCategory {
    defaultCategory
}
