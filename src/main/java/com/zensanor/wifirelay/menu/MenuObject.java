/*
 * Holds one menu entry: an icon resource id, a label and a URL. All three are set once in the
 * constructor and then only read through the getters.
 */
package com.zensanor.wifirelay.menu;

public class MenuObject {
    private int menu_icon;
    private String menu_name;
    private String menu_url;

    public MenuObject(int menu_icon, String menu_name, String menu_url) {
        this.menu_icon = menu_icon;
        this.menu_name = menu_name;
        this.menu_url = menu_url;
    }

    public int getMenuIcon() {
        return menu_icon;
    }

    public String getMenuName() {
        return menu_name;
    }

    public String getMenuURL() {
        return menu_url;
    }
}
