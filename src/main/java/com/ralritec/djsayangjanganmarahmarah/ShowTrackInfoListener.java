/*
 * Called with the metadata read for one audio item; it fills the owning activity's track info
 * fields, builds the info text and replaces the reading dialog with the track info dialog.
 */
package com.ralritec.djsayangjanganmarahmarah;

final class ShowTrackInfoListener implements TrackInfoListener {
  final Audioplayer_1606349919_98f775e4c9 owner;
  
  final AudioItem item;
  
  ShowTrackInfoListener(Audioplayer_1606349919_98f775e4c9 activity, AudioItem audioItem) {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Closes the progress dialog and any older info dialog before the new text is built.
    this.owner.removeDialog(Audioplayer_1606349919_98f775e4c9.DIALOG_READING_TRACK_INFO);
    Audioplayer_1606349919_98f775e4c9.removeTrackInfoDialog(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // Without metadata the artist, album and genre are blank; the title and description come from
    // the item in either case.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoGenre = trackInfo.genre;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoGenre = "";
    } 
    this.owner.trackInfoComment = "";
    this.owner.trackInfoDescription = this.item.description;
    // Runs only after every field is set, because the text is built from them.
    Audioplayer_1606349919_98f775e4c9.composeTrackInfoText(this.owner);
    this.owner.trackInfoAvailable = true;
    // The retriever is released before the dialog opens, once the metadata is no longer needed.
    Audioplayer_1606349919_98f775e4c9.releaseMetadataRetriever(this.owner);
    this.owner.showDialog(Audioplayer_1606349919_98f775e4c9.DIALOG_TRACK_INFO);
  }
}
