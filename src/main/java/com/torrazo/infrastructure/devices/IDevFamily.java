/*
 * View of one device family: its display name and traits, with a per-trait support check.
 */
package com.torrazo.infrastructure.devices;

import java.util.Collection;

public interface IDevFamily {
    public String getDisplayName();
    public Collection<String> getTraits();
    public boolean supportsTrait(String trait);
}
