/*
 * Immutable pair of a search type label and an example of input for that type.
 */
package com.brivero.firemapper.component.search;

public class PF_SearchSuggestion {

    private final String _searchType;
    private final String _example;

    public PF_SearchSuggestion(String searchType, String example) {
        _searchType = searchType;
        _example = example;
    }

    public String searchType() {
        return _searchType;
    }

    public String example() {
        return _example;
    }
}
