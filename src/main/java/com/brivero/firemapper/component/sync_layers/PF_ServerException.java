/*
 * Turns the error object of a JSON reply into an exception whose message is built from the
 * server's own fields. The constructor hands the object to message, which reads the text, code and
 * details through text, so a field that is missing or not a primitive falls back or is skipped.
 */
package com.brivero.firemapper.component.sync_layers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The "error" object of an ArcGIS-style JSON reply: either the whole reply's
 * {"error":{"code":..,"message":..,"details":[..]}}, or one entry's {"error":{"code":..,
 * "description":..}} inside addResults, updateResults or deleteResults. The exception message is
 * the server's own text: message (or description), the code in brackets, then each detail on its
 * own line.
 */
public class PF_ServerException extends Exception {

    /**
     * A result can report success false without an error object, so a null error gives a general
     * message.
     */
    public PF_ServerException(final JsonObject error) {
        super(message(error));
    }

    private static String message(final JsonObject error) {
        if (error == null) {
            return "Server returned an error.";
        }
        final StringBuilder message = new StringBuilder();
        String text = text(error.get("message"));
        if (text == null) {
            text = text(error.get("description"));
        }
        // With neither message nor description the general text is used, so the message never
        // starts empty and the code can still follow it.
        message.append(text != null ? text : "Server returned an error.");

        // The code is read with getAsString, so a numeric code such as 400 is appended as " (400)"
        // after the text.
        final String code = text(error.get("code"));
        if (code != null) {
            message.append(" (").append(code).append(")");
        }

        final JsonElement details = error.get("details");
        if (details != null && details.isJsonArray()) {
            for (JsonElement detail : details.getAsJsonArray()) {
                final String line = text(detail);
                // Details that are not primitives or are empty strings add nothing, so the message
                // gets no blank lines.
                if (line != null && line.length() > 0) {
                    message.append("\n").append(line);
                }
            }
        }
        return message.toString();
    }

    /**
     * Only primitives give text; JSON null, objects and arrays count as absent.
     */
    private static String text(final JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        return element.getAsString();
    }
}
