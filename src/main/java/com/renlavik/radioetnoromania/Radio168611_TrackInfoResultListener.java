/*
 * Forwards a fetched AudioResult to radio.showTrackInfo together with the item this listener was
 * built for. On error, it only records the URL.
 */
package com.renlavik.radioetnoromania;

final class Radio168611_TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
    final Radio168611 radio;
    final AudioItem audioItem;

    Radio168611_TrackInfoResultListener( final Radio168611 radio, final AudioItem audioItem )
    {
        this.radio = radio;

        this.audioItem = audioItem;
    }

    @Override
    public final void onResult( final AudioResult track )
    {
        this.radio.showTrackInfo( this.audioItem, track );
    }

    @Override
    public final void onError( final String url, final int reason )
    {
        switch( reason )
        {
            // Codes -3 and -1 fall through to store the failing URL in lastBadUrl; every other
            // code is ignored.
            case -3:
            case -1:
                this.radio.lastBadUrl = url;
            default:
                return;
        }
    }
}
