/*
 * Builds the popup content for a map feature: a flat list of summary fields and a list of grouped
 * detail sections. Both entry points return null unless the feature is a PF_MapFeature whose layer
 * info is present. Each then combines fields supplied by the layer info with fields of its own for
 * sync errors, timestamps, source proximity, resource and author or device data. The helpers
 * showCreated and showUpdated decide which timestamps the summary includes, and the private
 * section builders fill in the detail view.
 */
package com.brivero.firemapper.component.feature_fields;

import android.content.Context;

import com.brivero.firemapper.addons.PF_FieldAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Default;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.type.PF_ActivityType;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;
import com.brivero.firemapper.component.search.PF_StatusLevel;
import com.brivero.pocketfire.formatter.PF_ProximityFormat;
import com.brivero.pocketfire.formatter.PF_SpeedFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PF_MapFeatureFieldsComponent extends PF_Component implements PF_FieldAddon
	{

	public List<PF_Field> getSummaryFields(Context context, PF_Feature feature)
		{
		List<PF_Field>  fieldList = new ArrayList<>();

		// Non-map features and features without layer info get null rather than an empty list, so
		// callers must check for null.
		if (!(feature instanceof PF_MapFeature))
			return null;

		PF_MapFeature mapFeature = (PF_MapFeature) feature;
		PF_LayerInfo layerInfo   = mapFeature.getLayerInfo();
		if (layerInfo == null)
			return null;

		if (mapFeature.syncError != null)
			{
			// The sync error is added before the layer fields, so it comes first in list order.
			fieldList.add(new PF_Field("Sync Error", mapFeature.syncError, PF_StatusLevel.Error, 400, 1));
			}

		// Add summary fields
		List<PF_Field> layerFields = layerInfo.getSummaryFields(mapFeature);
		if (layerFields != null && layerFields.size() > 0)
			fieldList.addAll(layerFields);

		// Add created and updated fields
		DateFormat dateFormat = new SimpleDateFormat("EEE, d MMMM yyyy, HH:mm", Locale.US);

		if (showCreated(mapFeature) && mapFeature.created != null)
			{
			// The formatter uses Locale.US, so day and month names stay English whatever the
			// device locale is.
			String createdText = dateFormat.format(mapFeature.created);
			// The created row is labelled with the source's method text rather than a fixed label.
			fieldList.add(new PF_Field(mapFeature.source.method, createdText, 400, 100));
			}

		if (showUpdated(mapFeature) && mapFeature.updated != null)
			{
			String updatedText = dateFormat.format(mapFeature.updated);
			// A getAge() result below -120 marks the update as lying in the future, and it is
			// shown as an error row instead of the normal Updated row.
			if (mapFeature.getAge() < -120)
				{
				fieldList.add(new PF_Field("Last Updated", updatedText + " (Time in Future!)", PF_StatusLevel.Error, 400, 10));
				}
			else
				{
				fieldList.add(new PF_Field("Updated", updatedText, 400, 10));
				}
			}

		// Add source field
		if (!mapFeature.source.isOnSite && mapFeature.userProximity >= 0)
			{
			// A negative userProximity or an on-site source adds no row at all. Otherwise a
			// proximity of 5000 or less from a source that is not poor gives a normal row, while a
			// proximity of 6000, or any poor source, gives an error row.
			if (mapFeature.userProximity <= 5000 && !mapFeature.source.isPoor)
				fieldList.add(new PF_Field("Source", PF_ProximityFormat.withSource(mapFeature.userProximity, mapFeature.source), 20, 120));
			else
				fieldList.add(new PF_Field("Source", PF_ProximityFormat.withSource(mapFeature.userProximity, mapFeature.source), PF_StatusLevel.Error, 65, 30));
			}

		return fieldList;
		}

	public List<PF_Section> getDetailSections(Context context, PF_Feature feature)
		{
		if (!(feature instanceof PF_MapFeature))
			return null;

		PF_MapFeature mapFeature = (PF_MapFeature) feature;
		PF_LayerInfo layerInfo   = mapFeature.getLayerInfo();
		if (layerInfo == null)
			return null;

		List<PF_Section> sectionList = new ArrayList<>();

		if (mapFeature.syncError != null)
			{
			PF_Section section = new PF_Section("Map Sharing", 0);
			section.error("Sync Error", mapFeature.syncError);
			sectionList.add(section);
			}

		PF_Section layerSection = new PF_Section("Layer Information", 40);
		layerSection.info("Layer", layerInfo.getLayerName());
		sectionList.add(layerSection);

		// The version, resource and author sections are added every time, even when they end up
		// with no entries.
		sectionList.add(versionSection(mapFeature));

		PF_Section featureSection = new PF_Section("Feature Information", 20);
		featureSection.addAll(layerInfo.getDetailFields(mapFeature));
		sectionList.add(featureSection);

		sectionList.add(resourceSection(mapFeature));
		sectionList.add(authorSection(mapFeature));

		return sectionList;
		}

	private PF_Section versionSection(PF_MapFeature feature)
		{
		PF_Section section = new PF_Section("Version Information", 10);

		if (feature.shared)
			section.info("Shared Feature ID", "ID-" + feature.localID);
		if (feature.source != PF_Default.SOURCE_TYPE)
			section.info("Feature Source", feature.source.description);
		if (feature.version > 1)
			section.info("Feature Version", Short.toString(feature.version));

		DateFormat dateFormat = new SimpleDateFormat("EEE, d MMMM yyyy, HH:mm", Locale.US);
		if (feature.created != null)
			section.info("Created", dateFormat.format(feature.created));

		Date updated = feature.getUpdated();
		// Last Updated appears when created is missing, when the gap is over one minute, or when
		// the version is above 1. For example, created 10:00:00 and updated 10:00:30 at version 1
		// hides it. The date comes from getUpdated() rather than the updated field.
		if (updated != null && (feature.created == null || (updated.getTime() - feature.created.getTime()) > (1000 * 60) || feature.version > 1))
			section.info("Last Updated", dateFormat.format(updated));

		return section;
		}

	private PF_Section resourceSection(PF_MapFeature feature)
		{
		PF_Section section = new PF_Section("Resource Information", 25);

		// The name and rego rows are added without any check, so they appear even when their
		// values are empty.
		section.info("Resource Name", feature.resourceName);
		if (feature.resourceType != PF_ResourceType.None)
			section.info("Resource Type", feature.resourceType.name);
		section.info("Resource Rego", feature.resourceRego);

		return section;
		}

	private PF_Section authorSection(PF_MapFeature feature)
		{
		PF_Section section = new PF_Section("Author Information", 35);

		if (feature.userActivity != PF_ActivityType.Unknown)
			{
			// A speed above 1 is appended to a known activity. With an unknown activity the speed
			// is shown on its own row instead.
			if (feature.userSpeed > 1)
				section.info("Author Activity", feature.userActivity.name + " (" + PF_SpeedFormat.metric(feature.userSpeed) + ")");
			else
				section.info("Author Activity", feature.userActivity.name);
			}
		else
			if (feature.userSpeed > 1)
				{
				section.info("Author Speed", PF_SpeedFormat.metric(feature.userSpeed));
				}

		PF_Source source = feature.source;
		if (feature.userProximity >= 0)
			{
			// An on-site source within range adds nothing here. An out-of-range or poor source
			// still adds an error row, even when it is on site.
			if (feature.userProximity <= 5000 && !feature.source.isPoor)
				{
				if (!source.isOnSite)
					section.info("Author Proximity", PF_ProximityFormat.withSource(feature.userProximity, feature.source));
				}
			else
				section.error("Author Proximity", PF_ProximityFormat.withSource(feature.userProximity, feature.source));
			}
		// deviceName, appVersion and osVersion must be non-null, because length() is called on
		// them directly.
		if (feature.deviceName.length() > 0)
			section.info("Device Name", feature.deviceName);
		if (feature.deviceID != 0)
			section.info("Device ID", Integer.toString(feature.deviceID));
		if (feature.appVersion.length() > 0)
			section.info("App Version", feature.appVersion);
		if (feature.osVersion.length() > 0)
			section.info("OS Version", feature.osVersion);

		return section;
		}

	private boolean showCreated(PF_MapFeature feature)
		{
		return feature.created != null;
		}

	private boolean showUpdated(PF_MapFeature feature)
		{
		if (feature.updated == null)
			return false;

		if (feature.created == null)
			return true;

		// This compares references, so it only matches the same Date object. Equal times held in
		// different objects fall through and give a diff of 0, which also returns false.
		if (feature.created == feature.updated)
			return false;

		// Math.abs also measures updates stamped before creation. For example, a gap of 1500 ms in
		// either direction hides the row.
		long diff = Math.abs(feature.updated.getTime() - feature.created.getTime());

		// Don't show any updates that took place in less than 2 seconds after initial save
		return diff >= 2000;
		}

	}
