package com.quaberen.stream.Sources;

import com.quaberen.stream.DoooStream;

/**
 * Resolves through the remote service with type "StreamSB". The request and its JSON answer are
 * the same as in DoooStreamExtractor, so this only delegates.
 */
public class StreamSB {

    public static void fetch(String URL, String code, DoooStream.OnTaskCompleted callback){

        // The fourth argument is always false here; the caller's code is passed on unchanged.
        DoooStreamExtractor.fetch("StreamSB", URL, code, false, callback);

    }

}
