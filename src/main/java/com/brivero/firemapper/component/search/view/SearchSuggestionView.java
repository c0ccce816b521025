/*
 * Displays a search suggestion as two text lines, its search type and an example, in a layout
 * inflated once by the constructors.
 */
package com.brivero.firemapper.component.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.search.PF_SearchSuggestion;

public class SearchSuggestionView extends RelativeLayout
{
	private final TextView _searchType;
	private final TextView _example;

	public SearchSuggestionView(Context context)
	{
		// The shorter constructors chain down to the three-argument one, passing null attributes
		// and a zero default style, so inflation happens in one place.
		this(context, null);
	}

	public SearchSuggestionView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SearchSuggestionView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle, 0);

		inflate(context, R.layout.search_suggestion, this);

		_searchType = findViewById(R.id.searchType);
		_example = findViewById(R.id.example);
	}

	public void setSuggestion(PF_SearchSuggestion suggestion)
	{
		_searchType.setText(suggestion.searchType());
		_example.setText(suggestion.example());
	}
}
