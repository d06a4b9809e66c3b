/*
 * Extends the family manager's queries with calls that change its state: resetting or setting the
 * default family, adding families, devices, traits and part resource counts, plus checking whether
 * families are installed under a devinfo path and opening decrypted file streams.
 */
package com.torrazo.infrastructure.devices;

import java.io.InputStream;
import java.util.Collection;

public interface IDevWriteableFamilyManager extends IDevFamilyManager {
    public void reinitializeDefaultFamily();
    public void setDefaultFamily(String family);

    public void addFamily(DevFamily family);

    public void addDeviceFamilyDevices(String family, DevFamilyDevices device);

    public InputStream createDecryptedStream(String filename);

    public void populateQuartusDeviceFamilies();

    public boolean partSupportsTrait(String family, String part, String trait);

    public void addTrait(String trait);

    public boolean isFamilyInstalled(Collection<String> familyNames, String devinfoPath);
    public void addResourceForPartWithCount(String part, String resource, String resourceUserString, int count);
}
