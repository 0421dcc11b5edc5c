package com.brirenex.trlingtndungoffln;

/**
 * Shows the info dialog of an item without any fetched track info.
 */
final class ShowTrackInfoTask implements Runnable {

    final AudioplayerActivity owner;
    final AudioItem item;

    ShowTrackInfoTask(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // These are the same steps as TrackInfoCallbackHandler with every fetched field blank. Here
        // clearTrackInfoDialog runs before the fields are filled.
        owner.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(owner);
        AudioplayerActivity.clearTrackInfoDialog(owner);

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }

}
