/*
 * Stand-in for ViewPagerIndicator's IconPagerAdapter (the library is served only as an apklib that
 * doesn't compile against android-all 15): an adapter that gives each page's tab an icon.
 */
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
