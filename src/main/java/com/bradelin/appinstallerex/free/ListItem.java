/*
 * Immutable title and icon resource id for one picker row; a null iconRes throws on unboxing.
 */
package com.bradelin.appinstallerex.free;

public class ListItem {
    public final String title;
    public final int iconRes;

    public ListItem(String title, Integer iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }
}
