/*
 * Shows one status message as a single text row, all set in the constructor, using foreground and
 * background colours taken from the status's level.
 */
package com.brivero.firemapper.component.search.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.search.PF_StatusLevel;

public class SearchMessageView extends android.widget.LinearLayout {
    private final View view;
    private final TextView tvMessage;

    public SearchMessageView(Context context, PF_Status status) {
        super(context);

        this.view = inflate(getContext(), R.layout.search_message_item, this);
        tvMessage = view.findViewById(R.id.tvMessage);

        // The level decides both colours, so the row's look depends only on the status level, not
        // on the message text.
        final PF_StatusLevel level = status.level();

        tvMessage.setText(status.message());
        tvMessage.setTextColor(level.foreColor());
        tvMessage.setBackgroundColor(level.backColor());
    }
}
