/*
 * Callback that fills the activity's track info from a fetched TrackInfo plus the item's own title
 * and description, refreshes the views, and then prepares and shows dialog 2 after removing dialog
 * 3.
 */
package com.mivorio.dev889414.app1043743;

final class TrackInfoFetchListener implements TrackInfoListener {

    final Radio264776 activity;
    final AudioItem item;

    TrackInfoFetchListener(Radio264776 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Radio264776.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year beside the
        // item's title and description.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio264776.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Radio264776.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
