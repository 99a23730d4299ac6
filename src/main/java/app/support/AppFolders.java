/*
 * Abstract source of the app's label and folders, reached through one static instance that a
 * subclass sets.
 */
package app.support;

import java.io.File;

public abstract class AppFolders {

    public static AppFolders instance;

    public abstract String getLabel();

    public abstract File getStorageDir();

    public abstract File getTempDir();


    public abstract File getExternalDir();

    public abstract File getDataDir();
}
