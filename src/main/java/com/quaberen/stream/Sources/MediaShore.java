package com.quaberen.stream.Sources;

import com.quaberen.stream.DoooStream;

/**
 * MediaShore runs the same "/api/source/<id>" API as Fembed on its own host, so this only
 * delegates.
 */
public class MediaShore {

    public static void fetch(String URL, DoooStream.OnTaskCompleted callback){

        // Fembed's result reaches the same callback, with the MediaShore link as referer.
        Fembed.fetch(URL, callback);

    }

}
