/*
 * Wires up a search bar's icon font, clear button and keyword field once the view is attached to a
 * window. The clear button is visible only while the field holds text and has focus. Text changes
 * and gaining focus both re-run updateViews. Clicking clear empties the field, and that text
 * change in turn hides the button.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class KeywordSearchBar extends RelativeLayout {
    private static final String TAG = "KeywordSearchBar";

    private Button mClear;
    private EditText mKeyword;

    public KeywordSearchBar(Context context) {
        super(context);
    }

    public KeywordSearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KeywordSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Views are found from the window's root view rather than from this layout's children, so
        // the first view with each id anywhere in the hierarchy is used; all three ids must exist
        // or the calls below throw NullPointerException.
        View rootView = getRootView();
        Typeface font = Typeface.createFromAsset(getResources().getAssets(), "fontawesome-webfont.ttf");
        TextView searchIcon = (TextView) rootView.findViewById(R.id.search_icon);
        searchIcon.setTypeface(font);
        // The clear_search_button view is fetched twice: once as a TextView to set the font and
        // once as a Button for the click handler.
        TextView clearIcon = (TextView) rootView.findViewById(R.id.clear_search_button);
        clearIcon.setTypeface(font);
        mClear = (Button)rootView.findViewById(R.id.clear_search_button);
        mClear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the text fires afterTextChanged, which hides the button through
                // updateViews.
                mKeyword.setText("");
            }
        });
        // mKeyword is assigned after the clear listener is attached, but that listener only reads
        // it on click, by which time it is set.
        mKeyword = (EditText)rootView.findViewById(R.id.keyword_input);
        mKeyword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateViews();
            }
        });
        mKeyword.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    updateViews();
                }
            }
        });

        // The first sync sets the button's visibility from the field's starting text and focus,
        // before any edit happens.
        updateViews();
    }

    /**
     * Requires onAttachedToWindow to have run, because both fields are null before then.
     */
    private void updateViews() {
    	if(mKeyword.getText().length() > 0 && mKeyword.hasFocus()) {
    		mClear.setVisibility(VISIBLE);
    	}
    	else {
    		mClear.setVisibility(GONE);
    	}
    }
}
