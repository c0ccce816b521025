/*
 * Header row that titles a group of export actions: each constructor inflates the
 * action_group_item layout and keeps its text view, which setGroup fills with the group's name.
 */
package com.brivero.firemapper.component.export.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.pocketfire.action.PF_ActionGroup;

public class ActionSectionView extends RelativeLayout {

    TextView tvGroupName;

    public ActionSectionView(Context context) {
        super(context);
        init();
    }

    public ActionSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.action_group_item, this);
        tvGroupName = (TextView) this.findViewById(R.id.tvGroupName);
    }

    public void setGroup(PF_ActionGroup group) {
        // The name is upper-cased with toUpperCase, which follows the default locale's rules.
        this.tvGroupName.setText(group.getGroupName().toUpperCase());
    }

}
