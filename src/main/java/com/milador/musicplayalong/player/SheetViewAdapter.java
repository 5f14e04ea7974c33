/*
 * Backs a paged RecyclerView of sheet music with an ordered list of SheetData items: loading
 * placeholders, product items, sheet pages and loop-A/loop-B markers. Binding a placeholder starts
 * its load. A downloaded product's MusicInfo is fetched and expanded into sheet pages. Any other
 * product is swapped for a product item. After each load in playlist mode, updateLoadingData adds
 * placeholders for the previous and next products. Once SheetData.getProductCount matches the
 * model's product count, the ends become loop markers instead. Binding a marker makes loopData
 * move the product at the far end across, so scrolling wraps around.
 */
package com.milador.musicplayalong.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.milador.musicplayalong.R;

import java.util.ArrayList;
import java.util.List;

class SheetViewAdapter extends RecyclerView.Adapter<SheetViewAdapter.MyViewHolder> {

    private Handler handler;
    private PlayerController playerController;
    private PlayerModelV2 model;
    private ProductController productController;

    /**
     * Each change to this list is paired with the matching notifyItem call at the same positions,
     * so RecyclerView's view of the items stays in step.
     */
    private List<SheetData> dataList;


    /**
     * With an empty product list the adapter starts with no items at all. Otherwise it starts with
     * one placeholder for productListIndex, which grows outward as it loads.
     */
    SheetViewAdapter(PlayerController playerController, ProductController productController, PlayerModelV2 model, final int productListIndex) {
        this.playerController = playerController;
        this.model = model;
        this.productController = productController;

        this.handler = new Handler();

        // getItemId returns SheetData.id, so ids must be unique across the list.
        setHasStableIds(true);

        dataList = new ArrayList<>();
        if (this.model.getProductListSize() > 0) {
            dataList.add(SheetData.createLoadingData(productListIndex));
        }
    }

    /**
     * Returns the position of the first sheet page of that product whose page index matches. Pages
     * whose beat list is still null are skipped, and -1 means no match.
     */
    int getPositionByPageIndex(final int productListIndex, final int pageIndex) {
        for (SheetData sheetData : dataList) {
            if (sheetData.type == SheetData.TYPE_SHEET && sheetData.index == productListIndex && sheetData.beatList != null) {
                if (sheetData.pageIndex == pageIndex) {
                    return dataList.indexOf(sheetData);
                }
            }
        }
        return -1;
    }

