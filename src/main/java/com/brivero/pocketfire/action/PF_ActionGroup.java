/*
 * Named, ordered collection of export actions; addAction appends and returns the group itself so
 * calls can be chained.
 */
package com.brivero.pocketfire.action;

import java.util.ArrayList;
import java.util.List;

public class PF_ActionGroup {
    private String groupName;
    private List<PF_ExportAction> actionList;

    public PF_ActionGroup(final String groupName) {
        this.groupName = groupName;
        actionList = new ArrayList<>();

    }

    /**
     * Returns the live list, so changes made by callers alter the group itself.
     */
    public List<PF_ExportAction> getActionList() {
        return actionList;
    }

    public PF_ActionGroup addAction(final PF_ExportAction action) {
        actionList.add(action);
        return this;
    }

    public String getGroupName() {
        return groupName;
    }
}
