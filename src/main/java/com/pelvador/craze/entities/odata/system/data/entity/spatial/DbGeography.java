/*
 * Holds one geography value as a mutable bean whose only content is a DbGeographyWellKnownValue,
 * set and read through plain accessors.
 */
package com.pelvador.craze.entities.odata.system.data.entity.spatial;

public class DbGeography {
    private DbGeographyWellKnownValue wellKnownValue;

    public DbGeographyWellKnownValue getWellKnownValue() {
        return wellKnownValue;
    }

    public void setWellKnownValue(DbGeographyWellKnownValue wellKnownValue) {
        this.wellKnownValue = wellKnownValue;
    }
}
