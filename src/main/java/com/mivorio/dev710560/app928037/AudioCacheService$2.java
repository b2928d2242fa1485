/*
 * Completion callback for the background delete of a merged cache file; it keeps the service and
 * path and does nothing with either outcome.
 */
package com.mivorio.dev710560.app928037;

final class AudioCacheService$2 implements FileDeleteTask.DeleteCallback {
  final AudioCacheService service;
  final String path;
  
  AudioCacheService$2(AudioCacheService service, String path) {
    this.service = service;
    this.path = path;
  }

  @Override
  public final void onDeleted(boolean success) {
    // Nothing to broadcast
  }
}
