package com.bradelin.appinstallerex.free;

/**
 * Access to the app table. Nothing reads or writes it yet.
 */
public interface AppDao {
}
