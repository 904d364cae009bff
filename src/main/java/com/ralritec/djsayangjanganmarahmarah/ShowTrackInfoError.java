/*
 * Closes the reading-track-info dialog and shows a long toast saying the track's info could not be
 * read.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
  final Audioplayer_1606349919_98f775e4c9 owner;
  
  ShowTrackInfoError(Audioplayer_1606349919_98f775e4c9 activity) {
    this.owner = activity;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(Audioplayer_1606349919_98f775e4c9.DIALOG_READING_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
