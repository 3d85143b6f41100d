/*
 * Implements AppDao by holding the RoomDatabase it is given; it defines no queries.
 */
package com.bradelin.appinstallerex.free;

import androidx.room.RoomDatabase;

public final class AppDaoImpl implements AppDao {
  @SuppressWarnings("unused")
  private final RoomDatabase database;

  public AppDaoImpl(RoomDatabase database) {
    this.database = database;
  }
}
