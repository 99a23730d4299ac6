/*
 * Volume type bound to the VeraCrypt format: each format hook returns a new VeraCryptFormat, the
 * Uri is built by makeUriBuilder with "vc", and copy and duplicate both go through the copy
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

import veracrypt.VeraCryptFormat;

public class VeraCryptVolume extends BaseVolume {

    /**
     * Passes null options and resolves the container location from the Uri through the repository.
     * It then hands the same Uri to loadFromUri.
     */
    public VeraCryptVolume(Uri location,
                           LocationsManager repository,
                           Context context,
                           Settings settings) {
        super(LocationBase.getContainerLocation(location, repository), null, context, settings);
        loadFromUri(location);
    }

    public VeraCryptVolume(Location location, ContainerOptions options, Context context, Settings settings) {
        super(location, options, context, settings);
    }

    public VeraCryptVolume(VeraCryptVolume volume) {
        super(volume);
    }

    @Override
    public ContainerFormat createFormat() {
        return new VeraCryptFormat();
    }

    @Override
    public Uri getUri() {
        return makeUriBuilder("vc").build();
    }

    /**
     * Returns a single-element immutable list, so callers cannot add other formats to it.
     */
    @Override
    public List<ContainerFormat> getFormats() {
        return Collections.singletonList(
                new VeraCryptFormat());
    }

    @Override
    public Location copy() {
        return new VeraCryptVolume(this);
    }

    @Override
    public BaseVolume duplicate() {
        return new VeraCryptVolume(this);
    }
}
