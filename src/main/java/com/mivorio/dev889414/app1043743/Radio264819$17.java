/*
 * Shows track info for one AudioItem using only its title and description, with the other fields
 * blank, removing dialog 3 first and opening dialog 2 last.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264819$17
    implements Runnable
{

    Radio264819$17(Radio264819 radio264819, AudioItem audioitem)
    {
        outer = radio264819;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideStatusInPlayerView();
        // Here the icon is refreshed before showingTrackInfo becomes true, unlike in the
        // TrackInfoListener path.
        outer.updateUnifiedControlIcon();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio264819 outer;
    final AudioItem item;
}
