/*
 * Exposes Android content URIs, and file URIs as a fallback, through the FileSystem interface.
 * ContentPath wraps a Uri. ContentDirectory lists children by querying that Uri and appending each
 * row's _ID as a path segment. ContentFile reads size and modification time from MediaStore
 * columns and opens streams through the resolver. Every inner class uses the enclosing instance's
 * ContentResolver. Renaming, moving and resolving children by name throw
 * UnsupportedOperationException.
 */
package provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.Util;

import fs.Directory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import fsutil.FileDescriptorIO;
import fsutil.PathString;

public class ContentProviderFileSystem implements FileSystem
{
    /**
     * Builds a fresh file system on the given resolver. ACTION_SEND gives one path from
     * EXTRA_STREAM, and ACTION_SEND_MULTIPLE gives one path per list element. Any other action, or
     * a missing EXTRA_STREAM, gives an empty list.
     */
    public static ArrayList<Path> pathsFromIntent(Intent intent, ContentResolver cr)
    {
        ContentProviderFileSystem fs = new ContentProviderFileSystem(cr);
        ArrayList<Path> paths = new ArrayList<>();
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(Intent.EXTRA_STREAM))
        {
            if (Intent.ACTION_SEND.equals(intent.getAction()))
                paths.add(fs.new ContentPath((Uri) extras.getParcelable(Intent.EXTRA_STREAM)));
            else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Parcelable> urisList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                // A missing list leaves the result empty instead of failing.
                if (urisList != null) {
                    for (Parcelable uri : urisList)
                        paths.add(fs.new ContentPath((Uri)uri));
                }
            }
        }
        return paths;
    }

    public static String getDisplayName(ContentResolver resolver, Uri uri)
    {
        String name = uri.getLastPathSegment();
        if ("file".equalsIgnoreCase(uri.getScheme()))
            name = uri.getLastPathSegment();
        else
        {
            // The finally block closes the cursor even if reading the name throws.
            Cursor cursor = resolver.query(uri, null, null, null, null);
            try
            {
                if(cursor != null && cursor.moveToFirst())
                    name = getNameFromCursor(cursor);
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }
        return name;
    }

    /**
     * Reads the current row: DISPLAY_NAME if present, else the last segment of the DATA path; null
     * when neither column exists or the cursor is not on a row.
     */
    public static String getNameFromCursor(Cursor cursor)
    {
        if (!cursor.isBeforeFirst() && !cursor.isAfterLast())
        {
            int colIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            if(colIndex >= 0)
                return cursor.getString(colIndex);
            colIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if(colIndex >= 0)
                return Uri.parse(cursor.getString(colIndex)).getLastPathSegment();
        }
        return null;
    }

    public ContentProviderFileSystem(ContentResolver cr)
    {
        _resolver = cr;
    }

    /**
     * Shared by every ContentPath, ContentDirectory and ContentFile created from this instance.
     */
    public final ContentResolver _resolver;

    @Override
    public Path getPath(String path)
    {
        // The string is parsed as a Uri without checks, which mirrors getPathString returning
        // _uri.toString().
        return new ContentPath(Uri.parse(path));
    }

    @Override
    public Path getRootPath()
    {
        // The root is an empty Uri with no scheme, authority or path.
        return new ContentPath(new Uri.Builder().build());
    }

    @Override
    public boolean isClosed()
    {
        // Holds nothing but a resolver reference, so it never reports closed and close does
        // nothing.
        return false;
    }

    @Override
    public void close(boolean force) {}

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // At a call site written as throw sneakyThrow(x), T is inferred as RuntimeException, so
        // the compiler accepts it. The cast is erased, so the original checked exception
        // propagates unchanged. The declared return type only lets callers write throw.
        throw (T) thrown;
    }

    public class ContentPath implements Path
    {
        public final Uri _uri;
        public ContentPath(Uri uri)
        {
            _uri = uri;
        }

        @Override
        public FileSystem getFileSystem()
        {
            return ContentProviderFileSystem.this;
        }

        @Override
        public Path combine(String name)
        {
            try
            {
                Cursor cursor = queryCursor();
                if(cursor == null)
                    throw new IOException("Can't make path");
                try
                {
                    int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    // A freshly returned cursor sits before the first row, so the first moveToNext
                    // lands on row 0.
                    while (cursor.moveToNext())
                    {
                        String curName = getNameFromCursor(cursor);
                        if (curName != null && curName.equals(name))
                        {
                            Uri.Builder builder = _uri.buildUpon();
                            builder.appendPath(cursor.getString(idIndex));
                            return new ContentPath(builder.build());
                        }
                    }
                }
                finally
                {
                    // The cursor is closed both on a match and before the no-match exception.
                    cursor.close();
                }
                throw new IOException("Can't make path");
            }
            catch (Throwable throwable)
            {
                throw sneakyThrow(throwable);
            }
        }

        @Override
        public Path getParentPath()
        {
            // Replaces only the path with its parent as computed by PathString, keeping scheme,
            // authority, query and fragment. A Uri with no path returns null.
            String parentPath = _uri.getPath();
            if(parentPath == null)
                return null;
            PathString parent = new PathString(parentPath);
            parent = parent.getParent();
            Uri.Builder builder = _uri.buildUpon();
            builder.path(parent.toString());
            return new ContentPath(builder.build());
        }

        @Override
        public String getPathString()
        {
            return _uri.toString();
        }

        @Override
        public Directory getDirectory()
        {
            return new ContentDirectory(this);
        }

        @Override
        public File getFile()
        {
            return new ContentFile(this);
        }

        @Override
        public boolean isRootDirectory()
        {
            // Every ContentPath, including the one from getRootPath, reports false here.
            return false;
        }

        /**
         * Counts as existing only when the query returns at least one row. A null cursor falls
         * back to the disk for file URIs, matching the scheme without regard to case. A non-null
         * but empty cursor is false with no disk check.
         */
        @Override
        public boolean exists()
        {
            Cursor cursor = _resolver.query(_uri, null, null, null, null);
            if(cursor != null)
            {
                try
                {
                    return cursor.moveToFirst();
                }
                finally
                {
                    cursor.close();
                }
            }
            else if ("file".equalsIgnoreCase(_uri.getScheme()))
                return new java.io.File(_uri.getPath()).exists();
            return false;
        }

        @Override
        public String getName()
        {
            return getDisplayName(_resolver, _uri);
        }

        /**
         * Android names multi-row cursor MIME types with the vnd.android.cursor.dir/ prefix, so
         * that prefix marks a directory here. A null type counts as not a directory.
         */
        @Override
        public boolean isDirectory()
        {
            if ("file".equalsIgnoreCase(_uri.getScheme()))
                return new java.io.File(_uri.getPath()).isDirectory();
            String type = _resolver.getType(_uri);
            return type != null && type.startsWith("vnd.android.cursor.dir/");
        }

        @Override
        public boolean isFile()
        {
            // Issues up to two resolver calls, a query and then a type lookup. A Uri that does not
            // exist is neither a file nor a directory.
            return exists() && !isDirectory();
        }

        @Override
        public int compareTo(Object another)
        {
            // Only ContentPath arguments are accepted; anything else throws ClassCastException.
            return _uri.compareTo(((ContentPath)another)._uri);
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality and hashCode both use only the Uri, so paths from different
            // ContentProviderFileSystem instances with the same Uri are equal.
            return this == o || (o instanceof ContentPath && _uri.equals(((ContentPath)o)._uri));
        }

        @Override
        public int hashCode()
        {
            return _uri.hashCode();
        }

        /**
         * Returns null when the provider gives no cursor; a non-null cursor must be closed by the
         * caller.
         */
        public Cursor queryCursor()
        {
            return _resolver.query(_uri, null, null, null, null);
        }

        /**
         * DATE_MODIFIED is in seconds, so 1000 becomes 1000000 ms. Without a row or that column, a
         * file Uri uses File.lastModified, which is 0 for a missing file. Anything else gets the
         * current time.
         */
        public Date getModifiedDate()
        {
            Cursor cursor = queryCursor();
            if(cursor != null)
            {
                try
                {
                    if(cursor.moveToFirst())
                    {
                        int colIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                        if(colIndex >= 0)
                            return new Date(cursor.getLong(colIndex) * 1000);
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
            if ("file".equals(_uri.getScheme()))
                return new Date(new java.io.File(_uri.getPath()).lastModified());
            return new Date();
        }

        /**
         * Milliseconds are cut to whole seconds by integer division, so 1500 ms is stored as 1.
         * The update's row count is ignored.
         */
        public void setModifiedDate(Date date)
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, date.getTime() / 1000);
            _resolver.update(_uri, values, null, null);
        }
    }

    public class ContentDirectory implements Directory
    {
        public final ContentPath _path;

        public ContentDirectory(ContentPath path)
        {
            _path = path;
        }

        /**
         * Size and free space are always reported as 0 for a directory.
         */
        @Override
        public long getSize()
        {
            return 0;
        }

        @Override
        public long getFreeSpace()
        {
            return 0;
        }

        @Override
        public Path getPath()
        {
            return _path;
        }

        @Override
        public String getName()
        {
            return getDisplayName(_resolver, _path._uri);
        }

        @Override
        public void setName(String dirName)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date getModifiedDate()
        {
            return _path.getModifiedDate();
        }

        @Override
        public void setModifiedDate(Date date)
        {
            _path.setModifiedDate(date);
        }

        /**
         * Deletes with no selection, so the provider decides what the directory Uri covers; the
         * deleted-row count is ignored.
         */
        @Override
        public void delete()
        {
            _resolver.delete(_path._uri, null, null);
        }

        /**
         * Owns the query cursor until close is called. Each iterator() call returns a new
         * ChildIterator that rewinds this same cursor, so iterators created from one instance move
         * the same position and must not be interleaved.
         */
        public class ChildrenIterable implements DirectoryIterator
        {
            public final Cursor cursor;
            public final int columnIndex;
            public ChildrenIterable(Cursor cur, int colIndex)
            {
                cursor = cur;
                columnIndex = colIndex;
            }
            
            @Override
            public void close()
            {
                cursor.close();
            }

            @Override
            public Iterator<Path> iterator()
            {
                return new ChildIterator();
            }
            
            public class ChildIterator implements Iterator<Path>
            {
                /**
                 * Evaluated when the iterator is created: false if the _ID column was missing
                 * (index -1) or the cursor has no rows.
                 */
                public boolean _hasMore = columnIndex >= 0 && cursor.moveToFirst();
                
                @Override
                public boolean hasNext()
                {
                    return _hasMore;
                }

                @Override
                public Path next()
                {
                    // Builds the child from the current row's _ID, then advances, so _hasMore
                    // answers for the following call.
                    Uri.Builder builder = _path._uri.buildUpon();
                    builder.appendPath(cursor.getString(columnIndex));
                    Path p = new ContentPath(builder.build());
                    _hasMore = cursor.moveToNext();
                    return p;
                }

                /**
                 * Removal is accepted and does nothing.
                 */
                @Override
                public void remove()
                {
                    
                }
            }
        }

        @Override
        public File resolveFile(String fileName)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Directory getSubdirectory(String dirName)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Returns null when the query gives no cursor. The caller must close the returned iterable
         * to release the cursor.
         */
        @Override
        public DirectoryIterator listPaths()
        {
            Cursor cursor = _path.queryCursor();
            if(cursor == null)
                return null;
            // Without an _ID column this is -1, which ChildIterator turns into an empty iteration.
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
            cursor.moveToFirst();
            return new ChildrenIterable(cursor, columnIndex);
        }

        @Override
        public void moveTo(Directory newLocation)
        {
            throw new UnsupportedOperationException();
        }
    }

    public class ContentFile implements File
    {
        public final ContentPath path;

        public ContentFile(ContentPath path)
        {
            this.path = path;
        }
            
        /**
         * The mode string comes from Util.getAccessModeString. The resolver throws
         * FileNotFoundException when it cannot open the Uri.
         */
        @Override
        public ParcelFileDescriptor getFileDescriptor(AccessMode mode) throws FileNotFoundException
        {
            return _resolver.openFileDescriptor(path._uri, Util.getAccessModeString(mode));
        }

        /**
         * Uses the SIZE column of the first row when present and not null. Otherwise a file Uri
         * uses File.length, which is 0 for a missing file, and anything else gives 0.
         */
        @Override
        public long getSize()
        {
            Cursor cursor = path.queryCursor();
            if(cursor != null)
            {
                try
                {
                    if(cursor.moveToFirst())
                    {
                        int colIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                        if(colIndex >= 0 && !cursor.isNull(colIndex))
                            return cursor.getLong(colIndex);
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
            if ("file".equals(path._uri.getScheme()))
                return new java.io.File(path._uri.getPath()).length();
            return 0;
        }

        @Override
        public Date getModifiedDate()
        {
            return path.getModifiedDate();
        }

        @Override
        public void setModifiedDate(Date date)
        {
            path.setModifiedDate(date);
        }

        @Override
        public void setName(String newName)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * The resolver deletes with no selection, and the returned count is ignored.
         */
        @Override
        public void delete()
        {
            _resolver.delete(path._uri, null, null);
        }

        @Override
        public void moveTo(Directory newLocation)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Path getPath()
        {
            return path;
        }

        @Override
        public String getName()
        {
            return getDisplayName(_resolver, path._uri);
        }

        /**
         * Checks isFile first, so a missing Uri or a directory gives FileNotFoundException
         * carrying the Uri string. It is rethrown unchecked, because this override declares no
         * checked exception.
         */
        @Override
        public InputStream getInputStream()
        {
            try {
                if(!this.path.isFile())
                    throw new FileNotFoundException(path.getPathString());
                return _resolver.openInputStream(path._uri);
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        }

        /**
         * The same isFile check applies, so this only opens an existing non-directory Uri and
         * cannot create a new one.
         */
        @Override
        public OutputStream getOutputStream() throws FileNotFoundException
        {
            if(!path.isFile())
                throw new FileNotFoundException(path.getPathString());
            return _resolver.openOutputStream(path._uri);
        }

        /**
         * Delegates to Util with this file as the source, passing offset, size and progress
         * through.
         */
        @Override
        public void copyToOutputStream(OutputStream dest, long offset, long size, ProgressInfo progressInfo) throws IOException
        {
            Util.copyFileToOutputStream(dest, this, offset, size, progressInfo);
        }

        /**
         * Delegates to Util with this file as the destination.
         */
        @Override
        public void copyFromInputStream(InputStream src, long offset, long size, ProgressInfo progressInfo) throws IOException
        {
            Util.copyFileFromInputStream(src, this, offset, size, progressInfo);
        }

        /**
         * Random access goes through the provider's file descriptor, so a null descriptor becomes
         * UnsupportedOperationException.
         */
        @Override
        public RandomAccessIO getRandomAccessIO(AccessMode mode) throws FileNotFoundException
        {
            ParcelFileDescriptor pfd = getFileDescriptor(mode);
            if(pfd == null)
                throw new UnsupportedOperationException();
            return new FileDescriptorIO(pfd);
        }
    }
}
