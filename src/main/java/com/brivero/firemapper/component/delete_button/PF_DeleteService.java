/*
 * Validates a map feature on the caller's thread, then on a background thread rebuilds it as
 * deleted or restored and hands the result to the map service. The concrete feature type picks the
 * builder that does the work. Each builder also gets the current track from the track service.
 * Failed checks throw to the caller. Failures inside the thread are shown in an error dialog
 * instead, because by then the caller has already returned. The one instance holds only the
 * application context, which both background threads use.
 */
package com.brivero.firemapper.component.delete_button;

import android.content.Context;

import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapAreaBuilder;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPhotoBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;

public class PF_DeleteService {

    //Singleton Instance
    private static PF_DeleteService DELETE_SERVICE;

    //App Context
    private final Context _appContext;

    //Singleton Instantiator
    private PF_DeleteService(Context context) {
        // Stores the application context rather than the one passed in, so the shared instance
        // does not keep an activity alive.
        _appContext = context.getApplicationContext();
    }

    //Singleton Accessor
    public static PF_DeleteService getInstance(Context context) {
        // The first call creates the instance. Later calls return that instance and ignore their
        // context argument.
        if (DELETE_SERVICE == null) {
            DELETE_SERVICE = new PF_DeleteService(context);
        }
        return DELETE_SERVICE;
    }

    /**
     * Delete Map Feature
     *
     * @param feature Map Feature to delete
     * @throws Exception Unable to delete Map Feature
     */
    public void deleteFeature(final PF_MapFeature feature) throws Exception {

        //Check feature can be deleted
        if (feature.deleted) {
            // These checks run before the thread starts, so their exceptions reach the caller of
            // deleteFeature.
            throw new Exception("Feature is already deleted!");
        }
        // canDelete is the feature's own permission check and is separate from the deleted flag
        // tested above.
        if (!feature.canDelete()) {
            throw new Exception("Feature can not be deleted!");
        }
        if (feature.getLayerInfo() == null) {
            throw new Exception("Unable to delete selected feature. Unknown layer");
        }

        //Delete on separate thread
        final Thread thread = new Thread(() -> {
            // Everything in this block runs after deleteFeature has returned, so exceptions are
            // caught below and reported through a dialog, not thrown.
            try {

                //Get My Track
                PF_Track track = PF_MyTrackService.getInstance(_appContext).getTrack();

                //Switch on feature types
                PF_MapFeature updatedFeature;
                // A feature that is none of the four handled types falls through to the
                // unsupported-type exception.
                if (feature instanceof PF_MapPoint) {

                    //Delete feature
                    PF_MapPointBuilder builder = new PF_MapPointBuilder();
                    // The builder takes the existing point and the track, and a new point is built
                    // from the builder rather than the original being marked directly.
                    builder.delete((PF_MapPoint) feature, track);

                    //Create new MapFeature
                    updatedFeature = new PF_MapPoint(builder);

                } else if (feature instanceof PF_MapLine) {

                    //Delete feature
                    PF_MapLineBuilder builder = new PF_MapLineBuilder();
                    builder.delete((PF_MapLine) feature, track);

                    //Create new MapFeature
                    updatedFeature = new PF_MapLine(builder);

                } else if (feature instanceof PF_MapPhoto) {

                    //Delete feature
                    PF_MapPhotoBuilder builder = new PF_MapPhotoBuilder();
                    builder.delete((PF_MapPhoto) feature, track);

                    //Create new MapFeature
                    updatedFeature = new PF_MapPhoto(builder);

                } else if (feature instanceof PF_MapArea) {

                    //Delete feature
                    PF_MapAreaBuilder builder = new PF_MapAreaBuilder();
                    builder.delete((PF_MapArea) feature, track);

                    //Create new MapFeature
                    updatedFeature = new PF_MapArea(builder);

                } else {
                    throw new Exception("Can not delete feature. Unsupported type");
                }

                //Update map service
                PF_MapService.getInstance(_appContext).updateFeature(updatedFeature);

            } catch (Exception ex) {
                // The dialog is given the application context, since this thread has no activity
                // of its own.
                PF_ErrorDialog.show(_appContext, "Unable to Delete", ex);
            }
        });
        thread.setName("PF_DeleteService");
        thread.start();

    }

    /**
     * Restore Map Feature
     *
     * @param feature Map Feature to restore
     * @throws Exception Unable to restore Map Feature
     */
    public void restoreFeature(final PF_MapFeature feature) throws Exception {

        //Check feature can be restored
        if (!feature.deleted) {
            // Restoring requires the opposite state to deleting: the feature must already be
            // marked deleted. canDelete is not consulted here.
            throw new Exception("Feature is not deleted!");
        }
        if (feature.getLayerInfo() == null) {
            throw new Exception("Unable to restore feature. Unknown layer");
        }

        //Restore on separate thread
        final Thread thread = new Thread(() -> {
            try {

                //Get My Track
                PF_Track track = PF_MyTrackService.getInstance(_appContext).getTrack();

                //Switch on feature types
                PF_MapFeature updatedFeature;
                // Same type dispatch as deleteFeature, calling restore on each builder instead of
                // delete.
                if (feature instanceof PF_MapPoint) {

                    //Restore feature
                    PF_MapPointBuilder builder = new PF_MapPointBuilder();
                    builder.restore((PF_MapPoint) feature, track);

                    //Create new MapFeature
                    updatedFeature = new PF_MapPoint(builder);

                } else if (feature instanceof PF_MapLine) {

                    //Restore feature
                    PF_MapLineBuilder builder = new PF_MapLineBuilder();
                    builder.restore((PF_MapLine) feature, track);

                    //Create new MapFeature
                    updatedFeature = new PF_MapLine(builder);

                } else if (feature instanceof PF_MapPhoto) {

                    //Restore feature
                    PF_MapPhotoBuilder builder = new PF_MapPhotoBuilder();
                    builder.restore((PF_MapPhoto) feature, track);

                    //Create new MapFeature
                    updatedFeature = new PF_MapPhoto(builder);

                } else if (feature instanceof PF_MapArea) {

                    //Restore feature
                    PF_MapAreaBuilder builder = new PF_MapAreaBuilder();
                    builder.restore((PF_MapArea) feature, track);

                    //Create new MapFeature
                    updatedFeature = new PF_MapArea(builder);

                } else {
                    throw new Exception("Can not restore feature. Unsupported type");
                }

                //Update map service
                PF_MapService.getInstance(_appContext).updateFeature(updatedFeature);

            } catch (Exception ex) {
                // As with deletion, a failure here surfaces only as a dialog, because
                // restoreFeature has already returned.
                PF_ErrorDialog.show(_appContext, "Unable to Restore", ex);
            }
        });
        thread.setName("PF_DeleteService");
        thread.start();
    }

}
