/*
 * Represents a path on an exFAT file system and answers existence and type questions by asking the
 * file system for the path's attributes under its shared lock. getStat fills a FileStat for the
 * path. exists, isDirectory and isFile all derive from getStat, so each call queries the file
 * system again rather than caching. getDirectory and getFile wrap this path in directory and entry
 * views over the same file system.
 */
package exfat;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.exfat.ExFat;
import com.brinetro.eds.fs.util.FileStat;

import java.io.IOException;

import fs.Directory;

import lombok.SneakyThrows;

import paths.PathBase;

public class ExFatFile extends PathBase
{
    public ExFatFile(ExFat fs, String path)
    {
        super(fs);
        this.path = path;
    }

    @Override
    public Directory getDirectory() {
        return new ExFatDirectory((ExFat)fileSystem, this);
    }

    @Override
    public File getFile() {
        return new ExFatFileEntry((ExFat) fileSystem, this);
    }

    @Override
    public boolean exists()
    {
        return getStat() != null;
    }

    @SneakyThrows
    public com.brinetro.eds.fs.util.FileStat getStat()
    {
        FileStat fstat = new FileStat();
        ExFat fs = (ExFat)fileSystem;
        // Holding fs.syncObject serializes this getAttr call with other code that locks the same
        // object.
        synchronized(fs.syncObject) {
            int ret = fs.getAttr(fstat, path);
            if (ret != 0) {
                // A code of -2 is treated as absence and yields null, which exists relies on. Any
                // other nonzero code becomes an IOException that SneakyThrows lets escape without
                // a throws clause.
                if (ret == -2) {
                    return null;
                }
                throw new IOException("getAttr failed. Error code = " + ret);
            }
        }
        return fstat;
    }

    @Override
    public boolean isDirectory()
    {
        FileStat stat = getStat();
        return stat != null && stat.isDir;
    }

    @Override
    public boolean isFile()
    {
        FileStat stat = getStat();
        return stat != null && !stat.isDir;
    }

    @Override
    public FileSystem getFileSystem() {
        return (ExFat)fileSystem;
    }

    @Override
    public String getPathString()
    {
        return path;
    }
    public final String path;
}
