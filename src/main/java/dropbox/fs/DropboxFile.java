/*
 * Exposes a Dropbox file through the file abstraction. Reads download it through the path's
 * client, either whole as one stream or as ranged requests in DropboxRandomAccess. Writes go
 * through UploadStream, which sends the data as an upload session and commits it to the path on
 * close. The metadata cached on the DropboxPath is shared state: downloads and the session commit
 * store fresh metadata there, writeStream clears it, and length, modified date and revision read
 * from it. Checked errors from the Dropbox calls are wrapped in IOException and rethrown
 * unchecked, so methods that declare no exceptions can still throw them.
 */
package dropbox.fs;

import android.os.ParcelFileDescriptor;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.DownloadArg;
import com.dropbox.core.v2.files.DownloadError;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionAppendArg;
import com.dropbox.core.v2.files.UploadSessionAppendV2Uploader;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishArg;
import com.dropbox.core.v2.files.UploadSessionFinishError;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionFinishUploader;
import com.dropbox.core.v2.files.UploadSessionStartArg;
import com.dropbox.core.v2.files.WriteMode;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.Util;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import client.RawClient;
import cloud.CloudFile;
import fsutil.OutputStreamRandomAccessIO;
import http.Requestor;
import streams.CountingOutputStream;
import transfer.Downloader;
import transfer.Uploader;
import uploadsession.SessionStartResult;
import uploadsession.SessionStartUploader;

public class DropboxFile extends FileBase implements CloudFile {

	public DropboxFile(DropboxPath path) {
		super(path, 0);
	}

	@Override
	public InputStream getInputStream() {
		try {
			try {
				DbxUserFilesRequests fc = ((DropboxPath)path).getDbxClient().files;
				String str = ((DropboxPath)path).path;
				Objects.requireNonNull(fc);
				// No Range header is passed, so the body streams the whole file from byte 0.
				final Downloader dl = fc.download(new DownloadArg(str, null), Collections.emptyList());
	            ((DropboxPath)path).metadata = (Metadata)dl.result;
	            if (dl.closed)
	            	throw new IllegalStateException("This downloader is already closed.");
	            // The wrapper ties the downloader's lifetime to the stream. Closing it closes the
	            // body first and then releases the downloader, so the caller must close it.
	            return new FilterInputStream(dl.body) {
					@Override
					public void close() throws IOException {
						super.close();
		            	dl.close();
					}

					@Override
					public int read(byte[] buffer, int offset, int length) throws IOException {
						return in.read(buffer, offset, length);
					}

				};
			} catch (DownloadErrorException e) {
				// Only a PATH error is expected here, and any other tag becomes an
				// IllegalStateException. A PATH error whose lookup tag is NOT_FOUND becomes
				// FileNotFoundException, so callers can tell a missing file from other failures.
				// Any other lookup error is wrapped in IOException.
				DownloadError errorValue = e.errorValue;
	            if (errorValue.a != DownloadError.Tag.PATH)
	            	throw new IllegalStateException("Invalid tag: required Tag.PATH, but was Tag." + errorValue.a.name());
	            LookupError le = errorValue.b;
	            if (le.a == LookupError.Tag.NOT_FOUND)
	            	throw new FileNotFoundException();
	            throw new IOException(e);
			} catch (DbxException e) {
				throw new IOException(e);
			}
		} catch (Throwable e) {
			// Rethrows the checked exceptions above without wrapping them, although getInputStream
			// declares none.
			throw sneakyThrow(e);
		}
	}

	@Override
	public OutputStream getOutputStream() {
		// Each call starts a fresh upload. Nothing is sent until the first write, and the file's
		// content is committed only when the stream is closed.
		return new UploadStream(this);
	}

	@Override
	public RandomAccessIO openRandomAccess(
			com.brinetro.eds.fs.File.AccessMode mode) {
		// ReadWriteTruncate always gets an upload stream. Write or ReadWrite get one only when the
		// file is missing or has length 0, and Read gets ranged downloads. For example, ReadWrite
		// on an existing 10-byte file matches neither case and throws
		// UnsupportedOperationException.
		if(mode == com.brinetro.eds.fs.File.AccessMode.ReadWriteTruncate || ((mode == com.brinetro.eds.fs.File.AccessMode.Write || mode == com.brinetro.eds.fs.File.AccessMode.ReadWrite) && (!((DropboxPath)path).exists() || getLength() == 0)))
			return new OutputStreamRandomAccessIO(new UploadStream(this));
		else if(mode == com.brinetro.eds.fs.File.AccessMode.Read)
			return new DropboxRandomAccess(this);
		else
			throw new UnsupportedOperationException();
	}

