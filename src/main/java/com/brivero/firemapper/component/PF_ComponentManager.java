/*
 * Keeps one static registry of component instances and lets callers pull out the ones implementing
 * a given addon interface. The array is built once, during class initialisation, so each component
 * exists as a single shared instance for as long as the class stays loaded. getAddons hands back
 * those same objects, not new ones. Lookups scan the array in its declared order, so matches come
 * back in registry order. The class holds no other state and cannot be instantiated.
 */
package com.brivero.firemapper.component;

import com.brivero.firemapper.component.accuracy.PF_AccuracyComponent;
import com.brivero.firemapper.component.adsb_tracks.PF_ADSBTracksComponent;
import com.brivero.firemapper.component.area_editor.PF_AreaEditorComponent;
import com.brivero.firemapper.component.area_fields.PF_AreaFieldsComponent;
import com.brivero.firemapper.component.aus_map.PF_AusMapComponent;
import com.brivero.firemapper.component.bluetooth_provider.PF_BluetoothGPSComponent;
import com.brivero.firemapper.component.call.PF_CallComponent;
import com.brivero.firemapper.component.camera.PF_CameraComponent;
import com.brivero.firemapper.component.completed_button.PF_CompletedButtonComponent;
import com.brivero.firemapper.component.confirmed_button.PF_ConfirmedButtonComponent;
import com.brivero.firemapper.component.damaged_button.PF_DamagedButtonComponent;
import com.brivero.firemapper.component.delete_button.PF_DeleteButtonComponent;
import com.brivero.firemapper.component.destroyed_button.PF_DestroyedButtonComponent;
import com.brivero.firemapper.component.download.PF_DownloadComponent;
import com.brivero.firemapper.component.download_button.PF_DownloadButtonComponent;
import com.brivero.firemapper.component.editor.PF_EditorComponent;
import com.brivero.firemapper.component.email_button.PF_EmailButtonComponent;
import com.brivero.firemapper.component.embedded_layer.PF_EmbeddedLayerComponent;
import com.brivero.firemapper.component.export_csv.PF_ExportCSVComponent;
import com.brivero.firemapper.component.export_geojson.PF_ExportGeoJsonComponent;
import com.brivero.firemapper.component.export_gpx.PF_ExportGPXComponent;
import com.brivero.firemapper.component.export_image.PF_ExportImageComponent;
import com.brivero.firemapper.component.export_kml.PF_ExportKMLComponent;
import com.brivero.firemapper.component.export_kmz.PF_ExportKMZComponent;
import com.brivero.firemapper.component.export_pdf.PF_ExportPDFComponent;
import com.brivero.firemapper.component.export_photo.PF_ExportPhotoComponent;
import com.brivero.firemapper.component.export_zip.PF_ExportZipComponent;
import com.brivero.firemapper.component.extents_button.PF_ExtentsButtonComponent;
import com.brivero.firemapper.component.feature_bar.PF_FeatureBarComponent;
import com.brivero.firemapper.component.feature_fields.PF_MapFeatureFieldsComponent;
import com.brivero.firemapper.component.feature_layer.PF_FeatureLayerComponent;
import com.brivero.firemapper.component.flip_button.PF_FlipButtonComponent;
import com.brivero.firemapper.component.google_search.PF_GoogleSearchComponent;
import com.brivero.firemapper.component.gps_provider.PF_InternalGPSComponent;
import com.brivero.firemapper.component.import_geojson.PF_ImportGeoJsonComponent;
import com.brivero.firemapper.component.import_gpx.PF_ImportGPXComponent;
import com.brivero.firemapper.component.import_kml.PF_ImportKMLComponent;
import com.brivero.firemapper.component.import_kmz.PF_ImportKMZComponent;
import com.brivero.firemapper.component.import_pdf.PF_ImportPDFComponent;
import com.brivero.firemapper.component.importer.PF_ImportComponent;
import com.brivero.firemapper.component.label.PF_LabelComponent;
import com.brivero.firemapper.component.lat_lng.PF_LatLngComponent;
import com.brivero.firemapper.component.layer.PF_LayersComponent;
import com.brivero.firemapper.component.license.PF_LicenseComponent;
import com.brivero.firemapper.component.line_editor.PF_LineEditorComponent;
import com.brivero.firemapper.component.line_fields.PF_LineFieldsComponent;
import com.brivero.firemapper.component.link.PF_LinkComponent;
import com.brivero.firemapper.component.local_maps.PF_LocalMapsComponent;
import com.brivero.firemapper.component.location.PF_LocationComponent;
import com.brivero.firemapper.component.location_dot.PF_LocationDotComponent;
import com.brivero.firemapper.component.log.PF_LogComponent;
import com.brivero.firemapper.component.map.PF_MapComponent;
import com.brivero.firemapper.component.map_bar.PF_MapBarComponent;
import com.brivero.firemapper.component.map_markers.PF_MapMarkersComponent;
import com.brivero.firemapper.component.map_overlay.PF_MapOverlayComponent;
import com.brivero.firemapper.component.map_search.PF_MapSearchComponent;
import com.brivero.firemapper.component.maps.PF_MapsComponent;
import com.brivero.firemapper.component.menu_button.PF_MenuButtonComponent;
import com.brivero.firemapper.component.message.PF_MessageComponent;
import com.brivero.firemapper.component.my_track.PF_MyTrackComponent;
import com.brivero.firemapper.component.navigate_button.PF_NavigateButtonComponent;
import com.brivero.firemapper.component.network.PF_NetworkComponent;
import com.brivero.firemapper.component.network_provider.PF_NetworkGPSComponent;
import com.brivero.firemapper.component.network_tracks.PF_NetworkTracksComponent;
import com.brivero.firemapper.component.nz_topo_layer.PF_NZTopoLayerComponent;
import com.brivero.firemapper.component.nztm.PF_NZTMComponent;
import com.brivero.firemapper.component.offline_maps.PF_OfflineMapsComponent;
import com.brivero.firemapper.component.online_tracks.PF_OnlineTracksComponent;
import com.brivero.firemapper.component.option_button.PF_OptionButtonComponent;
import com.brivero.firemapper.component.organisation.PF_OrganisationComponent;
import com.brivero.firemapper.component.point_editor.PF_PointEditorComponent;
import com.brivero.firemapper.component.popup.PF_PopupComponent;
import com.brivero.firemapper.component.preview.PF_PreviewComponent;
import com.brivero.firemapper.component.proposed_button.PF_ProposedButtonComponent;
import com.brivero.firemapper.component.recording.PF_RecordComponent;
import com.brivero.firemapper.component.recording_backup.PF_RecordBackupComponent;
import com.brivero.firemapper.component.recording_button.PF_RecordButtonComponent;
import com.brivero.firemapper.component.recording_notify.PF_RecordNotifyComponent;
import com.brivero.firemapper.component.restore.PF_RestoreComponent;
import com.brivero.firemapper.component.retardant_coverage.PF_RetardantCoverageComponent;
import com.brivero.firemapper.component.romer.PF_RomerComponent;
import com.brivero.firemapper.component.rotate_button.PF_RotateButtonComponent;
import com.brivero.firemapper.component.search.PF_SearchComponent;
import com.brivero.firemapper.component.sharing.PF_SharingComponent;
import com.brivero.firemapper.component.sync_button.PF_SyncButtonComponent;
import com.brivero.firemapper.component.sync_layers.PF_SyncLayersComponent;
import com.brivero.firemapper.component.text_button.PF_TextButtonComponent;
import com.brivero.firemapper.component.toolbar.PF_ToolbarComponent;
import com.brivero.firemapper.component.track_fields.PF_TrackFieldsComponent;
import com.brivero.firemapper.component.track_render.PF_TracksRenderComponent;
import com.brivero.firemapper.component.tracking.PF_TrackingComponent;
import com.brivero.firemapper.component.tracks.PF_TracksComponent;
import com.brivero.firemapper.component.unconfirmed_button.PF_UnconfirmedButtonComponent;
import com.brivero.firemapper.component.undamaged_button.PF_UndamagedButtonComponent;
import com.brivero.firemapper.component.upload.PF_UploadComponent;
import com.brivero.firemapper.component.upload_notify.PF_UploadNotifyComponent;
import com.brivero.firemapper.component.utm.PF_UTMComponent;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Static-only holder whose only public entry point is getAddons, which reads the components array.
 */
