// Stand-in for Samsung's device sound API (com.samsung.util), which no registry serves:
// it loads the clip's resource as the device does and prints what it is asked to play.
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
    private final String resource;

    public AudioClip(int type, String resource) throws IOException {
        InputStream input = AudioClip.class.getResourceAsStream(resource);
        if (input == null) {
            throw new IOException("no clip " + resource);
        }
        input.close();
        this.resource = resource;
    }

    public void play(int loops, int volume) {
        System.out.println("AudioClip: play " + resource + " loops " + loops);
    }

    public void stop() {
        System.out.println("AudioClip: stop " + resource);
    }
}
