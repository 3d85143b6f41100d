/*
 * Reads colors, drawables, dimensions and text appearances from styled attribute arrays. The color
 * and drawable readers first try a resource reference through AppCompatResources and then fall
 * back to the array's own getter. The color reader has overloads for TypedArray and
 * TintTypedArray. readTextAppearance builds a TextAppearance from a style reference, and
 * resolveAttrId chooses between two attribute indices.
 */
package app.textappearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

/**
 * A collection of utilities for reading Android attributes.
 *
 */

public class AttributeUtils {

    /**
     * Prefers a resource reference resolved through AppCompatResources.getColorStateList. It falls
     * back to the array's own value when the attribute holds no reference or that returns null.
     */
    public static ColorStateList readColorStateList(
            Context context, TypedArray typedArray, int index) {
        // A literal color has resource id 0 and skips this block; a reference that
        // AppCompatResources cannot turn into a list also falls through.
        if (typedArray.hasValue(index)) {
            int resourceId;
            if ((resourceId = typedArray.getResourceId(index, 0)) != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }

        if (Build.VERSION.SDK_INT <= 15) {
            // Older platforms: fall back to a single solid color if one resolves.
            int singleColor = typedArray.getColor(index, -1);
            // -1 is the default here, so a stored opaque white, which is also -1, falls through to
            // getColorStateList below and still resolves.
            if (singleColor != -1) {
                return ColorStateList.valueOf(singleColor);
            }
        }

        // Returns null when the attribute has no value.
        return typedArray.getColorStateList(index);
    }



    /**
     * Uses the same order as readColorStateList without the old-platform step: a drawable resource
     * through AppCompatResources first, then the array's getDrawable, which also covers literal
     * color values.
     */
    public static Drawable readDrawable(
            Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId;
            if ((resourceId = typedArray.getResourceId(index, 0)) != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return typedArray.getDrawable(index);
    }
    /**
     * Returns null when the attribute is absent or is not a resource reference, so callers must
     * handle a missing appearance.
     */
    public static TextAppearance readTextAppearance(
            Context context, TypedArray a, int id) {
        if (a.hasValue(id)) {
            int ap = a.getResourceId(id, 0);
            if (ap != 0) {
                return new TextAppearance(context, ap);
            }
        }
        return null;
    }

    /**
     * Same resolution order as the TypedArray overload, read through TintTypedArray instead.
     */
    public static ColorStateList readColorStateList(
            Context context, TintTypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId;
            if ((resourceId = typedArray.getResourceId(index, 0)) != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }

        if (Build.VERSION.SDK_INT <= 15) {
            // Older platforms: fall back to a single solid color if one resolves.
            int singleColor = typedArray.getColor(index, -1);
            if (singleColor != -1) {
                return ColorStateList.valueOf(singleColor);
            }
        }

        return typedArray.getColorStateList(index);
    }
    public static int readDimensionPixelSize(
            Context context, TypedArray styledAttributes, int index, int defValue) {
        // For a theme attribute reference, data holds the attribute id. That id is looked up in
        // the current theme through a one-entry array read at index 0, and the temporary array is
        // recycled before returning. defValue applies in both branches.
        TypedValue value = new TypedValue();
        // Resolve a theme attribute reference before reading the dimension.
        if (styledAttributes.getValue(index, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
            TypedArray resolvedAttribute =
                    context.getTheme().obtainStyledAttributes(new int[] {value.data});
            int resourceId = resolvedAttribute.getDimensionPixelSize(0, defValue);
            resolvedAttribute.recycle();
            return resourceId;
        } else {
            return styledAttributes.getDimensionPixelSize(index, defValue);
        }
    }

    static int resolveAttrId(
            TypedArray attrs, int attributeNamespace, int attributeName) {
        // Returns the first index when the array has a value there, otherwise the second, even if
        // that one is empty too. TextAppearance uses this so that fontFamily wins over
        // android:fontFamily.
        return attrs.hasValue(attributeNamespace) ? attributeNamespace : attributeName;
    }
}
