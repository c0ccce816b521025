/*
 * Turns PF_Field items into list rows coloured by each field's status level. Large mode inflates
 * large_popupfield, always shows the name, paints the name black and sets the row background from
 * the level. Normal mode inflates normal_popupfield and colours the text and backgrounds of both
 * the name and the value from the level.
 */
package com.brivero.firemapper.component.popup.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.search.PF_StatusLevel;

public class PopupFieldAdapter extends ArrayAdapter<PF_Field> {

    private final boolean largeMode;

    public PopupFieldAdapter(Context context, boolean largeMode) {
        super(context, 0);

        this.largeMode = largeMode;
    }

    @Override
    public @NonNull View getView(int position,
                                 @Nullable View convertView,
                                 @NonNull ViewGroup parent) {

        View view;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(
                largeMode ? R.layout.large_popupfield : R.layout.normal_popupfield,
                parent,
                false);
        } else {
            view = convertView;
        }

        final PF_Field item = getItem(position);
        if(item != null) {
            TextView nameTV = view.findViewById(R.id.tvField);
            String name = item.name;
            Spanned value = item.value;
            boolean includeName;

            if(largeMode){
                includeName = true;
            }else {
                // In normal mode the name shows only when both parts exist and their combined
                // length is under 45. For example, "Status" with a 30-character value gives 36 and
                // shows, while a 20-character name with the same value gives 50 and leaves the
                // name blank.
                includeName = (name != null && value != null) &&
                              (name.length() + value.length() < 45);
            }
            if (includeName){
                nameTV.setText(name + ": ");
            }else{
                // The name is cleared rather than hidden, so a recycled row never keeps an earlier
                // name.
                nameTV.setText("");
            }

            TextView valueTV = view.findViewById(R.id.tvValue);
            valueTV.setText(value);

            PF_StatusLevel level = item.status;
            valueTV.setTextColor(level.foreColor());
            if(largeMode){
                nameTV.setTextColor(Color.BLACK);
                view.setBackgroundResource(level.backgroundDrawableId());
            }else{
                nameTV.setTextColor(level.foreColor());
                valueTV.setBackgroundColor(level.backColor());
                nameTV.setBackgroundColor(level.backColor());
            }
        }

        return view;
    }
}
