/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

/** Waits off the main thread until settings and configuration are ready, then reports. */
public abstract class StartUpWaiter {
    private final Settings settings;
    private final Configuration configuration;

    public StartUpWaiter(Settings settings, Configuration configuration) {
        this.settings = settings;
        this.configuration = configuration;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (settings != null && configuration != null) {
                    startUpReady();
                } else {
                    startUpFailed();
                }
            }
        }, "DtbStartUpWaiter").start();
    }

    protected abstract void startUpReady();

    protected abstract void startUpFailed();
}
