/*
 * Shows one export action as a list row: every constructor inflates the action_item layout into
 * this view and keeps its icon and two text views, and setAction later fills them from the action,
 * whose name and description are both worked out from the given map set.
 */
package com.brivero.firemapper.component.export.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.pocketfire.action.PF_ExportAction;

public class ActionItemView extends RelativeLayout {
    ImageView ivActionIcon;
    TextView tvActionName;
    TextView tvActionDescription;

    public ActionItemView(Context context) {
        super(context);
        init();
    }

    public ActionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor, so the kept views exist before setAction can be called; inflate
     * attaches the layout as children of this view, which is why findViewById on this finds them.
     */
    private void init() {
        inflate(getContext(), R.layout.action_item, this);
        this.ivActionIcon = (ImageView) this.findViewById(R.id.ivActionIcon);
        this.tvActionName = (TextView) this.findViewById(R.id.tvActionName);
        this.tvActionDescription = (TextView) this.findViewById(R.id.tvActionDescription);
    }

    public void setAction(Context context, PF_MapSet mapSet, PF_ExportAction action) {
        this.ivActionIcon.setImageDrawable(action.getIcon(context));
        this.tvActionName.setText(action.getName(context, mapSet));
        this.tvActionDescription.setText(action.getDescription(context, mapSet));
    }
}
