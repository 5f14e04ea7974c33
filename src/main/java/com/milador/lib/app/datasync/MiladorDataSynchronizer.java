package com.milador.lib.app.datasync;

import android.content.Context;

public interface MiladorDataSynchronizer {

    String EXTRA_DATA_RESULT = "data_sync_result";

    /**
     * Both sentinels are negative values that doSyncData returns instead of a normal result.
     */
    int ID_NO_SYNCHRONIZER = -1;

    int ID_SYNC_FAILURE = -2;
    /**
     * 数据同步的过程 比如相应的网络请求
     *
     * @param context 上下文
     * @return 当没有安排同步时 则返回 {@link MiladorDataSynchronizer#ID_NO_SYNCHRONIZER} 当同步失败时返回 {@link MiladorDataSynchronizer#ID_SYNC_FAILURE}
     */
    int doSyncData(Context context);
}
