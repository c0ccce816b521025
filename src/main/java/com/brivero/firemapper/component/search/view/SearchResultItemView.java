/*
 * Renders one search result group: a title, a description, and two child lists built from the
 * result's fields and messages as SearchFieldView and SearchMessageView rows. setResults rebuilds
 * both lists from scratch each time, so one view can be reused for another result.
 */
package com.brivero.firemapper.component.search.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.search.PF_SearchField;
import com.brivero.firemapper.component.search.PF_SearchResults;
import com.brivero.firemapper.component.search.PF_Status;

import java.util.List;

public class SearchResultItemView extends RelativeLayout {
    private final TextView tvTitle;
    private final TextView tvDescription;
    private final LinearLayout llFields;
    private final LinearLayout llMessages;

    public SearchResultItemView(Context context) {
        super(context);

        final View view = inflate(context, R.layout.search_results_item, this);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvDescription = view.findViewById(R.id.tvDescription);
        llFields = view.findViewById(R.id.llFields);
        llMessages = view.findViewById(R.id.llMessages);
    }

    public void setResults(PF_SearchResults results) {
        tvTitle.setText(results.title);
        tvDescription.setText(results.description);

        // Old rows are removed before new ones are added, so a reused view never shows a previous
        // result's fields. An empty list hides the container entirely.
        llFields.removeAllViews();
        final List<PF_SearchField> fields = results.fields;
        if (fields.size() == 0) {
            llFields.setVisibility(GONE);
        } else {
            for (PF_SearchField f : fields) {
                llFields.addView(new SearchFieldView(getContext(), f));
            }
            llFields.setVisibility(VISIBLE);
            // The children have just changed, so a new layout pass is requested for the container.
            llFields.requestLayout();
        }

        // Messages follow the same rule: cleared, then either hidden when empty or filled and
        // shown.
        llMessages.removeAllViews();
        final List<PF_Status> messages = results.messages;
        if (messages.size() == 0) {
            llMessages.setVisibility(GONE);
        } else {
            for (PF_Status status : messages) {
                llMessages.addView(new SearchMessageView(getContext(), status));
            }
            llMessages.setVisibility(VISIBLE);
            llMessages.requestLayout();
        }
    }
}
