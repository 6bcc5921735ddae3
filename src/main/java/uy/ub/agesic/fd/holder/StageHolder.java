/*
 * Lazily created single instance that shares window state: the current JavaFX Stage, the last
 * Event and a resizable flag. The flag defaults to false, while stage and event are null until
 * set. It uses the same nested-holder idiom as ProcesoHolder, and its setters only swap
 * references, with no synchronization.
 */
package uy.ub.agesic.fd.holder;

import javafx.event.Event;
import javafx.stage.Stage;

/**
 * <p>Holder del estado general de las ventanas</p>
 *
 */
public class StageHolder {
    private Stage stage;
    private Event event;
    private boolean resizable = false;

    private StageHolder() {
    }

    private static class SingletonHolder {
        public final static StageHolder instance = new StageHolder();
    }

    public static StageHolder getInstance() {
        return SingletonHolder.instance;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public boolean isResizable() {
        return resizable;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
}
