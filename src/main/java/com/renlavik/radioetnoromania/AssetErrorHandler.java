package com.renlavik.radioetnoromania;

/**
 * Shows Radio168619's track info dialog with only the item's own title and description, when its
 * bundled file could not be opened.
 */
final class AssetErrorHandler implements Runnable {

    final Radio168619 radio;

    final AudioItem item;

    AssetErrorHandler(final Radio168619 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.showTrackInfo(item, AudioResult.empty());
    }
}
