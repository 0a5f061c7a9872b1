/*
 * Runnable used when no track info arrives. It removes dialog 3, stops the timeout and releases
 * the request before filling the fields. Only the item's title and description are filled; every
 * other field is blank. It then shows dialog 2.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264827TrackInfoRetry implements Runnable
{
    final Radio264827 radio;
    final AudioItem item;

    Radio264827TrackInfoRetry(Radio264827 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio264827.stopTrackInfoTimeout(radio);
        Radio264827.releaseTrackInfoRequest(radio);
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoGenre = "";
        radio.infoYear = "";
        radio.infoDescription = item.description;
        Radio264827.fillTrackInfo(radio);
        radio.trackInfoDialogShown = true;
        radio.showDialog(2);
    }
}
