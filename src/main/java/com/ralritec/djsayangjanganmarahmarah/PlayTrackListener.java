/*
 * Receives a TrackLoader's result for one track: a loaded track goes to the activity's static
 * startPlaying with the same item, and an error can leave its message on the activity.
 */
package com.ralritec.djsayangjanganmarahmarah;

final class PlayTrackListener implements TrackLoader.Listener {
  final Audioplayer_1606349919_98f775e4c9 owner;
  final AudioItem item;
  
  PlayTrackListener(Audioplayer_1606349919_98f775e4c9 activity, AudioItem audioItem) {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onLoaded(LoadedTrack loadedTrack) {
    Audioplayer_1606349919_98f775e4c9.startPlaying(this.owner, this.item, loadedTrack);
  }
  
  @Override
  public final void onError(String message, int code) {
    // keep the message only for a missing network or file
    if (code == TrackLoader.ERROR_NO_NETWORK || code == TrackLoader.ERROR_NO_FILE)
      this.owner.lastErrorMessage = message; 
  }
}
