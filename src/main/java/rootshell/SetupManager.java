package rootshell;

import app.support.ReactiveMaybe;

import common.ActivityThemer;

import documents.DocumentInfoProvider;

import executil.ProcessUtil;

import logging.ErrorLogger;

import metadata.MetadataSet;
import metadata2.AviMetadata;

import com.brinetro.eds.exceptions.ApplicationException;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.jdbmmod.dalrora.BlockIo;
import com.brinetro.eds.fs.search.DocumentInfo;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.util.root.RootManager;
import com.brinetro.eds.util.root.RootShell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import readers.ByteArrayReader;
import readers.RandomAccessReader;

import dalrora.PageView;

import riff.ChunkHandler;

/**
 * Plays several roles depending on what data holds: a HashMap, a BlockIo page, an AviMetadata, a
 * Path or a ReactiveMaybe. Each method casts data to its own type, so calling a method meant for
 * another role throws ClassCastException.
 */
public class SetupManager implements ChunkHandler, PageView, DocumentInfoProvider
{
	public SetupManager(Object data)
    {
		this.data = data;
    }
    
    public SetupManager()
    {
    	this.data = new HashMap<Byte, Object>(10);
    }
    
    public SetupManager(BlockIo file, boolean isNew) 
    {
		this.data = file;
        if (isNew) {
            // A new page gets the magic at offset 0. An existing page without it aborts
            // construction with an Error.
            file.writeShort( (short) 0, (short) MAGIC );
        }	 else {
            if (!hasValidMagic())
                throw new Error ("CRITICAL: file header magic not OK " + file.readShort( (short)0 ));
        }  
	}
    
    public SetupManager(MetadataSet parser)
    {
    	this.data = new AviMetadata();
    	// The metadata object is registered in the parser's entries, and processChunk fills it in
    	// later.
    	parser.entries.add((AviMetadata)this.data);
    }

	// Each node occupies 16 bytes after a 2-byte header
	public short blockOffset(int nodeOffset) {
		// For example, node 3 starts at 3*16+2 = 50, and its next pointer is read 8 bytes later,
		// at 58.
		return (short) (nodeOffset * 16 + 2);
	}

	public short entryOffset(int nodeOffset) {
		// Entries are 8 bytes apart starting at 82, so entry 2 is at 98.
		return (short) (nodeOffset * 8 + 82);
	}

	public long readBlockPointer( int nodeOffset)
    {
		return ((BlockIo)data).readLong( blockOffset(nodeOffset) );
    	
    }

	public long readNextPointer (int nodeOffset)
    {
    	return ((BlockIo)data).readLong( (short) (blockOffset(nodeOffset)+8) );
    }

	public void writeBlockPointer (int nodeOffset, long value)
    {
    	((BlockIo)data).writeLong( blockOffset(nodeOffset), value );
    }

	public void writeNextPointer (int nodeOffset, long value)
    {
    	((BlockIo)data).writeLong( (short) (blockOffset(nodeOffset)+8), value );
    }

	public List getOrCreateList(byte blockOffset)
	{
		Object value;
		if(((HashMap<Byte, Object>)data).containsKey(blockOffset)) {
			value = ((HashMap<Byte, Object>)data).get(blockOffset);
		} else {
			value = new ArrayList();
			((HashMap<Byte, Object>)data).put(blockOffset, value);
		}
		return (List)value;
	}
	
	public List getList(byte blockOffset)
	{
		// Returns null when the key has no list, unlike getOrCreateList.
		return (List)((HashMap<Byte, Object>)data).get(blockOffset);
	}

	public void install(boolean asRoot) throws ApplicationException, IOException {
		ErrorLogger logger = ErrorLogger.instance;
		if(asRoot) {
			RootManager.getInstance();
			File sourceFile = ((ReactiveMaybe)data).getDataDir(),
					destFile = getSystemSetupFile();
			RootShell shell = RootShell.acquire();
			try {
				// The system partition must be writable while copying
				if (destFile.getPath().startsWith("/system/"))
					ActivityThemer.remount(shell, "rw");
				shell.executeCommand("cp", sourceFile.getPath(), destFile.getPath());
				shell.waitResult();
				// Mode 0700 lets only the owner read, write and execute the installed binary.
				shell.executeCommand("chmod", "0700", destFile);
				shell.waitResult();
				// The partition is remounted read-only only after both cp and chmod have
				// completed.
				if (destFile.getPath().startsWith("/system/"))
					ActivityThemer.remount(shell, "ro");
			} finally {
				RootShell.release(shell);
			}
		} else {
			File sourceFile = ((ReactiveMaybe)data).getDataDir(),
					destFile = getSetupFile();
			// The copy is skipped when the source already is the destination. The file is still
			// made executable.
			if (!destFile.equals(sourceFile))
				Util.copyFile(sourceFile, destFile);
			ProcessUtil.makeExecutable(destFile.getPath());
		}
	}

	public File getSystemSetupFile() {
		File dir = new File("/system/xbin");
		return new File(dir, "eds-setup");
	}

	public File getSetupFile() {
		return new File(((ReactiveMaybe)data).getExternalDir(), "eds-setup");
	}

