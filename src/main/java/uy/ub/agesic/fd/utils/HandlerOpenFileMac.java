/*
 * Stores the last file of each desktop open-files event in a shared static field for other code to
 * read.
 */
package uy.ub.agesic.fd.utils;

import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.io.File;

public class HandlerOpenFileMac implements OpenFilesHandler {

    public static File file = null;

    public void openFiles(final OpenFilesEvent e) {
        for (final File file : e.getFiles()) {
            HandlerOpenFileMac.file = file;
        }
    }

}
