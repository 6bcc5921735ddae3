package uy.ub.agesic.fd.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.apple.eawt.AppEvent;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class HandlerOpenFileMacTest {

    @Test
    void quedaElUltimoDeLosArchivosAbiertos() {
        new HandlerOpenFileMac().openFiles(new AppEvent.OpenFilesEvent(List.of(new File("a.firmagubuy"), new File("b.firmagubuy"))));
        assertEquals(new File("b.firmagubuy"), HandlerOpenFileMac.file);
    }
}
