package com.bradelin.appinstallerex.free;

/**
 * A storage volume: its root path, and whether writing there needs a SAF tree grant.
 */
public class VolumeRecord {
    final String rootPath;
    final boolean requiresSaf;

    public VolumeRecord(String rootPath, boolean requiresSaf) {
        this.rootPath = rootPath;
        this.requiresSaf = requiresSaf;
    }
}
