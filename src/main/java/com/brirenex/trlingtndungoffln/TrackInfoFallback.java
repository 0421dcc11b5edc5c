package com.brirenex.trlingtndungoffln;

/**
 * Used when no track info is available. It sets the same empty texts as TrackInfoReceiver does for
 * null info, then opens dialog 2.
 */
final class TrackInfoFallback implements Runnable{
    @Override
    public void run() {
        activity.removeDialog(3);
        activity.cancelPendingTasks();
        activity.updateRateStatus();                
        activity.aviaDeVoz = item.title;
        activity.likeText = "";
        activity.quieroText = "";
        activity.deseoText = "";
        activity.sayItForMeText = "";
        activity.traducidoSayItForMe = item.translation;
        activity.parseContent();
        activity.canRateStatus = true;
        activity.showDialog(2);
    }
    private final AudioPlayerActivity activity;
    private final AudioItem item;

    TrackInfoFallback(final AudioPlayerActivity theCont, final AudioItem theItem) {
        activity = theCont;
        item = theItem;
    }
}