public class PF_ComponentManager
{
	/**
	 * Fixed registry of component instances, each created here in the static initialiser.
	 * getAddons returns matches in this order, so moving an entry changes which addon a caller
	 * sees first. Because the array is filled during class initialisation, every component
	 * constructor runs on the first use of PF_ComponentManager; a constructor that throws makes
	 * the class fail to initialise. A new component is registered by adding an instance here. A
	 * component implementing several addon interfaces is returned by each matching getAddons call.
	 */
	private static final PF_Component[] components = new PF_Component[]
	{
		new PF_AccuracyComponent(),
		new PF_AusMapComponent(),
		new PF_AreaEditorComponent(),
		new PF_AreaFieldsComponent(),
		new PF_BluetoothGPSComponent(),
		new PF_CameraComponent(),
		new PF_ConfirmedButtonComponent(),
		new PF_CompletedButtonComponent(),
		new PF_DamagedButtonComponent(),
		new PF_DeleteButtonComponent(),
		new PF_DestroyedButtonComponent(),
		new PF_DownloadComponent(),
		new PF_DownloadButtonComponent(),
		new PF_EditorComponent(),
		new PF_EmailButtonComponent(),
		new PF_EmbeddedLayerComponent(),
		new PF_ExportCSVComponent(),
		new PF_ExportGeoJsonComponent(),
		new PF_ExportGPXComponent(),
		new PF_ExportImageComponent(),
		new PF_ExportKMLComponent(),
		new PF_ExportKMZComponent(),
		new PF_ExportPDFComponent(),
		new PF_ExportPhotoComponent(),
		new PF_ExportZipComponent(),
		new PF_ExtentsButtonComponent(),
		new PF_FeatureBarComponent(),
		new PF_MapFeatureFieldsComponent(),
		new PF_FeatureLayerComponent(),
		new PF_FlipButtonComponent(),
		new PF_ADSBTracksComponent(),
		new PF_GoogleSearchComponent(),
		new PF_InternalGPSComponent(),
		new PF_ImportComponent(),
		new PF_ImportGPXComponent(),
		new PF_ImportGeoJsonComponent(),
		new PF_ImportKMLComponent(),
		new PF_ImportKMZComponent(),
		new PF_ImportPDFComponent(),
		new PF_LatLngComponent(),
		new PF_LabelComponent(),
		new PF_LayersComponent(),
		new PF_LicenseComponent(),
		new PF_LineEditorComponent(),
		new PF_LineFieldsComponent(),
		new PF_MapOverlayComponent(),
		new PF_LinkComponent(),
		new PF_LocalMapsComponent(),
		new PF_LogComponent(),
		new PF_LocationComponent(),
		new PF_LocationDotComponent(),
		new PF_NetworkComponent(),
		new PF_NetworkGPSComponent(),
		new PF_NetworkTracksComponent(),
		new PF_NZTopoLayerComponent(),
		new PF_NZTMComponent(),
		new PF_MapComponent(),
		new PF_MapBarComponent(),
		new PF_MapSearchComponent(),
		new PF_MapsComponent(),
		new PF_MenuButtonComponent(),
		new PF_MessageComponent(),
		new PF_OfflineMapsComponent(),
		new PF_OnlineTracksComponent(),
		new PF_OptionButtonComponent(),
		new PF_OrganisationComponent(),
		new PF_CallComponent(),
		new PF_PointEditorComponent(),
		new PF_MapMarkersComponent(),
		new PF_NavigateButtonComponent(),
		new PF_PopupComponent(),
		new PF_PreviewComponent(),
		new PF_ProposedButtonComponent(),
		new PF_RecordComponent(),
		new PF_RecordBackupComponent(),
		new PF_RecordButtonComponent(),
		new PF_RecordNotifyComponent(),
		new PF_RetardantCoverageComponent(),
		new PF_RotateButtonComponent(),
		new PF_RomerComponent(),
		new PF_SearchComponent(),
		new PF_SharingComponent(),
		new PF_SyncLayersComponent(),
		new PF_SyncButtonComponent(),
		new PF_TracksComponent(),
		new PF_TrackFieldsComponent(),
		new PF_TextButtonComponent(),
		new PF_ToolbarComponent(),
		new PF_TrackingComponent(),
		new PF_TracksRenderComponent(),
		new PF_UnconfirmedButtonComponent(),
		new PF_UndamagedButtonComponent(),
		new PF_RestoreComponent(),
		new PF_UploadComponent(),
		new PF_UploadNotifyComponent(),
		new PF_UTMComponent(),
		new PF_MyTrackComponent()
	};

