/*
 * A frame whose bytes stay in backingFile; its own data array is always empty.
 */
package com.zentetor.flironesdk;

import java.io.File;

/**
 * A frame saved in a file; it is rendered from its backing file.
 */
public class LoadedFrame extends Frame {
    final File backingFile;

    public LoadedFrame(File backingFile) {
        super(new byte[0]);
        this.backingFile = backingFile;
    }
}
