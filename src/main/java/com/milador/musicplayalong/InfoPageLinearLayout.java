/*
 * Fills a product information page for one piece of music. setup looks up the store entry for the
 * music's product ID in the user profile and takes its show product as the source of every text
 * field. The cover is loaded from its URL, with the locally stored cover file as the default
 * bitmap. Each product field is copied into the TextView with the matching id. The child views
 * must already be inflated before setup is called.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.musicplayalong.api.StoreProduct;
import com.milador.musicplayalong.music.MusicInfo;

public class InfoPageLinearLayout extends LinearLayout {

    public InfoPageLinearLayout(Context context) {
        super(context);
    }

    public InfoPageLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoPageLinearLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Precondition: the profile must hold a store product for this product ID, and that product
     * supplies all text shown below.
     */
    public void setup(UserProfile profile, MusicInfo musicInfo) {
        StoreProduct storeProduct = profile.getStoreProduct(musicInfo.getProductFiles().getProductID());
        Product product = storeProduct.getShowProduct();

        CoverWebImageView image = (CoverWebImageView)findViewById(R.id.cover_image);
        // The network cover URL comes from the product files, while the fallback is decoded from
        // the local path in musicInfo; BitmapFactory.decodeFile returns null if that file cannot
        // be decoded.
        image.setImageURLwithDefaultBitmap(musicInfo.getProductFiles().getCover(), BitmapFactory.decodeFile(musicInfo.getCover()));

        TextView textView = (TextView)findViewById(R.id.file_size);
        // The string resource is a format pattern; the file size is inserted with String.format,
        // so the pattern's placeholder must match the type getFileSize returns, and likewise for
        // the release date below.
        String format = getResources().getString(R.string.file_size);
        textView.setText(String.format(format, product.getFileSize()));

        textView = (TextView)findViewById(R.id.release_date);
        format = getResources().getString(R.string.release_date);
        textView.setText(String.format(format, product.getPubDate()));

        // Each remaining field is copied unformatted into the view with the same-named id.
        textView = (TextView)findViewById(R.id.title);
        textView.setText(product.getTitle());

        textView = (TextView)findViewById(R.id.genre);
        textView.setText(product.getGenre());

        textView = (TextView)findViewById(R.id.composer);
        textView.setText(product.getComposerName());

        textView = (TextView)findViewById(R.id.solo);
        textView.setText(product.getSolo());

        textView = (TextView)findViewById(R.id.acc);
        textView.setText(product.getAcc());

        textView = (TextView)findViewById(R.id.category);
        textView.setText(product.getCategory());

        textView = (TextView)findViewById(R.id.music_style);
        textView.setText(product.getMusicStyle());

        textView = (TextView)findViewById(R.id.music_kind);
        textView.setText(product.getMusicKind());

        textView = (TextView)findViewById(R.id.play_type);
        textView.setText(product.getPlayType());

        textView = (TextView)findViewById(R.id.bpm);
        textView.setText(product.getBPM());

        textView = (TextView)findViewById(R.id.level);
        textView.setText(product.getLevel());

        textView = (TextView)findViewById(R.id.have_solo);
        textView.setText(product.getHaveSolo());

        textView = (TextView)findViewById(R.id.have_click);
        textView.setText(product.getHaveClick());

        textView = (TextView)findViewById(R.id.publishers);
        textView.setText(product.getPublishers());

        textView = (TextView)findViewById(R.id.description);
        // Only ShowProduct has a description, so the product is cast; if getShowProduct returned
        // another Product subtype, this throws ClassCastException after all earlier fields were
        // already filled.
        textView.setText(((ShowProduct)product).getDescription());
    }
}
