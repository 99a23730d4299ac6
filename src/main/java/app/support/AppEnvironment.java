package app.support;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders, for AppFolders.instance.
 */
public class AppEnvironment extends AppFolders {

    /**
     * Sets AppFolders.instance to the folders of the given app.
     */
    public static void init(Context context) {
        instance = new AppEnvironment(context.getApplicationContext() == null ? context : context.getApplicationContext());
    }

    public AppEnvironment(Context context) {
        _context = context;
    }

    @Override
    public String getLabel() {
        return _context.getApplicationInfo().loadLabel(_context.getPackageManager()).toString();
    }

    @Override
    public File getStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    @Override
    public File getTempDir() {
        return _context.getCacheDir();
    }

    /**
     * The folder of the programs the app runs (eds-setup). It is the app's files folder, since
     * the external storage does not allow running programs.
     */
    @Override
    public File getExternalDir() {
        return _context.getFilesDir();
    }

    @Override
    public File getDataDir() {
        return new File(_context.getApplicationInfo().dataDir);
    }

    private final Context _context;
}
