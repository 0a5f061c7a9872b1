/*
 * Shows dialog 2 in place of dialog 3 using only the item's title and description, with every
 * other track info field empty.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264884$17
	implements Runnable {

    final AudioItem item;
	final Radio264884 outer;

	Radio264884$17(Radio264884 radio, AudioItem audio)
	{
		outer = radio;
        item = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        outer.resetTrackInfo();
		// Called here before showingTrackInfo becomes true, unlike the lookup listener.
		outer.updateTrackInfoState();
		outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

}
