/*
 * Application subclass for the app; adds nothing to the platform Application class.
 */
package com.brivero.firemapper;

import android.app.Application;

public class FireMapperApp extends Application {
}
