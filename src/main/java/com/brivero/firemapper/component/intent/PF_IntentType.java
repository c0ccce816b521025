/*
 * Lists the notification intent kinds. Each has a display title, an integer code used as both the
 * extra value and the PendingIntent request code, and a drawable id, which is 0 for every constant
 * here.
 */
package com.brivero.firemapper.component.intent;

import java.util.HashMap;
import java.util.Map;

public enum PF_IntentType
{
	Unknown("Unknown", 0, 0),
	StopRecording("Stop Recording", 1, 0),
	SwitchRecording("Switch Types", 2, 0),
	OpenMap("Open Map", 12, 0);

	private final int requestCode;
	private String title;
	private int drawable;

	private PF_IntentType(String title, int requestCode, int drawable)
	{
		this.title = title;
		this.requestCode = requestCode;
		this.drawable = drawable;
	}

	public String getTitle()
	{
		return this.title;
	}

	public int getTypeCode()
	{
		return this.requestCode;
	}

	public int getDrawable()
	{
		return this.drawable;
	}

	private static Map<Integer, PF_IntentType> intentTypes;

	/**
	 * Builds the code-to-type map on the first call. For example, fromCode(12) gives OpenMap,
	 * while a code with no constant, such as 5, gives null.
	 */
	public static PF_IntentType fromCode(int code)
	{
		if (intentTypes == null)
		{
			intentTypes = new HashMap<>();
			for(PF_IntentType type : PF_IntentType.values())
				intentTypes.put(type.getTypeCode(), type);
		}
		return intentTypes.get(code);
	}


}
