/*
 * Collects what a search produced: matching map features, extracted fields and status messages.
 * Its methods return the same object so calls can be chained. Blank messages and null fields or
 * features are skipped. submit passes the results to the search's listener only when at least one
 * feature was added.
 */
package com.brivero.firemapper.component.search;

import com.brivero.firemapper.component.map.object.PF_MapFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PF_SearchResults {

    /**
     * title and description are public and mutable, unlike the final lists, and start as null.
     */
    public String title;
    public String description;
    public final PF_Search search;
    public final List<PF_MapFeature> results;
    public final List<PF_SearchField> fields;
    public final List<PF_Status> messages;

    public PF_SearchResults(PF_Search search) {
        this.search = search;
        results = new ArrayList<>();
        fields = new ArrayList<>();
        messages = new ArrayList<>();
    }

    public PF_SearchResults error(String message) {
        if (message != null && message.length() > 0) {
            messages.add(PF_Status.error(message));
        }
        return this;
    }

    public PF_SearchResults warning(String message) {
        if (message != null && message.length() > 0) {
            messages.add(PF_Status.warning(message));
        }
        return this;
    }

    public PF_SearchResults field(PF_SearchFieldType fieldType, String value) {
        field(new PF_SearchField(fieldType, value));
        return this;
    }

    public PF_SearchResults field(PF_SearchField field) {
        if (field != null) {
            fields.add(field);
        }
        return this;
    }

    public PF_SearchResults add(PF_MapFeature feature) {
        if (feature != null) {
            results.add(feature);
        }
        return this;
    }

    public PF_SearchResults addAll(Collection<? extends PF_MapFeature> features) {
        results.addAll(features);
        return this;
    }

    public void submit() {
        // Results with only fields or messages and no features never reach the listener; for
        // example, error("No match").submit() delivers nothing.
        if (results.size() > 0) {
            search.complete(this);
        }
    }

    public int count() {
        return results.size();
    }
}
