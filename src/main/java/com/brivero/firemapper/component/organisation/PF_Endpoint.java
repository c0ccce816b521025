/*
 * Pairs a login server URL with a regular expression that decides which access codes that server
 * accepts.
 */
package com.brivero.firemapper.component.organisation;

import java.net.URL;
import java.util.regex.Pattern;

public class PF_Endpoint {
    private final URL _endpoint;
    private final Pattern _format;

    public PF_Endpoint(final URL endpoint, final Pattern format){
        _endpoint = endpoint;
        _format = format;
    }

    public boolean checkAccessCode(final String accessCode){
        // find matches anywhere in the code unless the pattern is anchored.
        return _format.matcher(accessCode).find();
    }

    public URL getEndPoint(){
        return _endpoint;
    }
}
