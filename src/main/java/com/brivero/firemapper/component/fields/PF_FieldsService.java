package com.brivero.firemapper.component.fields;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_FieldAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Services to manage the fields of a feature
 */

public class PF_FieldsService {


	/**
	 * Gets a list of fields that are used to display a feature to the user
	 * @param context Active context for the app
	 * @param feature The feature to provide details summary for
	 * @param maxFields The maximum number of fields to return
	 *                  If 0, all of the fields are returned
	 * @return ArrayList of each of the fields to display
	 */
	public static List<PF_Field> getSummaryFields(Context context, PF_Feature feature, int maxFields) {

		List<PF_Field> fields = new ArrayList<>();

		List<PF_FieldAddon> addons = java.util.Arrays.asList(PF_ComponentManager.getAddons(PF_FieldAddon.class));

		// Each addon is queried separately, so one addon that throws is logged and skipped instead
		// of emptying the whole summary.
		for (PF_FieldAddon field : addons) {
			try {
				List<PF_Field> addonFields = field.getSummaryFields(context, feature);

				if (addonFields != null && addonFields.size() > 0) {
					for (PF_Field addonField : addonFields) {
						// Null or empty values are dropped before the limit is applied, so blank
						// fields never take up one of the maxFields slots.
						if (addonField.value != null && addonField.value.length() != 0) {
							fields.add(addonField);
						}
					}
				}
			} catch (Exception e) {
				PF_Log.e(field, "Unable to get summary fields for feature", e);
			}
		}

		//Now sort the fields entirely by priority
		Collections.sort(fields, new Comparator<PF_Field>() {
			@Override
			public int compare(PF_Field f1, PF_Field f2) {
				// Lower priority values sort first and are the ones kept when trimming.
				// Collections.sort is stable, so ties keep addon order.
				return f1.priority - f2.priority;
			}
		});

		if (maxFields != 0) {
			//Now remove over the max fields number
			while (fields.size() > maxFields) {
				// Removing at index maxFields repeatedly trims the tail. For example, 7 fields
				// with a limit of 4 removes index 4 three times.
				fields.remove(maxFields);
			}
		}

		//Finally sort the remaining fields by order
		Collections.sort(fields, (f1, f2) -> f1.order - f2.order);

		return fields;
	}

	/**
	 * Returns all the detail sections for a feature
	 * @param context Active context for the app
	 * @param feature The feature to render the details sections for
	 * @return List of all the details sections
	 */
	public static List<PF_Section> getDetailSections(Context context, PF_Feature feature)
	{
		List<PF_FieldAddon> addons = java.util.Arrays.asList(PF_ComponentManager.getAddons(PF_FieldAddon.class));

		List<PF_Section> sections = new ArrayList<>();

		for (PF_FieldAddon field : addons) {
			try {
				List<PF_Section> addonSections = field.getDetailSections(context, feature);

				if (addonSections != null && addonSections.size() > 0) {
					sections.addAll(addonSections);
				}
			} catch (Exception e) {
				PF_Log.e(field, "Unable to get detail fields for feature", e);
			}
		}

		// An empty result is logged and returned as an empty list, never null.
		if(sections.size() == 0)
		{
			PF_Log.e("PF_FieldsService", "No sections to display for feature");
			return sections;
		}

		Collections.sort(sections, new Comparator<PF_Section>() {
			@Override
			public int compare(PF_Section o1, PF_Section o2) {
				// Sections are ordered ascending by getOrder. Ties keep the order in which the
				// addons supplied them.
				return o1.getOrder() - o2.getOrder();
			}
		});

		return sections;
	}
}
