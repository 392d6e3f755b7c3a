// Picks the recorded voice incident reports ("incidentReport_….awb") out of the cache directory.
package storage;

import java.io.File;
import java.io.FileFilter;

public final class RecordingFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        final String name = file.getName();
        // isFile leaves out directories with a matching name; the name match is case-sensitive.
        return file.isFile() && name.startsWith("incidentReport_") && name.endsWith(".awb");
    }
}
