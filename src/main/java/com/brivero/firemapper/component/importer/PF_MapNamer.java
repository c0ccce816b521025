package com.brivero.firemapper.component.importer;

import android.content.Context;

import com.brivero.firemapper.component.map.object.PF_MapSet;

/**
 * Builds display names for maps from their extents or from file paths.
 */
public class PF_MapNamer {

	/** Gets a Human readable Identifier from a MapSet title
	 * @param mapSet MapSet to title
	 * @param width Character Width to format title
	 * @return Formatted Title
	 */
	public static String fromMapSet(PF_MapSet mapSet, Context context, int width) {
		String title = PF_ExtentsNamer.generateName(mapSet, context, width);
		// Falls back to a fixed name when the extents namer returns null or an empty string.
		if (title != null && title.length() != 0) return title;
		return "Untitled Map";
	}

	/** Gets a Human readable Identifier from a MapSet title
	 * @param mapSet MapSet to title
	 * @return Formatted Title
	 */
	public static String fromMapSet(PF_MapSet mapSet, Context context) {
		// 110 characters is the default formatting width.
		return fromMapSet(mapSet, context, 110);
	}

	/** Gets a Human readable Identifier from a path. It's not perfect but it works well for some hard patterns
	 * @param path Path to title
	 * @return Formatted Path
	 */
	public static String fromPath(String path) {
		//Remove Content Provider Authority
		path = path.replaceAll("(content:/+[a-z0-9.]+/)", "/");
		//Remove Download directories
		path = path.replaceAll("(.*ownload[s]?/)", "/");
		//Remove Storage Directories
		path = path.replaceAll("(/emulated/)", "/");
		// Strips common storage path segments, including 1–4 digit user folders such as "/0/".
		path = path.replaceAll("(/parts/)", "/");
		path = path.replaceAll("(/[0-9]{1,4}/)", "/");
		path = path.replaceAll("(/storage/)", "/");
		//Remove remaining Protocol Strings
		path = path.replaceAll("^([a-z]+:/+)", "/");

		// Any "%" followed by two digits becomes a space, e.g. "%20". Hex escapes with letters are
		// left as they are.
		path = path.replaceAll("(%[0-9]{2})", " ");

		//Cleanup
		path = path.replaceAll("(/{2,})", "/");
		// After collapsing repeated slashes, the leading slash is dropped to leave a
		// relative-looking name.
		path = path.replaceAll("^(/+)", "");

		return path;
	}

	/** Gets a Human readable Identifier from a path. It's not perfect but it works well for some hard patterns
	 * @param path Path to title
	 * @return Formatted name
	 */
	public static String extractName(String path) {
		//Remove Everything up to and including last '/'
		path = path.replaceAll("^.*/", "");
		//Replace common whitespace identifiers
		path = path.replaceAll("(%[0-9]{2})", " ");
		//Replace File Extension
		path = path.replaceAll("\\.[a-z]{3}$", "");
		//Replace non-words
		path = path.replaceAll("[\\W_]+", " ");

		// Only a lowercase 3-letter extension is removed, so "x.PDF" and "x.geojson" keep theirs
		// and become "x PDF" and "x geojson" once non-word characters are replaced.
		return path;
	}
}
