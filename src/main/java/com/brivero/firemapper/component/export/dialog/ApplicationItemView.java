/*
 * A list row showing one resolved activity's label and icon. The constructors inflate
 * application_item into this RelativeLayout and keep its name and icon views, and setInfo fills
 * those views from a ResolveInfo using the context's PackageManager.
 */
package com.brivero.firemapper.component.export.dialog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;

public class ApplicationItemView extends RelativeLayout
    {
    private final TextView tvName;
    private final ImageView ivIcon;

    public ApplicationItemView(Context context)
        {
        this(context, null);
        }

    public ApplicationItemView(Context context, AttributeSet attrs)
        {
        this(context, attrs, 0);
        }

    public ApplicationItemView(Context context, AttributeSet attrs, int defStyleAttr)
        {
        super(context, attrs, defStyleAttr);

        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById calls below search them; the fields can only be set after this call.
        inflate(context, R.layout.application_item, this);

        tvName = (TextView) findViewById(R.id.tvName);
        ivIcon = (ImageView) findViewById(R.id.ivIcon);
        }

    public void setInfo(ResolveInfo info)
        {
        PackageManager pm = getContext().getPackageManager();

        tvName.setText(info.loadLabel(pm));
        ivIcon.setImageDrawable(info.loadIcon(pm));
        }
    }
