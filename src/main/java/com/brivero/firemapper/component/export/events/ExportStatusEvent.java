package com.brivero.firemapper.component.export.events;

import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_ExportAction;

/**
 * This Event can have a status object which indicates the {@link com.brivero.firemapper.component.search.PF_StatusLevel} and the message to display.
 */
public class ExportStatusEvent
    {
    /**
     * The action may be null, which the export screen takes to mean the export has finished and
     * the list should return.
     */
    final PF_Status status;
    final PF_ExportAction action;

    public ExportStatusEvent(PF_Status status, PF_ExportAction action)
        {
        this.status = status;
        this.action = action;
        }

    public PF_Status getStatus()
        {
        return status;
        }

    public PF_ExportAction getAction()
        {
        return action;
        }
    }
