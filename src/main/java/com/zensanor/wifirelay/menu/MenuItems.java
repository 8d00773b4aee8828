/*
 * Builds a new list of three menu entries on each call. Each entry pairs an icon resource with a
 * Vietnamese label and an empty URL, and the list keeps the order in which they are added.
 */
package com.zensanor.wifirelay.menu;

import com.zensanor.wifirelay.R;

import java.util.ArrayList;
import java.util.List;

public class MenuItems {
    public static List<MenuObject> getMenuItems() {
        List<MenuObject> menuObjects = new ArrayList<MenuObject>();

        menuObjects.add(new MenuObject(R.mipmap.ic_launcher, "Thiết bị của tôi","" ));
        menuObjects.add(new MenuObject(R.drawable.device_manager, "Cấu hình WiFi",""));
        menuObjects.add(new MenuObject(R.drawable.account, "Tài khoản", ""));

        return menuObjects;
    }
}
