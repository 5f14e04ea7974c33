/*
 * Stand-in for the GrowingIO SDK's HotNodeInfo (not served by any registry): the click counts of
 * one page element.
 */
package com.growingio.android.sdk.models;

public class HotNodeInfo {
    private final HotNodeStat[] stats;

    public HotNodeInfo(HotNodeStat... stats) {
        this.stats = stats;
    }

    public HotNodeStat[] getStats() {
        return stats;
    }

    public static class HotNodeStat {
        private final int count;

        public HotNodeStat(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }
}
