package com.bradelin.appinstallerex.free;

/**
 * A storage volume: its root path, and whether writing there needs a SAF tree grant.
 */
public class PackageRecord {
    final String rootPath;
    final boolean requiresSaf;

    public PackageRecord(String rootPath, boolean requiresSaf) {
        this.rootPath = rootPath;
        this.requiresSaf = requiresSaf;
    }
}