	@Override
	public ParcelFileDescriptor openFileDescriptor(
			com.brinetro.eds.fs.File.AccessMode mode) {
		return null;
	}

	@Override
	public void setLastModified(Date date) {
	}

	@Override
	public Date getModifiedDate() {
		// Requires the path to be a file, because the metadata, loaded on demand, is cast to
		// FileMetadata.
		return ((FileMetadata)((DropboxPath)path).getMetadata()).g;
	}

	@Override
	public long getLength() {
		// Reads field i of the file metadata. openRandomAccess and DropboxRandomAccess.length both
		// rely on this value.
		return ((FileMetadata)((DropboxPath)path).getMetadata()).i;
	}

	@Override
	public void copyRange(OutputStream out, long srcOffset, long length, com.brinetro.eds.fs.File.ProgressListener progress) throws IOException {
		Util.copyFileToOutputStream(out, this, srcOffset, length, progress);
	}

	@Override
	public String getRevision() {
		// Returns null for folders and for deleted or missing paths instead of casting their
		// metadata.
		return ((DropboxPath)path).isFile() ? ((FileMetadata)((DropboxPath)path).getMetadata()).h : null;
	}

	@Override
	public void writeStream(InputStream in, long destOffset, long srcLength, com.brinetro.eds.fs.File.ProgressListener progress) throws IOException {
		// Only whole-file writes are possible, because UploadStream always writes from offset 0.
		if(destOffset != 0)
			throw new IllegalArgumentException("non-zero offset is not supported");
		// After the copy, the cached metadata is cleared so the next query reloads it and sees the
		// new content.
		Util.copyFileFromInputStream(in, this, destOffset, srcLength, progress);
		((DropboxPath)path).metadata = null;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Streams data to an upload session in chunks, each one HTTP request. The first chunk goes
	 * through the session start call, and later ones are appended at uploadOffset. close commits
	 * the session to the file's path.
	 */
	public static class UploadStream extends OutputStream {
		public UploadStream(DropboxFile file) {
			this.file = file;
		}

		public final DropboxFile file;
		/**
		 * Set when the start request finishes and null until then. close commits only when it is
		 * set.
		 */
		public String sessionId;
		/**
		 * The open append request, or null between chunks.
		 */
		public UploadSessionAppendV2Uploader appendStream;
		/**
		 * The open start request. It is non-null only while the first chunk is being written.
		 */
		public SessionStartUploader sessionStream;
		/**
		 * Bytes in the current chunk, reset to 0 by finishChunk.
		 */
		public int bufferedBytes;
		/**
		 * Total bytes written so far. It is used as the cursor offset for appends and for the
		 * final commit.
		 */
		public long uploadOffset;


        @Override
        public void close() {
        	try {
	        	// The open chunk must end before the commit so the session holds every byte up to
	        	// uploadOffset. If nothing was written, no session exists and close uploads
	        	// nothing.
	        	finishChunk();
	            if(sessionId != null) {
		    		try {
		    			DbxUserFilesRequests fileClient = getFilesClient();
		    			UploadSessionCursor cur = new UploadSessionCursor(sessionId, uploadOffset);
		    			// Commits to the file's own path with WriteMode.d. The metadata returned
		    			// by finish replaces the cached copy.
		    			CommitInfo cmi =  new CommitInfo(((DropboxPath)file.path).path, WriteMode.d, true,null,false,null,false);
		    			Objects.requireNonNull(fileClient);
		    			UploadSessionFinishArg arg = new UploadSessionFinishArg(cur, cmi);
		    			RawClient rawClient = fileClient.client;
		    			Requestor.Uploader httpUploader = rawClient.startUpload(rawClient.host.content, "2/files/upload_session/finish", arg, false, UploadSessionFinishArg.Serializer.INSTANCE);
		    			Uploader<FileMetadata, UploadSessionFinishError, UploadSessionFinishErrorException> finishCall = new UploadSessionFinishUploader(httpUploader, fileClient.client.userId);
						try {
	                        ((DropboxPath)file.path).metadata = finishCall.finish();
						} finally {
							// The finish request is closed even when finish throws.
							finishCall.close();
						}
					} catch (DbxException e) {
	                    throw new IOException(e);
					}
	            }
        	} catch (Throwable e) {
        		throw sneakyThrow(e);
        	}
        }

        @Override
        public void flush() {
        	// Ends the current chunk, and the next write opens an append request at uploadOffset.
        	finishChunk();
        }

		public final DbxUserFilesRequests getFilesClient() {
			return ((DropboxPath)file.path).getDbxClient().files;
		}


		@Override
	    public void write(int oneByte) throws IOException {
	        // Routes through the array write so that counting and chunking apply to single bytes
	        // too.
	        write(new byte[]{(byte) oneByte}, 0, 1);
	    }

	    @Override
	    public void write(byte[] buffer, int offset, int length) throws IOException {
    		OutputStream uploadStream;
	        try {
            	// Only the very first write starts the session. After it, uploadOffset is non-zero
            	// and data goes to append requests.
            	if(sessionStream == null && uploadOffset == 0) {
            		final DbxUserFilesRequests fcl = getFilesClient();
            		Objects.requireNonNull(fcl);
            		UploadSessionStartArg arg = new UploadSessionStartArg();
            		RawClient rawClient = fcl.client;
            		Requestor.Uploader httpUploader = rawClient.startUpload(rawClient.host.content, "2/files/upload_session/start", arg, false, UploadSessionStartArg.Serializer.INSTANCE);
            		sessionStream = new SessionStartUploader(httpUploader, fcl.client.userId);
            	}
            	// finish the current chunk once more than 3 MiB were sent
            	else if(bufferedBytes > 3*1024*1024) {
        			// The size check runs before writing, so a chunk can exceed 3 MiB by one
        			// write's length. For example, with 3 MiB + 1 bytes buffered, the next write
        			// first ends that chunk and then opens an append at uploadOffset.
        			finishChunk();
            	}
            	if(sessionStream != null)
            		uploadStream = sessionStream.getOutputStream();
            	else {
	            	if(appendStream == null) {
			    		DbxUserFilesRequests fileClient = getFilesClient();
			    		// The cursor marks where this chunk begins, and it must equal the total
			    		// bytes already sent.
			    		UploadSessionCursor cur = new UploadSessionCursor(sessionId, uploadOffset);
			    		Objects.requireNonNull(fileClient);
			    		UploadSessionAppendArg arg = new UploadSessionAppendArg(cur);
			    		RawClient rawClient = fileClient.client;
			    		Requestor.Uploader httpUploader = rawClient.startUpload(rawClient.host.content, "2/files/upload_session/append_v2", arg, false, UploadSessionAppendArg.Serializer.INSTANCE);
		    			appendStream = new UploadSessionAppendV2Uploader(httpUploader, fileClient.client.userId);
		    			uploadStream = appendStream.getOutputStream();
	            	}
	            	else
		    			uploadStream = appendStream.getOutputStream();
            	}
            } catch (DbxException e) {
	            throw new IOException(e);
	        }

            // Writes into the wrapped stream and raises its count by hand. The cast expects both
            // uploaders to return a CountingOutputStream.
            CountingOutputStream countingStream = (CountingOutputStream)uploadStream;
            countingStream.out.write(buffer, offset, length);
            countingStream.count += length;
            // Both counters grow by the same amount, but only bufferedBytes is reset per chunk.
            uploadOffset += length;
            bufferedBytes+=length;
	    }

	    public final void finishChunk() {
	    	try {
		    	try {
		    		// finish() may throw DbxException without declaring it
		    		if (false) {
		    			throw (DbxException) null;
		    		}
		            // Finishing the start request yields the session id that later appends and the
		            // commit need. Both branches close the uploader and set it to null in finally,
		            // so a request that failed is never written to again.
		            if (sessionStream != null) {
						try {
			                sessionId = ((SessionStartResult)sessionStream.finish()).sessionId;
						} finally {
			            	sessionStream.close();
			            	sessionStream = null;
						}
		            }
		            else if(appendStream != null) {
						try {
			                appendStream.finish();
						} finally {
			            	appendStream.close();
			            	appendStream = null;
						}
		            }
		            // Reached only when finish succeeded, so a failed chunk keeps its byte count.
		            bufferedBytes = 0;
		    	} catch (DbxException e) {
					throw new IOException(e);
				}
	    	} catch (Throwable e) {
	    		throw sneakyThrow(e);
	    	}
	    }

		// Rethrows any throwable, checked or not, without declaring it.
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
