/*
 * Shows track info built only from the playlist entry's own title and description. It first closes
 * the reading dialog and any earlier info dialog, releases the metadata retriever and blanks the
 * tag fields, then composes the text and opens the info dialog.
 */
package com.ralritec.djsayangjanganmarahmarah;

final class ShowPlaylistTrackInfo implements Runnable {
  final Audioplayer_1606349919_98f775e4c9 owner;
  
  final AudioItem item;
  
  ShowPlaylistTrackInfo(Audioplayer_1606349919_98f775e4c9 activity, AudioItem audioItem) {
    this.owner = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(Audioplayer_1606349919_98f775e4c9.DIALOG_READING_TRACK_INFO);
    Audioplayer_1606349919_98f775e4c9.removeTrackInfoDialog(this.owner);
    Audioplayer_1606349919_98f775e4c9.releaseMetadataRetriever(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // Cleared before composing, so tag values from an earlier track are not carried into this
    // text.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoGenre = "";
    this.owner.trackInfoComment = "";
    this.owner.trackInfoDescription = this.item.description;
    Audioplayer_1606349919_98f775e4c9.composeTrackInfoText(this.owner);
    this.owner.trackInfoAvailable = true;
    this.owner.showDialog(Audioplayer_1606349919_98f775e4c9.DIALOG_TRACK_INFO);
  }
}
