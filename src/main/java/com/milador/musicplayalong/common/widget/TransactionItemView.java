/*
 * A list row that inflates a fixed layout into itself and gives one setter per child view, each of
 * which passes its value to the matching image or text view. The constructor runs init, which
 * sizes the row to fill its parent's width and wrap its content, inflates the layout into this
 * view, and then looks up the seven children by id. The setters rely on those lookups having run.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milador.musicplayalong.R;

public class TransactionItemView extends RelativeLayout {

    private ImageView imageView;
    private TextView titleText;
    private TextView dateText;
    private TextView snText;
    private TextView statusText;
    private TextView commentText;
    private TextView valueText;

    public TransactionItemView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The params are set before inflation so the row spans its parent's width while its height
        // follows the inflated content.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no inflater the layout is never inflated and every child field stays null, while
        // the setters below assume inflation took place.
        if (inflater == null) {
            return;
        }
        // Passing true for attachToRoot adds the inflated children directly to this
        // RelativeLayout, which is why findViewById on this view finds them next.
        inflater.inflate(R.layout.transaction_item_view, this, true);

        imageView = (ImageView) findViewById(R.id.image_view);
        titleText = (TextView) findViewById(R.id.title_text);
        dateText = (TextView) findViewById(R.id.date_text);
        snText = (TextView) findViewById(R.id.sn_text);
        statusText = (TextView) findViewById(R.id.status_text);
        commentText = (TextView) findViewById(R.id.comment_text);
        valueText = (TextView) findViewById(R.id.value_text);
    }

    public void bindImage(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setDate(String dateString) {
        dateText.setText(dateString);
    }

    public void setSn(String sn) {
        snText.setText(sn);
    }

    public void setStatusText(String status) {
        statusText.setText(status);
    }

    public void setComment(String comment) {
        commentText.setText(comment);
    }

    public void setValue(String value) {
        valueText.setText(value);
    }
}
