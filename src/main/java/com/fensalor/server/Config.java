package com.fensalor.server;

import java.io.File;

/**
 * Server configuration.
 */
public class Config {
    /**
     * Resolve a relative name against the server home (com.fensalor.home, default the working
     * directory).
     */
    public static File getFile(String name) {
        File file = new File(name);
        if (file.isAbsolute())
            return file;
        return new File(System.getProperty("com.fensalor.home", System.getProperty("user.dir")), name);
    }
}
