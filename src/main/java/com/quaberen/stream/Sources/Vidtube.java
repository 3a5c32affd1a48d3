package com.quaberen.stream.Sources;

import com.quaberen.stream.DoooStream;

/**
 * Resolves through the remote service with type "vidtube". The request and its JSON answer are
 * the same as in DoooStreamExtractor, so this only delegates. "dl=1" is sent when download is
 * true.
 */
public class Vidtube {

    public static void fetch(String URL, boolean download, String code, DoooStream.OnTaskCompleted callback){

        // The arguments go in as type, URL, code, download, an order that differs from this
        // method's own.
        DoooStreamExtractor.fetch("vidtube", URL, code, download, callback);

    }

}
