package com.ralritec.djsayangjanganmarahmarah;

final class Audioplayer160634991998f775e4c9Closure18 implements Runnable {
  final Audioplayer_1606349919_98f775e4c9 owner;
  
  final AudioItem item;
  
  Audioplayer160634991998f775e4c9Closure18(Audioplayer_1606349919_98f775e4c9 activity, AudioItem audioItem) {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audioplayer_1606349919_98f775e4c9.access$5300(this.owner);
    Audioplayer_1606349919_98f775e4c9.access$5500(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoGenre = "";
    this.owner.trackInfoComment = "";
    this.owner.trackInfoDescription = this.item.description;
    Audioplayer_1606349919_98f775e4c9.access$5100(this.owner);
    this.owner.trackInfoAvailable = true;
    this.owner.showDialog(2);
  }
}
