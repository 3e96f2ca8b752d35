/*
 * Mutable bean carrying a spatial value in its well-known forms: a coordinate-system ID plus
 * binary and text encodings, each stored and returned as given.
 */
package com.pelvador.craze.entities.odata.system.data.entity.spatial;

public class DbGeographyWellKnownValue {
    private int coordinateSystemId;
    /**
     * The array reference itself is stored and returned, so a caller that changes the array
     * changes the value held here.
     */
    private byte[] wellKnownBinary;
    private String wellKnownText;

    public int getCoordinateSystemId() {
        return coordinateSystemId;
    }

    public byte[] getWellKnownBinary() {
        return wellKnownBinary;
    }

    public String getWellKnownText() {
        return wellKnownText;
    }

    public void setCoordinateSystemId(int coordinateSystemId) {
        this.coordinateSystemId = coordinateSystemId;
    }

    public void setWellKnownBinary(byte[] wellKnownBinary) {
        this.wellKnownBinary = wellKnownBinary;
    }

    public void setWellKnownText(String wellKnownText) {
        this.wellKnownText = wellKnownText;
    }
}
