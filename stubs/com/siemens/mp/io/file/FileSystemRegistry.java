// Stand-in for the Siemens file API, which no registry serves: the roots of the emulator's file system.
package com.siemens.mp.io.file;

import java.util.Enumeration;

public class FileSystemRegistry {

    public static Enumeration listRoots() {
        return javax.microedition.io.file.FileSystemRegistry.listRoots();
    }
}
