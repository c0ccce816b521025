/*
 * Immutable pair of a search field type and the text value found for it, as stored by
 * PF_SearchResults.field.
 */
package com.brivero.firemapper.component.search;

public class PF_SearchField {

    private final PF_SearchFieldType fieldType;
    private final String value;

    public PF_SearchField(PF_SearchFieldType fieldType, String value) {
        this.fieldType = fieldType;
        this.value = value;
    }

    public PF_SearchFieldType getFieldType() {
        return fieldType;
    }

    public String getValue() {
        return value;
    }

}
