/*
 * Supplies, for one feature, the sections for its detail view and the fields for its summary, both
 * as lists.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;

import java.util.List;

public interface PF_FieldAddon {
    List<PF_Section> getDetailSections(Context context, PF_Feature feature);
    List<PF_Field> getSummaryFields(Context context, PF_Feature feature);
}
