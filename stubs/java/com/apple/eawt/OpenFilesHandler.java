// Stand-in for the macOS desktop integration (com.apple.eawt): receives files opened from the desktop.
package com.apple.eawt;

public interface OpenFilesHandler {

    void openFiles(AppEvent.OpenFilesEvent e);
}
