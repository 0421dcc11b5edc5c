package com.brirenex.trlingtndungoffln;

/**
 * When track info arrives, closes dialog 3, fills the activity's text fields and opens dialog 2.
 */
final class TrackInfoReceiver implements TrackInfoCallback{
    @Override
    public void receive(TrackInfo ti) {
        activity.removeDialog(3);
        activity.cancelPendingTasks();
        activity.aviaDeVoz = item.title;
        if (ti != null) {
            activity.likeText = ti.likeText;
            activity.quieroText = ti.quieroText;
            activity.deseoText = ti.deseoText;
        } else {
            activity.likeText = "";
            activity.quieroText = "";
            activity.deseoText = "";
        }
        activity.sayItForMeText = "";
        activity.traducidoSayItForMe = item.translation;
        // Must run after all the text fields above are set.
        activity.parseContent();
        activity.canRateStatus = true;
        activity.updateRateStatus();
        activity.showDialog(2);
    }
    private final AudioPlayerActivity activity;
    private final AudioItem item;

    TrackInfoReceiver(final AudioPlayerActivity theCont, final AudioItem theItem) {
        activity = theCont;
        item = theItem;
    }
}
