/*
 * Fans a status message out to every message addon that the component manager returns. The four
 * level helpers wrap the text in a PF_Status of that level and pass it to show. show calls each
 * addon's onMessageShow, and hide calls each addon's onMessageHide. An addon that throws is logged
 * and skipped, so the remaining addons are still reached.
 */
package com.brivero.firemapper.component.message;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_MessageAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.search.PF_Status;

/**
 * helper class to show status messages through all registered message addons
 */
public class PF_MessageService {
    // we want this to be a static helper with only static methods
    private PF_MessageService() {
    }

    public static void success(String message) {
        show(PF_Status.success(message));
    }

    public static void info(String message) {
        show(PF_Status.info(message));
    }

    public static void warning(String message) {
        show(PF_Status.warning(message));
    }

    public static void error(String message) {
        show(PF_Status.error(message));
    }

    /**
     * Every addon gets the same status object, in the order getAddons returns them. With no addons
     * registered, nothing happens.
     */
    public static void show(PF_Status status) {
        for (PF_MessageAddon messageAddon : PF_ComponentManager.getAddons(PF_MessageAddon.class)) {
            try {
                messageAddon.onMessageShow(status);
            } catch (Exception exception) {
                PF_Log.e(messageAddon, exception);
            }
        }
    }

    public static void hide() {
        for (PF_MessageAddon messageAddon : PF_ComponentManager.getAddons(PF_MessageAddon.class)) {
            try {
                messageAddon.onMessageHide();
            } catch (Exception exception) {
                PF_Log.e(messageAddon, exception);
            }
        }
    }
}
