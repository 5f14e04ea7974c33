/*
 * One entry in the player's page sequence: a loading placeholder, a loop A or B marker, a product
 * cover, or a sheet page with its beats and play buttons. Factories assign ids: product and
 * loading entries get 1000000 + position*1000, sheet pages add their sheet-list index minus 2, and
 * loop markers use the fixed ids 1 and 2. createSheetData chooses which sheet images of a product
 * to include depending on playlist and package mode. The static helpers search lists of entries by
 * product index, type and id.
 */
package com.milador.musicplayalong.player;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 繪製樂譜實體點
 */
class SheetData {
    /**
     * loading : 載入頁
     */
    static final int TYPE_LOADING = 0;
    /**
     * loop a : loop a page
     */
    static final int TYPE_LOOP_A = 1;
    /**
     * loop b : loop b page
     */
    static final int TYPE_LOOP_B = 2;
    /**
     * product : 產品頁
     */
    static final int TYPE_PRODUCT = 3;
    /**
     * sheet : 樂譜頁
     */
    static final int TYPE_SHEET = 4;

    /**
     * Ids are ID_BASE + position*1000 + offset, so product 3 gets 1003000 and its sheet at list
     * index 5 gets 1003003. Loop markers use the fixed ids 1 and 2, so every loop A entry shares
     * one id.
     */
    private static final int ID_BASE = 1000000;
    private static final int ID_LOOP_A = 1;
    private static final int ID_LOOP_B = 2;
    private static final int ID_INDEX_OFFSET = 1000;

    /**
     * Entry id built from the constants above; findProductFirstPage reads the offset back from it.
     */
    long id;
    int type;
    int index;//對映至產品資料的位置
    int pageIndex;//在一個產品內的頁數位置(樂譜時才會有值)
    String filePath;
    List<PvPlayer> pvPlayerList;
    List<Beat> beatList;
    boolean playable;//是播放動畫用

    static SheetData createLoadingData(int position) {
        SheetData sheetData = new SheetData();
        sheetData.id = ID_BASE + position * ID_INDEX_OFFSET;
        sheetData.type = TYPE_LOADING;
        // A negative position is clamped to index 0 while the id still uses it, so -1 gives id
        // 999000 and index 0. A loading entry shares its id with the product entry of the same
        // position.
        sheetData.index = Math.max(0, position);
        sheetData.playable = false;
        return sheetData;
    }

    static SheetData createProductData(int position) {
        SheetData sheetData = new SheetData();
        sheetData.id = ID_BASE + position * ID_INDEX_OFFSET;
        sheetData.type = TYPE_PRODUCT;
        sheetData.index = position;
        sheetData.playable = false;
        return sheetData;
    }

    static SheetData createLoopAData(int position) {
        SheetData sheetData = new SheetData();
        sheetData.id = ID_LOOP_A;
        sheetData.type = TYPE_LOOP_A;
        sheetData.index = position;
        sheetData.playable = false;
        return sheetData;
    }

    static SheetData createLoopBData(int position) {
        SheetData sheetData = new SheetData();
        sheetData.id = ID_LOOP_B;
        sheetData.type = TYPE_LOOP_B;
        sheetData.index = position;
        sheetData.playable = false;
        return sheetData;
    }

    /**
     * Picks the sheet range by mode. A single product gets every sheet. In a playlist the last
     * sheet is dropped and the first two skipped, except in a package, where the first product
     * keeps the first two and the last product keeps the last. With 6 sheets, a middle package
     * product gets indices 2..4, the first gets 0..4 and the last gets 2..5.
     */
    static List<SheetData> createSheetData(PlayerModelV2 playerModelV2, int position, MusicInfo musicInfo) {
        int endIndex;
        int start;
        if (playerModelV2.isPlaylistMode()) {
            //當組合時
            endIndex = musicInfo.getSheets().size() - 2;
            if (playerModelV2.isPackage()) {
                start = playerModelV2.isFirstProduct(position) ? 0 : 2;
                if (playerModelV2.isLastProduct(position)) {
                    endIndex = musicInfo.getSheets().size() - 1;
                }
            } else {
                start = 2;
            }
        } else {
            //當單一產品時
            endIndex = musicInfo.getSheets().size() - 1;
            start = 0;
        }
        // subList's end is exclusive, hence endIndex + 1.
        List<String> skipHeaderList = musicInfo.getSheets().subList(start, endIndex + 1);
        List<SheetData> sheetDataList = new ArrayList<>();
        for (String sheet : skipHeaderList) {
            SheetData sheetData = new SheetData();
            // The offset is the list index minus 2, so index 2 lands on offset 0 and indices 0 and
            // 1 go negative; indexOf returns the first match, so equal paths share one index and
            // one id.
            sheetData.id = ID_BASE + position * ID_INDEX_OFFSET + (musicInfo.getSheets().indexOf(sheet) - 2);
            sheetData.type = TYPE_SHEET;
            sheetData.index = position;
            sheetData.pageIndex = musicInfo.getSheets().indexOf(sheet);
            sheetData.filePath = sheet;
            sheetData.beatList = musicInfo.getBeatListByPageIndex(sheetData.pageIndex);
            sheetData.pvPlayerList = musicInfo.getPvPlayerListByPage(sheetData.pageIndex);
            sheetData.playable = musicInfo.isPlayable(sheetData.pageIndex);
            sheetDataList.add(sheetData);
        }
        return sheetDataList;
    }

