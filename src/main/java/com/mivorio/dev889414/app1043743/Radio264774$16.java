/*
 * Handles track metadata for one AudioItem. It removes dialog 3, connects to the audio player
 * service and fills the outer trackInfo fields from the item and the metadata. Artist, album and
 * year become empty strings when the metadata is null. It then shows the service track info, marks
 * track info as showing and opens dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264774$16 implements TrackInfoListener {
	
	private final Radio264774 outer;
	private final AudioItem item;

	Radio264774$16(Radio264774 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(TrackInfo metadata) {	
		outer.removeDialog(3);
		
		outer.connectToAudioPlayerService();
		
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.showServiceTrackInfo();

		outer.showingTrackInfo = true;
		outer.songIsMissed();
		
		outer.showDialog(2);
	}
			
}
