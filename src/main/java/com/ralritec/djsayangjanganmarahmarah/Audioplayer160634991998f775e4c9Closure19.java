package com.ralritec.djsayangjanganmarahmarah;

import android.widget.Toast;

final class Audioplayer160634991998f775e4c9Closure19 implements Runnable {
  final Audioplayer_1606349919_98f775e4c9 owner;
  
  Audioplayer160634991998f775e4c9Closure19(Audioplayer_1606349919_98f775e4c9 activity) {
    this.owner = activity;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