    /**
     * Scans each loaded page of the product, beat by beat with Beat.equal, and returns the first
     * page holding the playing beat, or -1.
     */
    int getPositionByPlayingBeat(final int productListIndex, final Beat playingBeat) {
        for (SheetData sheetData : dataList) {
            if (sheetData.type == SheetData.TYPE_SHEET && sheetData.index == productListIndex && sheetData.beatList != null) {
                for (Beat beat : sheetData.beatList) {
                    if (Beat.equal(beat, playingBeat)) {
                        return dataList.indexOf(sheetData);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns null rather than throwing for any position outside 0..size-1.
     */
    SheetData getSheetDataByPosition(int position) {
        if(position >= 0 && position <= dataList.size() - 1) {
            return dataList.get(position);

        }
        return null;
    }

    int getFirstPagePositionByProductListIndex(final int productListIndex) {
        List<SheetData> eqDataList = SheetData.findDataByIndex(dataList, productListIndex);
        // Only answers when the product's first found item is a sheet page. A product still shown
        // as a placeholder or product item gives -1.
        if(!eqDataList.isEmpty() && eqDataList.get(0).type == SheetData.TYPE_SHEET) {
            SheetData firstPageData = SheetData.findProductFirstPage(eqDataList);
            if(firstPageData != null) {
                return dataList.indexOf(firstPageData);
            }
        }
        return -1;
    }


    /**
     * Drops every item and restarts from a single placeholder, so loading begins again from
     * startIndex. Notifying the removal before the insert keeps the adapter's count consistent
     * between the two calls.
     */
    @UiThread
    void reloadData(final int startIndex) {
        int count = dataList.size();
        dataList.clear();
        notifyItemRangeRemoved(0, count);

        dataList.add(SheetData.createLoadingData(startIndex));
        notifyItemRangeInserted(0, dataList.size());
    }



    @UiThread
    private void loadProduct(final SheetData sheetData) {
        SheetData replaceData = SheetData.createProductData(sheetData.index);
        int index = dataList.indexOf(sheetData);
        // The placeholder may already be gone, for example after reloadData, so a late load is
        // dropped.
        if(index == -1) {
            return;
        }
        // The placeholder is replaced in place, not removed and re-inserted, so its position is
        // reused by the new item.
        dataList.set(index, replaceData);
        notifyItemChanged(index);

        updateLoadingData();

        SheetData.debugPrint(dataList);
    }

    private void loadSheet(final SheetData sheetData) {
        // If MusicInfo comes back null, nothing changes and the placeholder stays.
        model.getMusicInfo(sheetData.index, new OnDataReadyListener<MusicInfo>() {
            @Override
            public void onReady(final MusicInfo data) {
                if(data == null) {
                    return;
                }

                final List<SheetData> newDataList = SheetData.createSheetData(model, sheetData.index, data);
                // The list is only changed on the handler's thread, since the callback's thread is
                // not fixed here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateSheet(sheetData, newDataList);
                        updateLoadingData();

                        SheetData.debugPrint(dataList);
                    }
                });
            }
        });
    }

    @UiThread
    private void updateSheet(final SheetData sheetData, final List<SheetData> newDataList) {
        int index = dataList.indexOf(sheetData);
        if(index == -1) {
            return;
        }

        // Only the placeholder exists. The page whose id equals the placeholder's stays at its
        // position, with the rest split around it. For 4 pages with a match at 2: position 0
        // becomes page 2, page 3 is inserted at 1, then pages 0 and 1 at 0. The result is 0,1,2,3.
        if(dataList.size() == 1) {
            int startIndex = 0;
            for(SheetData startData : newDataList) {
                if(startData.id == sheetData.id) {
                    startIndex = newDataList.indexOf(startData);
                }
            }

            dataList.set(index, newDataList.get(startIndex));
            notifyItemChanged(index);

            // Right-hand pages go in first, so index still points at the kept page when the
            // left-hand ones are inserted before it.
            if(startIndex < newDataList.size() - 1) {
                List<SheetData> rightDataList = newDataList.subList(startIndex + 1, newDataList.size());
                if(!rightDataList.isEmpty()) {
                    dataList.addAll(index + 1, rightDataList);
                    notifyItemRangeInserted(index + 1, rightDataList.size());
                }
            }

            if(startIndex > 0) {
                List<SheetData> leftDataList = newDataList.subList(0, startIndex);
                if(!leftDataList.isEmpty()) {
                    dataList.addAll(index, leftDataList);
                    notifyItemRangeInserted(index, leftDataList.size());
                }
            }

        }else if(index == 0) {
            dataList.set(0, newDataList.get(newDataList.size() - 1));
            notifyItemChanged(0);

            if(newDataList.size() > 1) {
                List<SheetData> endDataList = newDataList.subList(0, newDataList.size() - 1);
                dataList.addAll(0, endDataList);
                notifyItemRangeInserted(0, endDataList.size());
            }
        }else {
            dataList.set(index, newDataList.get(0));
            notifyItemChanged(index);

            if(newDataList.size() > 1) {
                List<SheetData> rightDataList = newDataList.subList(1, newDataList.size());
                dataList.addAll(index + 1, rightDataList);
                notifyItemRangeInserted(index + 1, rightDataList.size());
            }
        }
    }

    @UiThread
    private void updateLoadingData() {
        //playlist mode only
        if(!model.isPlaylistMode()) {
            return;
        }

        // Both ends are read before any insert. After a loop marker is added, firstData and
        // lastData still refer to the old end items, so the later type checks on them do not fire.
        SheetData firstData = dataList.get(0);
        SheetData lastData = dataList.get(dataList.size() - 1);

        if(SheetData.getProductCount(dataList) == model.getProductListSize()) {
            // An end that is a product gets a new marker beside it. An end that is still a
            // placeholder is turned into a marker. An existing marker is renamed if the product at
            // that end has changed.
            if(SheetData.isProductData(firstData)) {
                dataList.add(0, SheetData.createLoopAData(firstData.index));
                notifyItemInserted(0);
            }

            if(firstData.type == SheetData.TYPE_LOADING) {
                SheetData firstProductData = SheetData.getFirstProductData(dataList);
                if(firstProductData != null) {
                    dataList.set(0, SheetData.createLoopAData(firstProductData.index));
                    notifyItemChanged(0);
                }
            }

            if(firstData.type == SheetData.TYPE_LOOP_A) {
                SheetData firstProductData = SheetData.getFirstProductData(dataList);
                if(firstProductData != null && firstProductData.index != firstData.index) {
                    dataList.set(0, SheetData.createLoopAData(firstProductData.index));
                    notifyItemChanged(0);
                }
            }


            if(SheetData.isProductData(lastData)) {
                dataList.add(SheetData.createLoopBData(lastData.index));
                notifyItemInserted(dataList.size() - 1);
            }

            if(lastData.type == SheetData.TYPE_LOADING) {
                SheetData lastProductData = SheetData.getLastProductData(dataList);
                if(lastProductData != null) {
                    dataList.set(dataList.size() - 1, SheetData.createLoopBData(lastProductData.index));
                    notifyItemChanged(dataList.size() - 1);
                }
            }

            if(lastData.type == SheetData.TYPE_LOOP_B) {
                SheetData lastProductData = SheetData.getLastProductData(dataList);
                if(lastProductData != null && lastProductData.index != lastData.index) {
                    dataList.set(dataList.size() - 1, SheetData.createLoopBData(lastProductData.index));
                    notifyItemChanged(dataList.size() - 1);
                }
            }
        }else {
            if(firstData.type != SheetData.TYPE_LOADING) {
                int prevProductListIndex = model.getPreviousProductIndex(firstData.index);
                dataList.add(0, SheetData.createLoadingData(prevProductListIndex));
                notifyItemInserted(0);
            }

            if(lastData.type != SheetData.TYPE_LOADING) {
                int nextProductListIndex = model.getNextProductIndex(lastData.index);
                dataList.add(SheetData.createLoadingData(nextProductListIndex));
                notifyItemInserted(dataList.size() - 1);
            }
        }
    }

    @UiThread
    private void loopData(SheetData sheetData) {
        switch (sheetData.type) {
            // Reaching loop A moves the last product to the front. With
            // [A(p1),p1a,p1b,p2a,p2b,B(p2)], B is removed and the p2 items are taken out. B(p1) is
            // appended, position 0 becomes p2b, and p2a is inserted before it. A(p2) then goes at
            // 0, giving [A(p2),p2a,p2b,p1a,p1b,B(p1)].
            case SheetData.TYPE_LOOP_A:
                int lastPosition = dataList.size() - 1;
                dataList.remove(lastPosition);
                notifyItemRemoved(lastPosition);

                SheetData last = dataList.get(dataList.size() - 1);
                List<SheetData> lastDataList = SheetData.findDataByIndex(dataList, last.index);
                int lastIndex = dataList.indexOf(lastDataList.get(0));
                dataList.removeAll(lastDataList);
                notifyItemRangeRemoved(lastIndex, lastDataList.size());

                SheetData end = dataList.get(dataList.size() - 1);
                dataList.add(SheetData.createLoopBData(end.index));
                notifyItemInserted(dataList.size() - 1);

                // The marker's slot is reused for the moved product's last item, so the bound
                // position turns into a page rather than vanishing.
                dataList.set(0, lastDataList.remove(lastDataList.size() - 1));
                notifyItemChanged(0);
                dataList.addAll(0, lastDataList);
                notifyItemRangeInserted(0, lastDataList.size());

                dataList.add(0, SheetData.createLoopAData(dataList.get(0).index));
                notifyItemInserted(0);

                break;
            // Reaching loop B mirrors this: the first product moves behind the last one. The old B
            // slot takes its first item, and a new B is appended for it.
            case SheetData.TYPE_LOOP_B:
                dataList.remove(0);
                notifyItemRemoved(0);

                SheetData head = dataList.get(0);
                List<SheetData> headList = SheetData.findDataByIndex(dataList, head.index);
                int headIndex = dataList.indexOf(headList.get(0));
                dataList.removeAll(headList);
                notifyItemRangeRemoved(headIndex, headList.size());

                dataList.add(0, SheetData.createLoopAData(dataList.get(0).index));
                notifyItemInserted(0);

                dataList.set(dataList.size() - 1, headList.remove(0));
                notifyItemChanged(dataList.size() - 1);
                dataList.addAll(headList);
                notifyItemRangeInserted(dataList.size() - headList.size(), headList.size());

                SheetData tail = dataList.get(dataList.size() - 1);
                dataList.add(SheetData.createLoopBData(tail.index));
                notifyItemInserted(dataList.size() - 1);

                break;
        }

        SheetData.debugPrint(dataList);
    }

    /**
     * The product view is bound at once. The cover image arrives later through the model's
     * callback.
     */
    private void bindProduct(final SheetData sheetData, final PlayerProductView productView) {
        productView.bindProduct(productController, model, sheetData.index);

        model.getProductCover(sheetData.index, new OnDataReadyListener<Bitmap>() {
            @Override
            public void onReady(Bitmap data) {
                productView.bindCoverImage(data);
            }
        });
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Loading and loop-marker items share the progress-bar layout. Only these five types are
        // expected.
        switch (viewType) {
            case SheetData.TYPE_LOADING:
            case SheetData.TYPE_LOOP_A:
            case SheetData.TYPE_LOOP_B:
                view = new FrameLayout(parent.getContext());
                inflater.inflate(R.layout.progressbar, view, true);
                break;
            case SheetData.TYPE_PRODUCT:
                view = new FrameLayout(parent.getContext());
                view.setBackgroundColor(Color.WHITE);
                inflater.inflate(R.layout.player_product_view, view, true);
                break;
            case SheetData.TYPE_SHEET:
                view = new SheetViewV2(parent.getContext(), playerController, model);
                break;
            default:
                view = null;
        }

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final SheetData sheetData = dataList.get(position);
        switch (sheetData.type) {
            case SheetData.TYPE_LOOP_A:
            case SheetData.TYPE_LOOP_B:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loopData(sheetData);
                    }
                });
                break;
            case SheetData.TYPE_LOADING:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Downloaded products expand into sheet pages. Others show a product item.
                        if (model.isDownloadedProduct(sheetData.index)) {
                            loadSheet(sheetData);
                        } else {
                            loadProduct(sheetData);
                        }
                    }
                });
                break;
            case SheetData.TYPE_PRODUCT:
                final PlayerProductView productView = holder.productView;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bindProduct(sheetData, productView);
                    }
                });
                break;
            case SheetData.TYPE_SHEET:
                ((SheetViewV2) holder.itemView).bindData(sheetData);
                break;
        }
    }

    @Override
    public long getItemId(int position) {
        SheetData sheetData = dataList.get(position);
        return sheetData.id;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        SheetData sheetData = dataList.get(position);
        return sheetData.type;
    }

    /**
     * productView is set only when the item view contains the player_product_view layout, as
     * product items do. It stays null for every other type.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        PlayerProductView productView;

        public MyViewHolder(View itemView) {
            super(itemView);

            View productView = itemView.findViewById(R.id.player_product_view);
            if (productView != null) {
                this.productView = (PlayerProductView) productView;
            }
        }
    }
}
