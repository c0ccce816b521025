/*
 * File filter that accepts a file only when its name begins with PF_MapSet_, whether it is a file
 * or a directory.
 */
package com.brivero.firemapper.component.local_maps;

import java.io.File;
import java.io.FileFilter;

class PF_MapFileFilter implements FileFilter {

    final PF_MapMigration migration;

    PF_MapFileFilter(PF_MapMigration migration) {
        this.migration = migration;
    }

    @Override
    public boolean accept(File file) {
        return file.getName().startsWith("PF_MapSet_");
    }
}
