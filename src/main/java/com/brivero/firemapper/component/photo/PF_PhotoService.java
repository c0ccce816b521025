/*
 * Asks each PF_PhotoAddon, in the order PF_ComponentManager returns them, whether it has a photo
 * for a map photo, and fetches the first bitmap any addon supplies. hasPhoto logs failures instead
 * of throwing them, while getPhoto lets them reach the caller.
 */
package com.brivero.firemapper.component.photo;

import android.content.Context;
import android.graphics.Bitmap;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_PhotoAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.pocketfire.action.PF_Listener;

public class PF_PhotoService {
    public static boolean hasPhoto(Context context, PF_MapPhoto thumbnail) {
        try {
            var photoAddons = PF_ComponentManager.getAddons(PF_PhotoAddon.class);
            for (var photoAddon : photoAddons) {
                // The search stops at the first addon that answers yes. An exception from any
                // addon ends the search, and the method returns false.
                if (photoAddon.hasPhoto(context, thumbnail)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            PF_Log.e("PhotoService", ex);
        }
        return false;
    }

    public static Bitmap getPhoto(Context context, PF_MapPhoto thumbnail, PF_Listener listener) throws Exception {
        var photoAddons = PF_ComponentManager.getAddons(PF_PhotoAddon.class);

        for (var photoAddon : photoAddons) {
            var photo = photoAddon.getPhoto(context, thumbnail, listener);
            // A null bitmap moves the search on to the next addon. If no addon supplies a bitmap,
            // or there are no addons, the method returns null.
            if (photo != null) {
                return photo;
            }
        }
        return null;
    }
}
