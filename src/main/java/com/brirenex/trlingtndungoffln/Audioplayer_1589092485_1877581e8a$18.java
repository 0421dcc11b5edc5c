package com.brirenex.trlingtndungoffln;

/**
 * Fallback without track info: title and description come from the item, and the other fields are
 * cleared before dialog 2 is shown.
 */
final class Audioplayer_1589092485_1877581e8a$18 implements Runnable
{

	final Audioplayer_1589092485_1877581e8a outer;
    final AudioItem item;

    Audioplayer_1589092485_1877581e8a$18(Audioplayer_1589092485_1877581e8a this$0,
    		AudioItem item)
    {
        this.outer = this$0;
    	this.item =item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1589092485_1877581e8a.access$5300(outer);
        Audioplayer_1589092485_1877581e8a.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1589092485_1877581e8a.access$5100(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
