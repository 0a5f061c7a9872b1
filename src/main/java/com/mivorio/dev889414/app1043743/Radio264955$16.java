/*
 * Callback that fills the outer screen's track-info fields from a lookup result and the item, then
 * shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264955$16
	implements TrackInfoListener
{

	Radio264955$16(Radio264955 radio264955, AudioItem audioitem)
	{
		outer = radio264955;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		TrackInfo temp = trackinfo;
		outer.removeDialog(3);
		Radio264955.access$5200(outer);
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// rather than kept from the previous item.
		if (temp != null)
		{
			outer.trackInfoArtist = temp.artist;
			outer.trackInfoAlbum = temp.album;
			outer.trackInfoYear = temp.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio264955.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio264955.access$5400(outer);
		outer.showDialog(2);
	}

	final Radio264955 outer;
	final AudioItem item;
}
