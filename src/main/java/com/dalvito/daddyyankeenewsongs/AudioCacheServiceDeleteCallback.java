/*
 * Delete callback that FileDeleteTask calls when a merged cache file is removed; it holds the
 * service and path but takes no action on the result.
 */
package com.dalvito.daddyyankeenewsongs;

final class AudioCacheServiceDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    AudioCacheServiceDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleteResult(boolean deleted) {
        // The result is ignored.
    }
}
