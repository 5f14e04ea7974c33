/*
 * Turns a list of Book lessons into ProductV3 entries, one per book and in input order. Each
 * book's product id is looked up through ProductHelper, and a failed or empty lookup is replaced
 * by a minimal placeholder. Every entry then takes its book's song list and lesson name.
 * preExecute does nothing, and onExecuted does not use the database helper it receives.
 */
package com.milador.musicplayalong.apiwork.course;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Book;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class GetMyCoursesLocalStatusWork implements DatabaseExecutionHandler<List<ProductV3> >
{
	private List<Book> mBookList;

	private ArrayList<String> mProductIds;

	public GetMyCoursesLocalStatusWork(List<Book> lessonList)
	{
		mBookList = lessonList;
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException exception)
	{

	}

	@Override
	public void preExecute(Context context, LocalDataExecutor localDataManager) throws Exception
	{

	}

	@Override
	public List<ProductV3> onExecuted(Context mContext, OrmLiteSqliteOpenHelper openHelper) throws Exception
	{
		// Null or empty input gives null, not an empty list.
		if(mBookList == null || mBookList.size() == 0)
			return null;

		List<ProductV3> productList = new ArrayList<ProductV3>();
		ProductV3 prod;

		// 取得產品詳細資訊
		ProductHelper helper = ProductHelper.obtain(mContext);

		for (Book lesson : mBookList)
		{

			try
			{
				prod = helper.getDetailProduct(lesson.getProductId());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// An exception from the lookup is handled like a missing product, so one bad id
				// does not stop the loop.
				prod = null;
			}

			if (prod == null)
			{
				prod = new ProductV3();
				prod.setCover(lesson.getCoverImageURL());
				prod.setStatus(ProductV3.PRODUCT_STATUS_IN_HISTORY);
				prod.setProductId(lesson.getProductId());
				prod.setProductType("2");
			}
			// These lines run for found products too, so the lesson name always overrides the
			// stored product title.
			prod.setPackageProductIdList(lesson.getSongList());
			prod.setTitle(lesson.getLessonName());
			productList.add(prod);
		}

		return productList;
	}

}
