package common;

import app.location.reflow.ReflowConfig;
import app.location.reflow.ReflowManager;

/** A feature that records through one reflow; it runs only while its config is registered. */
public abstract class ReflowModule {
    private ReflowConfig config;
    private volatile boolean running;

    /** A new config for this module. */
    public abstract ReflowConfig getConfig();

    /** The config this module registered, made once. */
    public synchronized ReflowConfig config() {
        if (config == null) {
            config = getConfig();
        }
        return config;
    }

    public String getTag() {
        return getClass().getSimpleName();
    }

    public boolean isRunning() {
        return running;
    }

    /** Registers the config with ReflowManager and answers its code; 0 starts the module. */
    public synchronized int start() {
        int code = ReflowManager.getInstance().registerReflow(config());
        running = code == 0;
        return code;
    }

    public synchronized void stop() {
        running = false;
        ReflowManager.getInstance().unregisterReflow(config().getName());
    }
}
