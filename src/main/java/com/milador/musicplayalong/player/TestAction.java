/*
 * Debug shortcut that, while the static enabled flag is true, opens PlayerActivity with the IDs of
 * the given products, in list order, passed as the "prod_list" string-list extra.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.content.Intent;

import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;

import java.util.ArrayList;
import java.util.List;

/**
 * 调试方法，可以快速进行试验
 *
 */
public class TestAction {
	private static boolean enabled = true;
	
	public static void downloadAndPlay(Context context, List<ProductV3> productList) {
		if (!enabled)
			return;
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		List<String> productIdList = new ArrayList<String>();
		for (ProductV3 product : productList) {
			productIdList.add(product.getProductId());
		}
		// The cast holds because productIdList was created as an ArrayList.
		intent.putStringArrayListExtra("prod_list", (ArrayList<String>) productIdList);
		intent.setClass(context.getApplicationContext(), PlayerActivity.class);
		context.startActivity(intent);
	}
}
