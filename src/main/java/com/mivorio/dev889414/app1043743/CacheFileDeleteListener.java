/*
 * Holds a service and a file path as the callback for the asynchronous deletion of a merged cache
 * file.
 */
package com.mivorio.dev889414.app1043743;

final class CacheFileDeleteListener implements FileDeleteTask.FileDeleteListener {
    final AudioCacheService service;
    final String path;
    CacheFileDeleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }
    @Override
    public void onDeleted(boolean success) {
    }
}
