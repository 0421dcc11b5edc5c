package com.brirenex.trlingtndungoffln;

/**
 * Shows the info dialog of an item without any fetched track info.
 */
final class ShowTrackInfoTask implements Runnable {

    final Audioplayer_1589092647_74ae5b9c86 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1589092647_74ae5b9c86 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // These are the same steps as TrackInfoCallback with every fetched field blank. Here
        // setShowInfoAlert runs before the fields are filled.
        owner.removeDialog(3);
        owner.resetInfoDialog();
        owner.setShowInfoAlert();

        owner.infoTitle = item.title;
        owner.infoName = "";
        owner.infoDetails = "";
        owner.infoNotes = "";
        owner.infoExtra = "";
        owner.infoDescription = item.description;
        owner.setShowInfoDialogContentView();
        owner.showingInfo = true;
        owner.showDialog(2);
    }

}
