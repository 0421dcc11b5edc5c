package com.brirenex.trlingtndungoffln;

final class TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1589092647_74ae5b9c86 owner;

    final AudioItem item;

    TrackInfoCallback(Audioplayer_1589092647_74ae5b9c86 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetInfoDialog();

        owner.infoTitle = item.title;
        // If no track info arrived, the name, details and notes are blanked so values from an
        // earlier item do not remain.
        if ((trackInfo != null)) {
            owner.infoName = trackInfo.name;
            owner.infoDetails = trackInfo.details;
            owner.infoNotes = trackInfo.notes;
        } else {
            owner.infoName = "";
            owner.infoDetails = "";
            owner.infoNotes = "";
        }
        owner.infoExtra = "";
        owner.infoDescription = item.description;
        owner.setShowInfoDialogContentView();
        // showingInfo is set before setShowInfoAlert here, unlike in ShowTrackInfoTask.
        owner.showingInfo = true;
        owner.setShowInfoAlert();
        owner.showDialog(2);
    }

}