	public void ensureUpToDate(boolean asRoot) throws ApplicationException, IOException {
		int version = 0;
		ErrorLogger logger = ErrorLogger.instance;
		try {
			int foundVersion = 0;
			// Without root, the version is probed only if the file exists. A missing file keeps
			// version 0 and forces an install.
			if (asRoot || getSetupFile().exists()) {
				// If the file exists but prints no Version line, it counts as version 1.00.
				foundVersion = 100;
				Pattern pVersion = Pattern.compile("^Version: ([0-9]+)\\.([0-9]+)$", Pattern.MULTILINE);
				String versionOutput = asRoot ?
						RootShell.execute(getSystemSetupFile().getPath(), "--version") :
						ProcessUtil.execute(getSetupFile().getPath(), "--version");
				Matcher mVersion = pVersion.matcher(versionOutput);
				if (mVersion.find()) {
					// For example, "Version: 1.34" gives 1*100+34 = 134, the lowest version that
					// is accepted.
					foundVersion = Integer.valueOf(mVersion.group(1))*100;
					foundVersion += Integer.valueOf(mVersion.group(2));
				}
			}
			version = foundVersion;
		} catch (Exception e) {}
		logger = ErrorLogger.instance;
		if(version < 134) {
			install(asRoot);
		}
	}
	
	public static SetupManager instance;
	
	/**
	 * Synchronized, so only one instance is ever created. Setup errors from the first call are
	 * logged rather than thrown, so an instance is returned anyway.
	 */
	public static synchronized SetupManager getInstance() {
		if(instance == null) {
			instance = new SetupManager(
				ReactiveMaybe.instance);
			try {
				instance.ensureUpToDate(false);
			}
			catch (IOException | ApplicationException e) {
				ErrorLogger.log(e);
			}

		}
		return instance;
	}
	



	public static final short MAGIC = 0x1350;
  	 
    public boolean hasValidMagic() 
    {  
        return (((BlockIo)data).readShort( (short)0 ) == MAGIC);
 
    }
    
    public Object data;

	@Override
	public DocumentInfo getDocumentInfo()
	{
        String filename;
		// Only files produce info. Directories and the ".eds_search.db" file, matched
		// case-insensitively, give null. Both the name and the path are set to the full path
		// string.
		if (((Path) data).isFile()) {
			if (!".eds_search.db".equalsIgnoreCase(((Path) data).getFile().getName())) {
				String path = ((Path)data).getPathString();
				filename = path;
				DocumentInfo di = new DocumentInfo();
				di.setFilePath(path);
				di.setFileName(filename);
				return di;
			}
			else {
				return null;
			}
		}
		return null;
	}

	@Override
	public void processChunk(String fourcc, byte data[]) {
		// Read errors are added to the metadata's error list instead of being thrown to the
		// caller.
		try {
			if (fourcc.equals("strh")) {
				ByteArrayReader reader = new ByteArrayReader(data);
				// AVI header fields are little-endian.
				reader.setBigEndian(false);
				String type = new String(reader.getBytes(0, 4));
				String handler = new String(reader.getBytes(4, 4));
				float scale = reader.getFloat32(20);
				float rate = reader.getFloat32(24);
				int length = reader.getInt32(32);
				if (type.equals("vids")) {
					// Only the first video stream sets the rate, duration and handler. Likewise,
					// only the first audio stream sets the audio rate.
					if (!((AviMetadata) this.data).isSet(1)) {
						((AviMetadata) this.data).setFloat(1, rate / scale);
						// Duration in seconds, formatted as HH:MM:SS
						double videoDuration = length / (rate / scale);
						// For example, 111750 frames at rate 30000 and scale 1000 is 30 fps, which
						// gives 3725 s and "01:02:05".
						Integer videoHour = (int)videoDuration / (int)Math.pow(60, 2);
						Integer videoMinute = (int)videoDuration / (int)Math.pow(60, 1) - (videoHour * 60);
						Integer videoSecond = (int)Math.round(videoDuration / Math.pow(60, 0) - (videoHour * 3600) - (videoMinute * 60));
						String duration = String.format("%1$02d:%2$02d:%3$02d", videoHour, videoMinute, videoSecond);
						((AviMetadata) this.data).setString(3, duration);
						((AviMetadata) this.data).setString(4, handler);
					}
				} else {
					if (type.equals("auds")) {
						if (!((AviMetadata) this.data).isSet(2))
							((AviMetadata) this.data).setFloat(2, rate / scale);
					}
				}
			} else if (fourcc.equals("avih")) {
				RandomAccessReader reader = new ByteArrayReader(data);
				reader.setBigEndian(false);
				int usPerFrame = reader.getInt32(24);
				int width = reader.getInt32(32);
				int height = reader.getInt32(36);
				((AviMetadata) this.data).setInt(6, width);
				((AviMetadata) this.data).setInt(7, height);
				((AviMetadata) this.data).setInt(8, usPerFrame);
			} else if (fourcc.equals("IDIT")) {
				ByteArrayReader reader = new ByteArrayReader(data);
				String s = reader.getString(0, data.length, "ASCII");
				// A 26-character value that ends in a newline and a NUL is cut to its first 24
				// characters.
				if (s.length() == 26 && s.endsWith(String.valueOf(new char[]{'\n', (char)0x00})))
					s = s.substring(0, 24);
				((AviMetadata) this.data).setString(320, s);
			}
		} catch (IOException e) {
			((AviMetadata) this.data).errors.add(e.getMessage());
		}
	}
		
	@Override
	public boolean shouldAcceptChunk(String fourcc) {
		return fourcc.equals("strh") || fourcc.equals("avih") || fourcc.equals("IDIT");
	}
	
	@Override
	public boolean shouldAcceptList(String fourcc) {
		// Only these lists are descended into, so chunks anywhere else never reach processChunk.
		return fourcc.equals("hdrl") || fourcc.equals("strl") || fourcc.equals("AVI ");
	}

	@Override
	public boolean shouldAcceptRiffType(String fourcc) {
		return fourcc.equals("AVI ");
	}

}
