/*
 * Gives read-only random access to a Dropbox file by sending one ranged download per read call,
 * starting at the current position. Only the position is kept between calls, so close and flush
 * have nothing to release and seek just moves it. The length comes from the file's metadata, and
 * any write or resize throws UnsupportedOperationException.
 */
package dropbox.fs;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.DownloadArg;
import com.dropbox.core.v2.files.FileMetadata;
import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import http.Requestor;
import transfer.Downloader;

public class DropboxRandomAccess implements RandomAccessIO {
    /**
     * Offset of the next read. seek sets it without checks, and read rejects a negative value.
     */
    public long position;
    public final DropboxFile file;

	public DropboxRandomAccess(DropboxFile file) {
	   this.file = file;
	}
	
	@Override
	public void close() {
	}

	@Override
	public void flush() {
	}

	@Override
	public synchronized long getFilePointer() {
		return position;
	}

	@Override
	public long length() {
		return file.getLength();
	}

	@Override
	public int read() {
		byte[] b = new byte[1];
		// Returns the byte as a value from 0 to 255, or -1 when nothing was read.
		return read(b,0,1)==1 ? (b[0] & 0xFF) : -1;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) {
		try {
			DbxUserFilesRequests fc = ((DropboxPath)file.path).getDbxClient().files;
	        String path = ((DropboxPath)file.path).path;
	        Objects.requireNonNull(fc);
	        long start = position;
	        long length = len;
	        // A zero-length read throws here rather than returning 0.
	        if (start < 0) throw new IllegalArgumentException("start must be non-negative");
	        if (length < 1) throw new IllegalArgumentException("length must be positive");
	        Long rangeStart = start;
	        Long rangeLength = length;
	        int mRead;
	        Downloader downloader;
			try {
				DownloadArg arg = new DownloadArg(path, null);
				mRead = 0;
	            List headers;
	            if(rangeStart == null) {
	                headers = Collections.emptyList();
	            } else {
	                ArrayList rangeHeaders = new ArrayList<>();
	                String range = String.format("bytes=%d-", Long.valueOf(rangeStart.longValue()));
	                if (rangeLength != null) {
	                    // The Range end is inclusive, so position 100 with len 50 gives
	                    // "bytes=100-149".
	                    range = range + Long.toString(rangeLength.longValue() + rangeStart - 1L);
	                }
	                rangeHeaders.add(new Requestor.Header("Range", range));
	                headers = rangeHeaders;
	            }
	            downloader = fc.download(arg, headers);
			} catch (DbxException e) {
	            throw new IOException(e);
			}
	        try {
	        	FileMetadata md = (FileMetadata)downloader.result;
	        	if (downloader.closed)
	        		throw new IllegalStateException("This downloader is already closed.");
				InputStream instr = downloader.body;
	            // Loops because one read of the body may return fewer bytes than asked for. At the
	            // end of the data it returns the partial count and advances position by only that
	            // much.
	            for(;mRead < len;) {
	            	int r = instr.read(b, off + mRead, len - mRead);
	            	if(r < 0) {
	            		position+=mRead;
	            		return mRead;
	            	}
	            	mRead+=r;
	            }
	            ((DropboxPath)file.path).metadata = md;
	        } finally {
	            // The downloader is closed after every call, so each read costs one request.
	            downloader.close();
	        }
	        position+=length;
			return len;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public synchronized void seek(long offset) {
		position = offset;
	}

	@Override
	public void setLength(long newLength) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void write(int oneByte) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void write(byte[] buffer, int offset, int length) {
		throw new UnsupportedOperationException();
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
