/*
 * Holds the selected feature id, which starts as null, and a point type, which starts as Unknown.
 */
package com.brivero.firemapper.mapview;

import com.brivero.firemapper.component.map.type.PF_MapPointType;

public class MapState
{
	public String selectedId;
	public PF_MapPointType pointType;

	public MapState()
	{
		selectedId = null;
		pointType = PF_MapPointType.Unknown;
	}
}