    /**
     * @return 找出同一種類的頁碼(只有產品頁及樂譜頁)
     */
    static List<SheetData> findDataByIndex(List<SheetData> sheetDataList, int position) {
        List<SheetData> sameIndexDataList = new ArrayList<>();
        for (SheetData sheetData : sheetDataList) {
            if ((sheetData.type == TYPE_SHEET || sheetData.type == TYPE_PRODUCT) && sheetData.index == position) {
                sameIndexDataList.add(sheetData);
            }
        }
        return sameIndexDataList;
    }

    /**
     * @return 由SheetData判斷是否為同一產品的第一頁
     */
    static SheetData findProductFirstPage(List<SheetData> sheetDataList) {
        for (SheetData sheetData : sheetDataList) {
            if ((sheetData.id - ID_BASE) % ID_INDEX_OFFSET == 0) {
                return sheetData;
            }
        }
        return null;
    }

    /**
     * @return 計算此資料集的產品數目
     */
    static int getProductCount(@NonNull List<SheetData> sheetDataList) {
        // Counts distinct indexes among product and sheet entries, so P(0), S(0,2), S(1,3) gives
        // 2.
        List<Integer> indexList = new ArrayList<>();
        for (SheetData sheetData : sheetDataList) {
            if (isProductData(sheetData) && !indexList.contains(sheetData.index)) {
                indexList.add(sheetData.index);
            }
        }
        return indexList.size();
    }

    /**
     * @return 判斷此資料是否為產品資料或是樂譜資料
     */
    static boolean isProductData(@NonNull SheetData sheetData) {
        return sheetData.type == TYPE_SHEET || sheetData.type == TYPE_PRODUCT;
    }

    /**
     * @return 尋找第一筆產品資料(樂譜或是產品圖片)
     */
    static SheetData getFirstProductData(@NonNull List<SheetData> sheetDataList) {
        for (SheetData sheetData : sheetDataList) {
            if (isProductData(sheetData)) {
                return sheetData;
            }
        }
        return null;
    }

    /**
     * @return 尋找最後一筆產品資料(樂譜或是產品圖片)
     */
    static SheetData getLastProductData(@NonNull List<SheetData> sheetDataList) {
        // Scans backward, so the first hit is the last such entry; returns null when there is
        // none.
        for (int i = sheetDataList.size() - 1; i >= 0; i--) {
            SheetData sheetData = sheetDataList.get(i);
            if (isProductData(sheetData)) {
                return sheetData;
            }
        }
        return null;
    }

    /**
     * Logs one line such as 'L[0] P(0) S(0,2) A[0]'.
     */
    static void debugPrint(List<SheetData> dataList) {
        StringBuilder stringBuilder = new StringBuilder();
        for (SheetData sheetData : dataList) {
            stringBuilder.append(sheetData.toString()).append(" ");
        }
        Log.i(SheetData.class.getSimpleName(), stringBuilder.toString());
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // An unknown type yields an empty string.
        switch (type) {
            case TYPE_LOOP_A:
                stringBuilder.append("A[").append(index).append("]");
                break;
            case TYPE_LOOP_B:
                stringBuilder.append("B[").append(index).append("]");
                break;
            case TYPE_PRODUCT:
                stringBuilder.append("P(").append(index).append(")");
                break;
            case TYPE_SHEET:
                stringBuilder.append("S(").append(index).append(",").append(pageIndex).append(")");
                break;
            case TYPE_LOADING:
                stringBuilder.append("L[").append(index).append("]");
                break;
        }

        return stringBuilder.toString();
    }
}
