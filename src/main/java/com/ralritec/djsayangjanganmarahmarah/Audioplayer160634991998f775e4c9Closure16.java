package com.ralritec.djsayangjanganmarahmarah;

final class Audioplayer160634991998f775e4c9Closure16 implements TrackLoader.Listener {
  final Audioplayer_1606349919_98f775e4c9 owner;
  final AudioItem item;
  
  Audioplayer160634991998f775e4c9Closure16(Audioplayer_1606349919_98f775e4c9 activity, AudioItem audioItem) {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onLoaded(LoadedTrack loadedTrack) {
    Audioplayer_1606349919_98f775e4c9.access$3300(this.owner, this.item, loadedTrack);
  }
  
  @Override
  public final void onError(String message, int code) {
    // keep the message only for error codes -3 and -1
    if (code == -3 || code == -1)
      this.owner.lastErrorMessage = message; 
  }
}
