/*
 * A file chooser filter that accepts every directory. It also accepts any file whose extension,
 * taken after the last dot and lower-cased, equals one of the given strings.
 */
package bralazo.utility;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class MyFileFilter extends FileFilter {

    String[] extensions;

    /**
     * The number of entries checked in extensions; both setters keep it equal to the array length.
     */
    int extensionNum;

    public MyFileFilter(String[] extensions) {
        this.extensions = extensions;
        this.extensionNum = extensions.length;
    }

    public void setExtensions(String[] extensions) {
        this.extensions = extensions;
        this.extensionNum = extensions.length;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        } else {
            String fileName = file.getName();
            // A name with no dot yields the whole name, e.g. README is compared as readme.
            // Extensions must be given lower-case and without the dot to match.
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            for (int i = 0 ; i < this.extensionNum ; i++) {
                if(extension.equals(this.extensions[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        StringBuffer description = new StringBuffer();
        for (int i = 0 ; i < this.extensionNum ; i++) {
            // Entries are appended back to back, e.g. txt and csv give *.txt*.csv.
            description.append("*." + this.extensions[i]);
        }
        return description.toString();
    }

}
