package app.support;

import java.io.File;
import java.util.Objects;

public abstract class ReactiveMaybe {

    public static ReactiveMaybe instance;

    public abstract String getLabel();

    public abstract File getStorageDir();

    public abstract File getTempDir();


    public abstract File getExternalDir();

    public abstract File getDataDir();
}