	/**
	 * Private constructor prevents instances, so the class offers only static access.
	 */
	private PF_ComponentManager()
	{

	}

	/**
	 * Lists all addons of a particular type.
	 * @param addonClass The addon class to search from,
	 * @param <T> The addon type.
	 * @return A list of all addons of the type.
	 */
	public static <T> T[] getAddons(Class<T> addonClass)
	{
		// Matches are collected in a list first because their count is unknown until the whole
		// array has been scanned; the list keeps registry order.
		final List<T> addons = new ArrayList<>();
		// Linear scan over all registered components on every call, with nothing cached, so a
		// caller needing the result repeatedly can keep the returned array. The array is private
		// and only read in this class, so concurrent calls simply read it.
		for (PF_Component component : components)
		{
			// isInstance accepts the class itself, its subclasses and any implementation of an
			// interface, so a broader type gives a broader set. For example,
			// getAddons(PF_Component.class) returns every registered component.
			if (addonClass.isInstance(component))
			{
				// This unchecked cast cannot fail because isInstance has just confirmed the type.
				// The list holds the shared registry instance, not a copy.
				addons.add((T) component);
			}
		}

		// Array.newInstance creates an array whose runtime component type is addonClass, so the
		// result really is a T[]. A plain Object[] would throw ClassCastException when assigned to
		// a typed array variable. Sizing it to addons.size() lets toArray fill it in place. With
		// no matches the caller gets a zero-length array rather than null. For example, if three
		// registered components implemented PF_MessageAddon, getAddons(PF_MessageAddon.class)
		// would return a PF_MessageAddon[3] in registry order.
		return addons.toArray((T[]) Array.newInstance(addonClass, addons.size()));
	}
}
