/*
 * Holds one raw Dropbox API v2 client together with the sharing, files and users request groups
 * built from it. All three groups share that same client.
 */
package dropbox;

import com.dropbox.core.v2.DbxRawClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.sharing.DbxUserSharingRequests;
import com.dropbox.core.v2.users.DbxUserUsersRequests;

public class DropboxClients {
    public final DbxRawClientV2 client;

    public final DbxUserSharingRequests sharing;
    public final DbxUserFilesRequests files;
    public final DbxUserUsersRequests users;

    /**
     * Each request group is built once here and kept in a final field.
     */
    public DropboxClients(DbxRawClientV2 client) {
        this.client = client;
        this.sharing = new DbxUserSharingRequests(client);
        this.files = new DbxUserFilesRequests(client);
        this.users = new DbxUserUsersRequests(client);
    }
}
