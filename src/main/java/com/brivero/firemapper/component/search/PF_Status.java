/*
 * Holds a message with a level and the time it was created, made through the constructor or the
 * level factories. It can be written as JSON or as text. Equality ignores the time.
 */
package com.brivero.firemapper.component.search;

import com.brivero.firemapper.component.map.json.PF_Date;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.Objects;

public class PF_Status {

    private final PF_StatusLevel level;
    private final String message;
    private final Date time;

    public PF_Status(PF_StatusLevel level, String message) {
        this.level = level;
        this.message = message;
        // Timestamped at construction, so each status records when it was made, not when it is
        // serialised.
        this.time = new Date();
    }

    public final static PF_Status error(String message) {
        return new PF_Status(PF_StatusLevel.Error, message);
    }

    public final static PF_Status warning(String message) {
        return new PF_Status(PF_StatusLevel.Warning, message);

    }

    public final static PF_Status info(String message) {
        return new PF_Status(PF_StatusLevel.Info, message);
    }

    public final static PF_Status success(String message) {
        return new PF_Status(PF_StatusLevel.Success, message);
    }

    public String message() {
        return message;
    }

    public PF_StatusLevel level() {
        return level;
    }

    public Date time() {
        return time;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("level", level.toString());
        // The message is written under the key "info", not "message"; readers must use that key.
        json.addProperty("info", message);
        json.add("time", PF_Date.toJson(time));
        return json;
    }

    @Override
    public String toString() {
        // For example, an Error status with message "No results" prints as "ERROR - No results".
        return level.toString().toUpperCase() + " - " + message;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        // cast to test object
        PF_Status feature = (PF_Status) obj;
        // Time is not compared, so two statuses with the same level and message made seconds apart
        // are equal.
        return feature.level == this.level && Objects.equals(feature.message, this.message);
    }
}
