/*
 * Keeps one entry per map ID for maps seen in saved JSON, local and server listings and open map
 * sets. Each merge method finds the entry by ID. A new ID appends the passed info itself, while a
 * known one has its fields merged into the existing entry; the local and remote merges also OR the
 * source flags. Public methods lock the instance, and the private find relies on its callers
 * holding that lock.
 */
package com.brivero.firemapper.component.map.array;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.map.object.PF_MapInfo;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A list of maps holding at most one PF_MapInfo per map ID: merging a map already in the list
 * updates that entry instead of adding a second one. Stored as a JSON array of PF_MapInfo objects.
 */
public class PF_MapInfos implements Iterable<PF_MapInfo> {

    private final List<PF_MapInfo> _maps = new ArrayList<>();

    /**
     * Reads a JSON array of map infos. An entry that can't be read is logged and skipped, so the
     * other maps still load.
     */
    public static PF_MapInfos fromJson(JsonElement json) {
        PF_MapInfos mapInfos = new PF_MapInfos();
        // Throws if json is not an array; only failures of single entries are caught. Entries go
        // through add, not a merge, so duplicate map IDs in the JSON stay as separate entries.
        for (JsonElement element : json.getAsJsonArray()) {
            try {
                mapInfos.add(PF_MapInfo.fromJson(element));
            } catch (Exception e) {
                PF_Log.e(mapInfos, "Unable to read map info " + element, e);
            }
        }
        return mapInfos;
    }

    public synchronized JsonElement toJson() {
        JsonArray array = new JsonArray();
        for (PF_MapInfo info : _maps) {
            array.add(info.toJson());
        }
        return array;
    }

    /**
     * Adds a map read from this device, or merges it into the entry with the same map ID.
     */
    public synchronized void mergeLocal(PF_MapInfo info) {
        PF_MapInfo existing = find(info.getMapID());
        if (existing == null) {
            // The passed object itself becomes the entry, so later changes to it show in the list.
            add(info);
            return;
        }
        existing.mergeLocal(info);
        mergeSources(existing, info);
    }

    /**
     * Adds a map read from a server, or merges it into the entry with the same map ID.
     */
    public synchronized void mergeRemote(PF_MapInfo info) {
        PF_MapInfo existing = find(info.getMapID());
        if (existing == null) {
            add(info);
            return;
        }
        existing.mergeRemote(info);
        mergeSources(existing, info);
    }

    /**
     * Updates the entry for the map set's ID from the map set, adding one if there is none.
     */
    public synchronized void mergeMapSet(PF_MapSet mapSet) {
        PF_MapInfo existing = find(mapSet.getMapID());
        if (existing == null) {
            PF_MapInfo info = new PF_MapInfo();
            info.mergeMapset(mapSet);
            add(info);
            return;
        }
        // No source flags are merged for a map set.
        existing.mergeMapset(mapSet);
    }

    /**
     * True when an entry with the map ID was in the list and has been removed.
     */
    public synchronized boolean remove(PF_MapID mapID) {
        boolean removed = false;
        // Scans the whole list rather than stopping at the first match, so every entry with the ID
        // goes, including duplicates read by fromJson.
        Iterator<PF_MapInfo> iterator = _maps.iterator();
        while (iterator.hasNext()) {
            if (mapID.equals(iterator.next().getMapID())) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * A copy of the list, most recently updated map first; maps updated at the same time keep
     * their list order.
     */
    public synchronized PF_MapInfo[] sortByTimeArray() {
        List<PF_MapInfo> sorted = new ArrayList<>(_maps);
        Collections.sort(sorted, new Comparator<PF_MapInfo>() {
            @Override
            public int compare(PF_MapInfo a, PF_MapInfo b) {
                // Comparing b to a reverses the natural order, so update times 5 and 9 sort as 9
                // then 5; Collections.sort is stable, which keeps ties in list order.
                return b.getMapUpdated().compareTo(a.getMapUpdated());
            }
        });
        // A fresh array, but its elements are the stored entries, so changes to them reach the
        // list.
        return sorted.toArray(new PF_MapInfo[0]);
    }

    /**
     * Walks a copy taken when called, because add-ons fill the list on background threads while
     * the maps list reads it.
     */
    @Override
    public synchronized Iterator<PF_MapInfo> iterator() {
        return new ArrayList<>(_maps).iterator();
    }

    /**
     * Locks are reentrant, so the merge methods, which already hold the lock, can call this.
     */
    private synchronized void add(PF_MapInfo info) {
        _maps.add(info);
    }

    /**
     * Returns the first entry whose ID equals mapID, or null.
     */
    private PF_MapInfo find(PF_MapID mapID) {
        for (PF_MapInfo info : _maps) {
            if (info.getMapID().equals(mapID)) {
                return info;
            }
        }
        return null;
    }

    /**
     * One map can be known from several places at once (nearby devices, a file, a server), so the
     * entry keeps every source either copy was found in.
     */
    private static void mergeSources(PF_MapInfo existing, PF_MapInfo info) {
        // Flags are only ever set here, never cleared. Example: an entry known from the network
        // merged with a copy from a file ends with network and file true, online false.
        existing.network = existing.network || info.network;
        existing.file = existing.file || info.file;
        existing.online = existing.online || info.online;
    }
}
