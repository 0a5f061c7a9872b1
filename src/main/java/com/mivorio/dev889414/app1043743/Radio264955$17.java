/*
 * Runnable that shows the track-info dialog for one item using only its title and description,
 * clearing the other fields.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264955$17
	implements Runnable
{

	Radio264955$17(Radio264955 radio264955, AudioItem audioitem)
	{
		outer = radio264955;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Radio264955.access$5200(outer);
		Radio264955.access$5400(outer);
		// Unlike the listener in Radio264955$16, access$5400 runs here before the fields are set,
		// not after.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio264955.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Radio264955 outer;
	final AudioItem item;
}
