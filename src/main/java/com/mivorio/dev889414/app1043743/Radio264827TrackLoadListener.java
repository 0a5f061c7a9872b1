/*
 * Passes loaded stream info to Radio264827 together with the item. Errors with code -3 or -1 store
 * their text in streamError, and other codes are ignored.
 */
package com.mivorio.dev889414.app1043743;

final class Radio264827TrackLoadListener implements MediaRequest.AudioListener
{
    final Radio264827 radio;
    final AudioItem item;

    Radio264827TrackLoadListener(Radio264827 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        Radio264827.onStreamInfoLoaded(radio, item, streamInfo);
    }

    @Override
    public final void onError(String item, int code)
    {
        if (code == -3 || code == -1)
        {
            // The String parameter named item shadows the AudioItem field, so this stores the
            // error text.
            radio.streamError = item;
        }
    }
}
