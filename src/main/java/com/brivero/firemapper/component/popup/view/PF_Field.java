/*
 * Holds one immutable name and value row for the popup, together with a status level and order and
 * priority numbers. The two-string constructor infers the status from the text, and the other
 * constructors take it as given.
 */
package com.brivero.firemapper.component.popup.view;

import android.text.SpannableString;
import android.text.Spanned;

import com.brivero.firemapper.component.search.PF_StatusLevel;

public class PF_Field {

    public final String name;
    public final Spanned value;
    public final PF_StatusLevel status;
    public final int order;
    public final int priority;

    public PF_Field(String name, String value, int order, int priority) {
        // The checks are case-insensitive and run in this order: "error" in the name or value,
        // then "server" in the name or value. Either gives Error, and anything else gives Info.
        // For example, a name of "Server Status" with the value "ok" becomes Error.
        if(name != null && name.toLowerCase().contains("error")){
            this.status = PF_StatusLevel.Error;
        }else if(value != null && value.toLowerCase().contains("error")){
            this.status = PF_StatusLevel.Error;
        }else if(name != null && name.toLowerCase().contains("server")){
            this.status = PF_StatusLevel.Error;
        }else if(value != null && value.toLowerCase().contains("server")){
            this.status = PF_StatusLevel.Error;
        }else{
            this.status = PF_StatusLevel.Info;
        }
        this.name = name;
        this.value = new SpannableString(value);
        this.order = order;
        this.priority = priority;
    }

    public PF_Field(String name, String value, PF_StatusLevel status, int order, int priority) {
        this.name = name;
        // A null value stays null here, whereas the inferring constructor always wraps it.
        this.value = value == null ? null : new SpannableString(value);
        this.status = status;
        this.order = order;
        this.priority = priority;
    }

    public PF_Field(String name, Spanned value, PF_StatusLevel status, int order, int priority) {
        this.name = name;
        this.value = value;
        this.status = status;
        this.order = order;
        this.priority = priority;
    }

    @Override
    public String toString() {
        if(name != null && name.length() > 0){
            return name + ": " + value;
        }else{
            return value.toString();
        }
    }
}
