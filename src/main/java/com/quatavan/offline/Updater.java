/*
 * Eagerly created singleton that keeps version records keyed by version code in a TreeMap. Because
 * of the TreeMap, updateVersions calls update on them in ascending code order regardless of the
 * order they were added. initVersions registers four records.
 */
package com.quatavan.offline;

import com.quatavan.offline.Version.Version;
import com.quatavan.offline.Version.VersionRecord20160101;
import com.quatavan.offline.Version.VersionRecord20191022;
import com.quatavan.offline.Version.VersionRecord20191023;
import com.quatavan.offline.Version.VersionRecord20191024;

import java.util.Map;
import java.util.TreeMap;

public class Updater {

    private static Updater instance = new Updater();
    private Updater(){

    }

    public static Updater getInstance(){
        return instance;
    }

    private Map<Integer, Version> versions = new TreeMap<>();

    public boolean isVersionsEmpty(){
        return versions.isEmpty();
    }

    public void addVersion(Version version){
        // A record whose code is already present replaces the earlier one.
        versions.put(version.getVersionCode(), version);
    }

    public void updateVersions(){
        for(Map.Entry<Integer, Version> versionEntry : versions.entrySet()){
            Integer version = versionEntry.getKey();
            Version versionObj = versionEntry.getValue();
            // Null values are skipped instead of being updated.
            if(versionObj == null){
                continue;
            }
            versionObj.update();
        }
    }

    public void initVersions(){
        addVersion(new VersionRecord20160101());
        addVersion(new VersionRecord20191022());
        addVersion(new VersionRecord20191023());
        addVersion(new VersionRecord20191024());
    }
}
