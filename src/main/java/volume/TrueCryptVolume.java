/*
 * Volume type bound to the TrueCrypt format: each format hook returns a new TrueCryptFormat, the
 * Uri is built by makeUriBuilder with "tc", and copy and duplicate both go through the copy
 * constructor.
 */
package volume;

import android.content.Context;
import android.net.Uri;

import container.ContainerFormat;
import container.ContainerOptions;

import com.brinetro.eds.settings.Settings;

import java.util.Collections;
import java.util.List;

import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;

import truecrypt.TrueCryptFormat;

public class TrueCryptVolume extends BaseVolume {

    /**
     * Passes null options and resolves the container location from the Uri through the repository.
     * It then hands the same Uri to loadFromUri.
     */
    public TrueCryptVolume(Uri location,
                           LocationsManager repository,
                           Context context,
                           Settings settings) {
        super(LocationBase.getContainerLocation(location, repository), null, context, settings);
        loadFromUri(location);
    }

    public TrueCryptVolume(Location location, ContainerOptions options, Context context, Settings settings) {
        super(location, options, context, settings);
    }

    public TrueCryptVolume(TrueCryptVolume volume) {
        super(volume);
    }

    @Override
    public ContainerFormat createFormat() {
        return new TrueCryptFormat();
    }

    @Override
    public Uri getUri() {
        return makeUriBuilder("tc").build();
    }

    /**
     * Returns a single-element immutable list, so callers cannot add other formats to it.
     */
    @Override
    public List<ContainerFormat> getFormats() {
        return Collections.singletonList(
                new TrueCryptFormat());
    }

    @Override
    public Location copy() {
        return new TrueCryptVolume(this);
    }

    @Override
    public BaseVolume duplicate() {
        return new TrueCryptVolume(this);
    }
}
