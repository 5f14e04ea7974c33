/*
 * Exports every sheet page of one product as watermarked PNG images in the shared Pictures folder.
 * A background thread gets the product's music info, builds its sheet entries and asks the model
 * for each page bitmap. Each delivered bitmap gets a centered watermark and is written as
 * title_N.png, and a toast is then shown from that same thread. bitmapToFile paints the image over
 * a white background, skips files that already exist and asks the media scanner to index new ones.
 */
package com.milador.musicplayalong.player;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SavePicUtils {

    /**
     * 儲存並輸出產品內所有樂譜圖片
     * @param playerModelV2 播放器資料模型
     * @param position 產品位置
     */
    public static void saveAndDecryptePic(final PlayerModelV2 playerModelV2, final int position) {
        // Work runs on a new thread so decoding and file writing stay off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //取得此產品全部樂譜圖片
                //1. 取得產品所有部屬以及所有旋律
                MusicInfo musicInfo = playerModelV2.getMusicInfo(position);
                //2. 取得所有圖片
                List<SheetData> sheetDataList = SheetData.createSheetData(playerModelV2, position, musicInfo);
                //3. 解密圖片以及儲存
                for (int i = 0; i < sheetDataList.size(); i++) {
                    SheetData sheetData = sheetDataList.get(i);
                    // Copied for the callback; the file counter is finalI + 1, so the first page
                    // becomes title_1.png.
                    final int finalI = i;
                    playerModelV2.getSheetBitmap(sheetData.filePath, new DataReadyListener<String, Bitmap>() {
                        @Override
                        public void onReady(String key, Bitmap data) {
                            Bitmap bitmap = BitmapUtils.createWaterMaskCenter(data,
                                    BitmapFactory.decodeResource(GartetorApplication.mContext.getResources(), R.drawable.ic_water_mark));
                            bitmapToFile(bitmap, playerModelV2.getProduct(position).getTitle(), finalI + 1);
                        }
                    });
                }
                // A Toast needs a Looper on the calling thread, so this worker prepares one;
                // Looper.loop then blocks, keeping the thread alive after the toast is queued.
                Looper.prepare();
                Toast toast = Toast.makeText(GartetorApplication.mContext, GartetorApplication.mContext.getString(R.string.save_pic), Toast.LENGTH_SHORT);
                if (!(toast instanceof Toast)) {
                    toast.show();
                } else {
                    VdsAgent.showToast((Toast) toast);
                }
                Looper.loop();

            }
        }).start();
    }

    private static void bitmapToFile(Bitmap result, String fileName, int count) {
        // Nothing is written unless external storage is mounted with read and write access.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return;
        }

        String path = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/gartetor/";

        //目地位置創建
        File destDir = new File(path);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        //設定背景色
        Bitmap backBitmap = result.copy(Bitmap.Config.ARGB_8888, true);
        Canvas now = new Canvas(backBitmap);
        now.drawColor(Color.WHITE);
        now.drawBitmap(result, 0, 0, null);
        result = backBitmap;

        //儲存
        File outputFile = new File(path, fileName + "_" + count + ".png");
        // An existing file with the same name is kept, and is neither rewritten nor rescanned.
        if (!outputFile.exists()) {// 先判斷檔案是否存在，如果過存在不必再創建
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(outputFile);
                result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                // The white-backed copy is recycled right after compressing and must not be used
                // afterward.
                result.recycle();
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Asks the media scanner to index the file so it shows up in gallery apps.
            GartetorApplication.mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)));
        }
    }
}
