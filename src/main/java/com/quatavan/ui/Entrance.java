/*
 * Holds one entrance's id, name, location type and whether it is the current one; the constructor
 * sets all four public fields and the getters return them.
 */
package com.quatavan.ui;

class Entrance {
    public String entranceId;
    public String name;
    public String locationType;
    public boolean isCurrent;
    public Entrance(String id, String n, String lt, boolean isc) {
        entranceId = id;
        name = n;
        locationType = lt;
        isCurrent = isc;
    }

    public String getEntranceId() {
        return entranceId;
    }

    public String getName() {
        return name;
    }

    public String getLocationType() {
        return locationType;
    }

    public boolean isCurrent() {
        return isCurrent;
    }
}
