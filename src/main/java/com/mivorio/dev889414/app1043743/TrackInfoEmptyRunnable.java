/*
 * Runnable that fills the activity's track info with only the item's title and description, blanks
 * the other fields, refreshes the views, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class TrackInfoEmptyRunnable implements Runnable {

    final Radio264776 activity;
    final AudioItem item;

    TrackInfoEmptyRunnable(Radio264776 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio264776.clearTrackInfo(activity);
        Radio264776.prepareTrackInfoDialog(activity);
        // Artist, album, year and shoutcast are set to empty strings rather than null, so the
        // views show blanks.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio264776.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
