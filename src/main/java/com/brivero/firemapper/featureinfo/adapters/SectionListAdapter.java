/*
 * Flattens a list of sections into one row sequence for a ListView, each section header followed
 * by its fields, and draws headers and fields with different layouts. setSections builds the flat
 * list; until it runs, getCount reports zero rows. Only field rows are enabled, so headers cannot
 * be clicked. Field rows use a layout picked once at construction from the profile's large-display
 * setting, and take their colors and background from the field's status level.
 */
package com.brivero.firemapper.featureinfo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;
import com.brivero.firemapper.component.search.PF_StatusLevel;
import com.brivero.pocketfire.profile.PF_Profile;

import java.util.ArrayList;
import java.util.List;

public class SectionListAdapter extends BaseAdapter
{
    private final Context context;
    /**
     * Holds a mix of PF_Section and PF_Field objects in display order; it stays null until
     * setSections is called.
     */
    private List<Object> items;
    private final boolean largeMode;

    public SectionListAdapter(Context context)
    {
        this.context = context;
        PF_Profile profile = PF_Profile.getInstance(context);
        // Read only once here, so a later change to the profile does not affect an adapter that
        // already exists.
        largeMode = profile.isLargeDisplay();
    }

    public void setSections(List<PF_Section> list)
    {
        // A new list replaces the old one on every call, so sections are never appended twice.
        items = new ArrayList<Object>();

        for(PF_Section s : list)
        {
            // Null sections, unnamed sections and sections with no fields are dropped, so every
            // header is followed by at least one field. Example: A with 2 fields, B with none and
            // C with 1 gives [A, a1, a2, C, c1], a count of 5.
            if(s == null || s.getSectionName() == null)
                continue;

            List<PF_Field> fields = s.getFields();
            if(fields == null || fields.size() == 0)
                continue;

            items.add(s);
            items.addAll(fields);
        }

        super.notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the ListView ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        Object value = getItem(position);
        // Only fields are enabled; section headers act as separators.
        return (value instanceof PF_Field);
    }

    @Override
    public int getCount()
    {
        if(items == null)
            return 0;

        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Relies on setSections having run; before that getCount is 0, so the ListView asks for no
        // position.
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the ID, so IDs change whenever setSections rebuilds the list.
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must match the distinct values getItemViewType returns (0 and 1), so the ListView hands
        // each row a recycled view of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        Object sectionOrField = getItem(position);

        if(sectionOrField instanceof PF_Section)
            return 0;

        if(sectionOrField instanceof PF_Field)
            return 1;

        PF_Log.e(this, "Unsupported Item Type");
        // Unknown objects are logged and treated as section rows.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Object sectionOrField = getItem(position);

        if(sectionOrField instanceof PF_Section)
            return getSectionView((PF_Section) sectionOrField, convertView, parent);

        if(sectionOrField instanceof PF_Field)
            return getFieldView((PF_Field) sectionOrField, convertView, parent);

        return null;
    }

    private View getSectionView(PF_Section section, View convertView, ViewGroup parent)
    {
        // A convertView passed in here came from another section row, thanks to the view types, so
        // it already has tvSection.
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.section_item, parent, false);
        }

        TextView tvSection = convertView.findViewById(R.id.tvSection);
        String text = section.getSectionName();
        tvSection.setText(text.toUpperCase());
        return convertView;
    }

    private View getFieldView(PF_Field field, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Both field layouts must provide tvField and tvValue, which are looked up below
            // whichever one was inflated.
            if(largeMode)
                convertView = inflater.inflate(R.layout.large_field_item, parent, false);
            else
                convertView = inflater.inflate(R.layout.field_item, parent, false);
        }

        TextView tvField = convertView.findViewById(R.id.tvField);
        tvField.setText(field.name);

        TextView tvValue = convertView.findViewById(R.id.tvValue);
        tvValue.setText(field.value);

        PF_StatusLevel level = field.status;

        if(level == PF_StatusLevel.Error)
        {
            convertView.setBackgroundResource(R.drawable.error);
            tvField.setTextColor(0xFF000000);
            tvValue.setTextColor(0xFFA00000);
        }
        else if(level == PF_StatusLevel.Warning)
        {
            tvField.setTextColor(0xFF000000);
            convertView.setBackgroundResource(R.drawable.warning);
            tvValue.setTextColor(0xFF904000);
        }
        else if(level == PF_StatusLevel.Simulation)
        {
            tvField.setTextColor(0xFF000000);
            convertView.setBackgroundResource(R.drawable.simulation);
            tvValue.setTextColor(0xFF4A148C);
        }
        else
        {
            tvField.setTextColor(0xFF999999);

            tvValue.setTextColor(0xFF333333);
            // Every branch sets both text colors and the background, because a recycled row keeps
            // the styling of the row it last showed; resource 0 clears a leftover status
            // background.
            convertView.setBackgroundResource(0);
        }

        return convertView;
    }
}
