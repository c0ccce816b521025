/*
 * Collects popup fields under a named, ordered heading through chained calls. info, warning, error
 * and simulation each wrap a name and value in a field with that status and an order and priority
 * of 0. They drop the field when its value is null or empty.
 */
package com.brivero.firemapper.component.popup.view;

import com.brivero.firemapper.component.search.PF_StatusLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PF_Section {

    private final String sectionName;
    private final List<PF_Field> fields;
    private final int order;


    public PF_Section(String sectionName, int order) {
        this.sectionName = sectionName;
        fields = new ArrayList<>();
        this.order = order;
    }

    private void add(PF_Field field){
        // Skipping empty values keeps hasFields true only when some row has text. A null name is
        // allowed.
        if(field.value != null && field.value.length() > 0) {
            fields.add(field);
        }
    }

    /**
     * Fields added here skip the empty-value check that add applies. A null or empty collection
     * leaves the section unchanged.
     */
    public PF_Section addAll(Collection<PF_Field> fields){
        if(fields == null){
            return this;
        }else if(fields.size() == 0){
            return this;
        }

        this.fields.addAll(fields);

        return this;
    }

    public PF_Section simulation(String name, String value) {
        this.add(new PF_Field(name, value, PF_StatusLevel.Simulation, 0, 0));

        return this;
    }

    public PF_Section info(String name, String value) {
        this.add(new PF_Field(name, value, PF_StatusLevel.Info, 0, 0));

        return this;
    }

    public PF_Section warning(String name, String value) {
        this.add(new PF_Field(name, value, PF_StatusLevel.Warning, 0, 0));

        return this;
    }

    public PF_Section error(String name, String value) {
        this.add(new PF_Field(name, value, PF_StatusLevel.Error, 0, 0));

        return this;
    }

    public String getSectionName() {
        return sectionName;
    }

    public int getOrder(){
        return order;
    }

    public List<PF_Field> getFields() {
        return fields;
    }

    public boolean hasFields(){
        return fields.size() > 0;
    }
}
