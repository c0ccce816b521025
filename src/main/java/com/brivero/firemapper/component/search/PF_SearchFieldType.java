/*
 * Lists the coordinate and ID fields a search can report. Each has a display name, a description
 * of the accepted value and a postfix to print after the value. The descriptions only state the
 * ranges; nothing in the enum checks values against them. MGRS and UTM parts come in several
 * precisions, and latitude and longitude come as decimal or whole degrees, minutes and seconds.
 */
package com.brivero.firemapper.component.search;

public enum PF_SearchFieldType {
    UTMZoneLetter("UTM Zone Letter", "A single letter between C and X in the English alphabet (except I, O). " +
            "The letter represents the Latitude Band of the UTM Zone.", ""),
    UTMZoneNumber("UTM Zone Number", "A number between 01 - 60 to represent the UTM Zone. Each band covers a 6 degrees of longitude.", ""),
    Diagraph("100 km Grid Square ID", "Two letters used to identify the 100km x 100km MGRS zone inside the UTM zone.", ""),
    Easting1m("Easting", "Easting in metres. (increases going eastward)", ""),
    /**
     * The precision variants shorten the same value: 10m uses 4 digits, 100m uses 3 and 1km uses
     * 2, each rounded down as its description says.
     */
    Easting10m("Easting (10m precision)", "Easting represented as 4 digits in 10 metre units. Rounded down to nearest 10 m square.", ""),
    Easting100m("Easting (100m precision)", "Easting represented as 3 digits in 100 metre units. Rounded down to nearest 100m square.", ""),
    Easting1000m("Easting (1km precision)", "Easting represented as 2 digits in 1 kilometer units. Rounded down to nearest 1km square.", ""),
    Northing1m("Northing", "Northing in metres. (increases going northward)", ""),
    Northing10m("Northing (10m precision)", "Northing represented as 4 digits in 10 m units. Rounded down to nearest 10m square.", ""),
    Northing100m("Northing (100m precision)", "Northing represented as 3 digits in 100 m units. Rounded down to nearest 100m square.", ""),
    Northing1000m("Northing (1km precision)", "Northing represented as 2 digits in 1 km units. Rounded down to nearest 1km square.", ""),
    /**
     * Only the degree, minute and second fields carry a symbol postfix (˚, ′, ″); the other fields
     * pass no symbol.
     */
    LatitudeDecimalDegrees("Latitude Degrees", "A decimal number between -90 and 90.", "˚"),
    /**
     * The decimal and whole variants share the display name "Latitude Degrees", so getName cannot
     * tell them apart; compare the constants themselves.
     */
    LatitudeWholeDegrees("Latitude Degrees", "A whole number between -89 and 89.", "˚"),
    LatitudeDecimalMinutes("Latitude Minutes", "A decimal number between 0 and 59.999...", "′"),
    LatitudeWholeMinutes("Latitude Minutes", "A whole number between 0 and 59.", "′"),
    LatitudeSeconds("Latitude Seconds", "A decimal number between 0 and 59.999...", "″"),
    LatitudeNorthSouth("North/South", "N for north (0 to 90), S for south (-90 to 0).", ""),
    LongitudeDecimalDegrees("Longitude Degrees", "A decimal number between -180 and 180.", "˚"),
    LongitudeWholeDegrees("Longitude Degrees", "A whole number between -179 and 179.", "˚"),
    LongitudeDecimalMinutes("Longitude Minutes", "A decimal number between 0 and 59.999...", "′"),
    LongitudeWholeMinutes("Longitude Minutes", "A whole number between 0 and 59.", "′"),
    LongitudeSeconds("Longitude Seconds", "A decimal number between 0 and 59.999...", "″"),
    LongitudeEastWest("East/West", "E for east (0 to 180), W for west (-180 to 0).", ""),
    SharedFeatureID("Shared Feature ID", "This is a unique ID that can be used to identify a shared feature to other FireMapper users on the map", "");

    /**
     * Holds the display text that getName returns, while the built-in name() still returns the
     * constant's identifier, such as Easting10m.
     */
    private final String name;
    private final String description;
    private final String postFix;
    PF_SearchFieldType(String name, String description, String postFix){
        this.name = name;
        this.description = description;
        this.postFix = postFix;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPostFix() {
        return postFix;
    }
}
