/*
 * Wraps one camera frame's raw bytes, keeping the given array uncopied.
 */
package com.zentetor.flironesdk;

/**
 * A frame as the camera sends it: its raw bytes.
 */
public class Frame {
    final byte[] data;

    public Frame(byte[] data) {
        this.data = data;
    }
}
