/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * obtained, using the activity as context.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
   final AudioplayerActivity owner;

   TrackInfoFailureRunnable(
      final AudioplayerActivity owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(
            owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
      .show();
   }
}
