/*
 * Single-method contract whose release call returns nothing.
 */
package com.belviren.common.core;

/**
 * Holds resources until release is called.
 */
public interface Renderable {
    void release();
}
