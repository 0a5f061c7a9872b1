/*
 * Shows track info for one AudioItem without any metadata. It removes dialog 3 and connects to the
 * audio player service. It blanks artist, album, year and shoutcast, copies the title and
 * description from the item and opens dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264774$17 implements Runnable {

	private final Radio264774 outer;
	private final AudioItem item;

	Radio264774$17(Radio264774 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		
		outer.connectToAudioPlayerService();

		outer.songIsMissed();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.showServiceTrackInfo();

		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
	
}
