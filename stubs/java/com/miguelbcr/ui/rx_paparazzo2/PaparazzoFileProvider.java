/*
 * Replacement for RxPaparazzo (com.miguelbcr.ui.rx_paparazzo2): the FileProvider (authority
 * <package>.paparazzo, paths in res/xml/rx_paparazzo_paths.xml) through which the camera app
 * writes the photo into the cache dir.
 */
package com.miguelbcr.ui.rx_paparazzo2;

import androidx.core.content.FileProvider;

public class PaparazzoFileProvider extends FileProvider {
}
