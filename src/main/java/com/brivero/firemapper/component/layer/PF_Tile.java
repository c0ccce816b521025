package com.brivero.firemapper.component.layer;

/**
 * Provides encapsulation for a Tile
 */
public class PF_Tile {

    /**
     * Tile X Position
     */
    public final long x;
    /**
     * Tile Y Position
     */
    public final long y;
    /**
     * Tile Zoom Level
     */
    public final long zoom;
    /**
     * Tile Image Data
     */
    public final byte[] tileData;

    /**
     * @param x         Tile X Position
     * @param y         Tile Y Position
     * @param zoom      Tile Zoom Level
     * @param tileImage Tile Image Data
     */
    public PF_Tile(long x, long y, long zoom, byte[] tileImage) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.tileData = tileImage;
    }

}
