/*
 * Replacement for RxPaparazzo (com.miguelbcr.ui.rx_paparazzo2): the picked image, as a file in the
 * app's cache dir.
 */
package com.miguelbcr.ui.rx_paparazzo2.entities;

import java.io.File;

public class FileData {
    private final File file;

    public FileData(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
