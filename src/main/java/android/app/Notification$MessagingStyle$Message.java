package android.app;

import android.net.Uri;

public final class Notification$MessagingStyle$Message {
    // Stub: the real class is provided by the platform
    static {
        // The if satisfies Java's rule that an initializer must complete normally; any load of
        // this class throws.
        if (true) {
            throw new NoClassDefFoundError();
        }
    }

    public Notification$MessagingStyle$Message(CharSequence text, long ts, CharSequence sender) {}

    public native Notification$MessagingStyle$Message setData(String mimeType, Uri uri);
}
