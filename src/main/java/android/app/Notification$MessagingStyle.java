/*
 * Compile-time signatures for the messaging style; initializing this class throws, so code runs
 * only against the platform's version.
 */
package android.app;

public class Notification$MessagingStyle extends Notification.Style {
    // Stub: the real class is provided by the platform
    static {
        // Java rejects an initializer that cannot complete normally, so the throw sits inside if
        // (true).
        if (true) {
            throw new NoClassDefFoundError();
        }
    }

    public Notification$MessagingStyle(CharSequence userDisplayName) {}

    public native Notification$MessagingStyle setConversationTitle(CharSequence conversationTitle);

    public native Notification$MessagingStyle addMessage(Notification$MessagingStyle$Message message);
}
