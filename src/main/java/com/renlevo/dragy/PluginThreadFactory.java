/*
 * Lets an executor get its threads from the plugin, so thread setup lives in one place.
 */
package com.renlevo.dragy;

import java.util.concurrent.ThreadFactory;

public final class PluginThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        // Every executor thread comes from DragySharePlugin.buildDaemonThread.
        return DragySharePlugin.buildDaemonThread(runnable);
    }
}
