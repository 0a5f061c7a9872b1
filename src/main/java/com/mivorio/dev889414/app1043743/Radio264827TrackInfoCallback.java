/*
 * Receives track info for an AudioItem. It removes dialog 3, stops the timeout and fills the
 * radio's info fields from the item and the info. It then releases the request and shows dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264827TrackInfoCallback implements TrackInfoListener
{
    final Radio264827 radio;
    final AudioItem item;

    Radio264827TrackInfoCallback(Radio264827 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio264827.stopTrackInfoTimeout(radio);
        radio.infoTitle = item.title;
        // With null info, artist, album and genre fall back to empty strings, so only the title
        // and description show. The year is always blank.
        if (trackInfo != null)
        {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoGenre = trackInfo.genre;
        }
        else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoGenre = "";
        }
        radio.infoYear = "";
        radio.infoDescription = item.description;
        Radio264827.fillTrackInfo(radio);
        radio.trackInfoDialogShown = true;
        Radio264827.releaseTrackInfoRequest(radio);
        radio.showDialog(2);
    }
}
