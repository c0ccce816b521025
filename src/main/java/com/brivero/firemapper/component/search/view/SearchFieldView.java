/*
 * Builds one row for a search field from the given field, all in the constructor: the field type's
 * name and description, and the value followed by the type's postfix.
 */
package com.brivero.firemapper.component.search.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.search.PF_SearchField;

public class SearchFieldView extends LinearLayout {
    private final View view;
    private final TextView tvName;
    private final TextView tvDescription;
    private final TextView tvValue;

    public SearchFieldView(Context context, PF_SearchField field) {
        super(context);

        this.view = inflate(getContext(), R.layout.search_field_item, this);
        tvName = view.findViewById(R.id.tvName);
        tvDescription = view.findViewById(R.id.tvDescription);
        tvValue = view.findViewById(R.id.tvValue);

        tvName.setText(field.getFieldType().getName());
        tvDescription.setText(field.getFieldType().getDescription());
        // Value and postfix are joined directly with no separator, so any spacing has to come from
        // the postfix itself.
        tvValue.setText(field.getValue() + field.getFieldType().getPostFix());
    }
}
