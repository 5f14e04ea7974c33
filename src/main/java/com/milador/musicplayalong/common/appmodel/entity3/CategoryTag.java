/*
 * Gson model of a product tag, with its display colours kept as text; fromJson turns a stored tag
 * array back into a list.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.text.TextUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;

/**
 * A coloured tag of a product; products keep their tags as the JSON that fromJson reads.
 */
public class CategoryTag {
    @SerializedName("Name")
    private String name;
    @SerializedName("Color")
    private String hexColor;
    @SerializedName("BgColor")
    private String bgColor;
    @SerializedName("BorderColor")
    private String borderColor;

    public CategoryTag() {
    }

    public String getName() {
        return name;
    }

    public String getHexColor() {
        return hexColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    /**
     * Reads a JSON array of tags; an empty or malformed text gives an empty list.
     */
    public static List<CategoryTag> fromJson(String json) {
        List<CategoryTag> tags = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                // The anonymous TypeToken subclass carries the generic type List<CategoryTag>,
                // which Gson needs in order to build CategoryTag objects rather than maps.
                tags = new Gson().fromJson(json, new TypeToken<List<CategoryTag>>() {
                }.getType());
            } catch (RuntimeException e) {
                // Gson reports malformed JSON with runtime exceptions such as JsonSyntaxException,
                // caught here, and it returns null for the text "null". Both cases end in a new
                // empty list, so callers never get null.
                tags = null;
            }
        }
        return tags != null ? tags : new ArrayList<CategoryTag>();
    }
}
