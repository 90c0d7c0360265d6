package app.tiles;

import com.sytetor.snapcheats.wordchums.screenshot.UnknownTile;

/**
 * Receives one call per resolved tile, then a completion call once every tile is resolved.
 */
public interface TileResolvedListener {
    /**
     * Called when a tile has been resolved.
     */
    void onResolvedTile(UnknownTile unknownTile, char letter, boolean blank);

    /**
     * Called when all tiles have been resolved.
     */
    void onResolvedComplete();
}
