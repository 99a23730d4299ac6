package dropbox;

import sharing.SharingRequests;

public class DropboxClients {
    public final RequestClient client;

    public final SharingRequests sharing;
    public final com.dropbox.core.v2.files.c_2 files;
    public final com.dropbox.core.v2.users.a_2 users;

    /**
     * All three request groups are built over the one client instance passed in.
     */
    public DropboxClients(RequestClient client) {
        this.client = client;
        this.sharing = new SharingRequests(client);
        this.files = new com.dropbox.core.v2.files.c_2(client);
        this.users = new com.dropbox.core.v2.users.a_2(client);
    }
}
