// Stand-in for the macOS desktop integration (com.apple.eawt): the events the desktop sends.
package com.apple.eawt;

import java.io.File;
import java.util.List;

public class AppEvent {

    public static class OpenFilesEvent extends AppEvent {

        private final List<File> files;

        public OpenFilesEvent(List<File> files) {
            this.files = files;
        }

        public List<File> getFiles() {
            return files;
        }
    }
}
