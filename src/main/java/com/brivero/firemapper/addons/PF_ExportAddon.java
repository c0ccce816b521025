package com.brivero.firemapper.addons;

import android.content.Context;

import androidx.annotation.DrawableRes;

import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.pocketfire.action.PF_ExportAction;
import com.brivero.pocketfire.action.PF_Listener;

import java.io.OutputStream;

/**
 * Interface that allows an export to take place on a map or map item
 */
public interface PF_ExportAddon {

    /**
     * Get the file type which is handled by this exporter
     *
     * @return the export file type
     */
    String getFileType();

    /**
     * Get the file mime type
     *
     * @return the file mime type
     */
    String getMimeType();

    /**
     * Get the file extension
     *
     * @return the file extension
     */
    String getFileExtension();

    /**
     * Get a short description about the type of file that is exported
     *
     * @return the description
     */
    String getTypeDescription();

    /**
     * Get the drawable for the menu
     *
     * @param context is the context
     * @return the drawable ID
     */
    @DrawableRes
    int getMenuDrawable(Context context);

    /**
     * Get the drawable for the file
     *
     * @param context is the context
     * @return the drawable ID
     */
    @DrawableRes
    int getFileDrawable(Context context);

    /**
     * Check to see if the exporter supports a map set
     *
     * @param mapSet is the map set
     * @return true if a map set can be exported
     */
    boolean canExportMapSet(Context context, PF_MapSet mapSet);

    /**
     * Check to see if the exporter supports a feature map item
     *
     * @param mapFeature is the map feature
     * @return true if the map feature can be exported
     */
    boolean canExportFeature(Context context, PF_MapFeature mapFeature);

    /**
     * Get the export action
     *
     * @return is the export action to be used
     */
    PF_ExportAction getExportAction();

    /**
     * Writes one feature to the given stream; progress and results are reported through the
     * listener.
     */
    void exportFeature(Context context, PF_MapFeature mapFeature, OutputStream outputStream, PF_Listener listener) throws Exception;
    /**
     * Ordering value used to rank exporters against each other.
     */
    int priority();

    /**
     * Lets the organisation's feature set turn this exporter off.
     */
    boolean isEnabled(PF_AppFeatures appFeatures);
}
