/* Small replacement of Fresco, which can't be had here (its AARs need native code): loads and decodes images with BitmapFactory. */
package com.facebook.common.executors;

import java.util.concurrent.Executor;

/** Runs each task at once on the calling thread. */
public final class CallerThreadExecutor implements Executor {

    private static final CallerThreadExecutor INSTANCE = new CallerThreadExecutor();

    private CallerThreadExecutor() {
    }

    public static CallerThreadExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
