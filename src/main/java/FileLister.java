/*
 * Collects the path of every file under each file-system root into one array. listFiles walks the
 * roots, and addFiles recurses into each folder, appending file paths to a single shared Vector.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

// FileFinder's twin for the Siemens file API: every file on every root, as "root/dir/name"
public final class FileLister {

    public static String[] listFiles() {
        Vector paths = new Vector();
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            addFiles((String) roots.nextElement(), paths);
        }
        String[] files = new String[paths.size()];
        paths.copyInto(files);
        return files;
    }

    private static void addFiles(String folder, Vector paths) {
        // A failure to open or list a folder drops that folder and everything under it, but keeps
        // what was already collected.
        try {
            FileConnection connection = (FileConnection) Connector.open("file:///" + folder, Connector.READ);
            // The "*" filter with true includes hidden entries; a name ending in "/" is a folder.
            Enumeration names = connection.list("*", true);
            connection.close();
            while (names.hasMoreElements()) {
                String path = folder + (String) names.nextElement();
                if (path.endsWith("/")) {
                    addFiles(path, paths);
                } else {
                    paths.addElement(path);
                }
            }
        } catch (Exception e) {
        }
    }
}
