/*
 * Sends one open-files event with two .firmagubuy files and checks that the static
 * HandlerOpenFileMac.file ends as the last of them, so earlier files in the same event are
 * replaced.
 */
package uy.ub.agesic.fd.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.desktop.OpenFilesEvent;
import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class HandlerOpenFileMacTest {

    @Test
    void quedaElUltimoDeLosArchivosAbiertos() {
        new HandlerOpenFileMac().openFiles(new OpenFilesEvent(List.of(new File("a.firmagubuy"), new File("b.firmagubuy")), null));
        assertEquals(new File("b.firmagubuy"), HandlerOpenFileMac.file);
    }
}
