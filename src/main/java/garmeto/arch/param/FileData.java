/*
 * Groups MetaFile entries, File objects and an isNew flag as one data holder.
 */
package garmeto.arch.param;

import garmeto.arch.metadata.MetaFile;

import java.io.File;

public class FileData {

    public MetaFile[] info;
    public File[]     file;
    public boolean    isNew;
}
