package com.renlevo.dragy;

// Mode 0 closes every open file handle and clears the open files and sessions
// before clearing the cache; any other mode only clears the cache.
public final class ResetTask implements Runnable {
    public final int mode; // which task to run: 0 resets everything, anything else clears the cache
    public final ContentFileCache owner;

    public ResetTask(ContentFileCache owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
      switch (mode) {
    	case 0: {
            // Every handle is closed before the map is cleared, so none is dropped while still
            // open.
            for (OpenFileHandle handle : owner.openFiles.values()) {
                handle.close();
            }
            owner.openFiles.clear();
            // Sessions and the cache are cleared only after all handles are closed.
            owner.sessions.clear();
            owner.clearCache();
            break;
        }

    	default:
            owner.clearCache();
    }
      }
}
