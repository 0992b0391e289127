// Stand-in for the Siemens file API (S65/S75/SL75), which no registry serves. Only the members the
// program calls; on these phones it follows JSR-75's FileConnection, so it extends that.
package com.siemens.mp.io.file;

public interface FileConnection extends javax.microedition.io.file.FileConnection {
}
