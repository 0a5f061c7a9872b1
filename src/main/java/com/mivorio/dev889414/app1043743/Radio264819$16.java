/*
 * Handles received track info for one AudioItem: it removes dialog 3, fills the outer activity's
 * track-info fields from the item and the lookup result, shows them, refreshes the control icon
 * and then opens dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264819$16 implements TrackInfoListener
{

    Radio264819$16(Radio264819 radio264819, AudioItem audioitem)
    {
        outer = radio264819;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.hideStatusInPlayerView();
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so that values from an earlier track are not
        // shown.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showTrackInfo();
        outer.showingTrackInfo = true;
        outer.updateUnifiedControlIcon();
        outer.showDialog(2);
    }

    final Radio264819 outer;
    final AudioItem item;
}
