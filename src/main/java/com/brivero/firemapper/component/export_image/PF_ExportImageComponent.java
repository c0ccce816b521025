/*
 * Renders the whole map set as one JPEG image and offers that as an export addon for map sets
 * only. exportImage stacks drawing calls on a single PF_MapRender: background, optional base
 * tiles, areas, lines, photos and points, then the optional legend and grid, a border, and finally
 * the image written to the stream. The PF_PageOptions passed in choose the projection, base layer,
 * legend and grid. Single-feature export and the menu icon are not supported and throw.
 */
package com.brivero.firemapper.component.export_image;

import android.content.Context;

import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ExportAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.export_pdf.PF_PageOptions;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.action.PF_ExportAction;
import com.brivero.pocketfire.action.PF_ImageAction;
import com.brivero.pocketfire.action.PF_Listener;
import com.brivero.pocketfire.writter.image.PF_Legend;
import com.brivero.pocketfire.writter.image.PF_MapRender;

import java.io.OutputStream;

public class PF_ExportImageComponent extends PF_Component implements PF_ExportAddon {


    @Override
    public PF_ExportAction getExportAction() {
        // Unlike the other methods, this returns a new PF_ImageAction built with no reference to
        // this component.
        return new PF_ImageAction();
    }

    @Override
    public int getMenuDrawable(Context context) {
        // Callers must not ask this addon for a menu icon; it throws instead of returning a
        // resource.
        throw new IllegalStateException("Not Supported");
    }

    @Override
    public boolean isEnabled(PF_AppFeatures appFeatures) {
        return appFeatures.exportImage();
    }


    @Override
    public boolean canExportFeature(Context context, PF_MapFeature feature) {
        // Single features are never offered, so callers that check this first never reach
        // exportFeature's exception.
        return false;
    }

    @Override
    public void exportFeature(Context context, PF_MapFeature feature, OutputStream outputStream, PF_Listener listener) throws Exception {
        throw new Exception("Not Supported");
    }

    @Override
    public boolean canExportMapSet(Context context, PF_MapSet mapSet) {
        return true;
    }

    public void exportImage(Context context, PF_MapSet mapSet, OutputStream outputStream, PF_Listener listener, PF_PageOptions options) {
        // The legend data is built once from the page projection and reused by both the point and
        // line type legend calls below.
        PF_Legend legendCache = new PF_Legend()
                .fromProjection(context, options.projection);
        PF_MapRender pageBuilder = new PF_MapRender(context, options.showLegend, true, options.projection,2.0f)
                .listener(listener)
                .drawBackground();
        if (options.baseLayer != null) {
            // The zoom is cast to int, dropping the fraction, e.g. a zoom of 14.7 draws tiles at
            // level 14.
            pageBuilder.drawTiles(options.baseLayer, (int)options.projection.getZoom(), false);
        }
        // Features are drawn areas first and points last, each pass after the base tiles.
        pageBuilder.drawAreas(null, 0.4f);
        pageBuilder.drawLines(null, 0.4f);
        pageBuilder.drawPhotos(null, 0.4f, false);
        pageBuilder.drawPoints(null, 0.4f, false);
        if (options.showLegend) {
           // The organisation config is looked up only when a legend is shown, for the
           // organisation entry at its end.
           PF_OrganisationService organisationService = PF_OrganisationService.getInstance(context);
           PF_ConfigFile configFile = organisationService.getConfigFile();
            pageBuilder.drawLegendMapName(mapSet.getTitle());
            pageBuilder.drawLegendDate();
            pageBuilder.drawLegendMapNotes(mapSet.getMapNotes());
            pageBuilder.drawLegendPointsTypes(legendCache);
            pageBuilder.drawLegendLineTypes(legendCache);
            pageBuilder.drawLegendScale();
            pageBuilder.drawLegendAppInfo();
            pageBuilder.drawLegendOrganisation(configFile);
        }
        if (options.showGrid) {
            pageBuilder.drawGrid(true, true);
        }
        // The border is drawn after the grid and legend, just before the finished image goes to
        // the stream.
        pageBuilder.drawBorder();
        pageBuilder.toStream(outputStream);
    }


    @Override
    public int getFileDrawable(Context context) {
        return R.drawable.street_image_file;
    }

    @Override
    public String getFileExtension() {
        return "jpg";
    }

    @Override
    public String getFileType() {
        return "Map Image";
    }

    @Override
    public String getMimeType() {
        return "image/jpg";
    }

    @Override
    public String getTypeDescription() {
        return "Save a map image of the map for viewing and printing";
    }

    @Override
    public int priority() {
        // Ordering value 50, compared with 40 for the GPX export.
        return 50;
    }

}
