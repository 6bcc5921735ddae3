// Stand-in for the macOS desktop integration (com.apple.eawt), which only exists in Apple's JDKs.
// It keeps the handler it is given for the files opened from the desktop.
package com.apple.eawt;

public class Application {

    private static final Application application = new Application();

    private OpenFilesHandler openFileHandler;

    public static Application getApplication() {
        return application;
    }

    public void setOpenFileHandler(OpenFilesHandler handler) {
        this.openFileHandler = handler;
    }
}
