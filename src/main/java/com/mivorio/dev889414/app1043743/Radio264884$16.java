/*
 * Fills the activity's track info fields from a lookup result and shows dialog 2 in place of
 * dialog 3.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264884$16
	implements TrackInfoListener {

	final AudioItem item;
	final Radio264884 outer;

	Radio264884$16(Radio264884 radio, AudioItem audio)
	{
		outer = radio;
		item = audio;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if(info != null){
        	outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
        }
        else
        {
        	outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // Set before updateTrackInfoState runs, so that call sees the info as showing.
        outer.showingTrackInfo = true;
        outer.updateTrackInfoState();
        outer.showDialog(2);
	}

}
