/*
 * Reads text size, color, style, typeface index, font family and shadow values from a text
 * appearance style, once, in the constructor, and later applies them to a TextPaint. The typeface
 * comes from two sources. ensureTypeface builds a fallback from the family name or the typeface
 * index. loadTypeface and fetchFont try the font resource, either synchronously or through a
 * ResourcesCompat callback. These paths share typeface and typefaceLoaded: once the flag is true,
 * loadTypeface returns the cached typeface and fetchFont reports it at once. applyTypeface sets
 * the typeface, fake bold, skew and size, and updateMeasureState adds color and shadow.
 */
package app.textappearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import com.google.android.material.R;
import com.google.android.material.resources.TextAppearanceConfig;
import com.google.android.material.resources.TextAppearanceFontCallback;

/**
 * Represents a set of text styles, read from a text appearance xml resource
 */
public class TextAppearance {
    private static final String TAG = "TextAppearance";
    public final float textSize;
    public final ColorStateList textColor;
    public final int textStyle;

    public final int typefaceIndex;
    /**
     * 0 when the attribute is absent or is not a reference; fetchFont then skips the resource
     * request.
     */
    private final int fontFamilyResId;

    /**
     * Read from the same index; ensureTypeface tries this name before the typeface index.
     */
    public final String fontFamily;
    /**
     * Set once any load attempt finishes, whether it succeeds or fails, so the font resource is
     * requested only until then.
     */
    private boolean typefaceLoaded = false;

    /**
     * Null until ensureTypeface, loadTypeface or the async callback fills it.
     */
    private Typeface typeface;
    public TextAppearance (Context context, int id) {
        TypedArray a =
                context.obtainStyledAttributes(id, R.styleable.TextAppearance);
        // 0 when unset; applyTypeface passes the value to setTextSize unchanged.
        textSize = a.getDimension(R.styleable.TextAppearance_android_textSize, 0);
        textColor =
                AttributeUtils.readColorStateList(
                        context, a, R.styleable.TextAppearance_android_textColor);
        textStyle = a.getInt(R.styleable.TextAppearance_android_textStyle, Typeface.NORMAL);
        // 1 = sans serif, 2 = serif, 3 = monospace
        typefaceIndex = a.getInt(R.styleable.TextAppearance_android_typeface, 1);

        int fontFamilyId =
                AttributeUtils.resolveAttrId(
                        a,
                        R.styleable.TextAppearance_fontFamily,
                        R.styleable.TextAppearance_android_fontFamily);
        // fontFamilyId is whichever of the two family indices holds a value.
        fontFamilyResId = a.getResourceId(fontFamilyId, 0);
        fontFamily = a.getString(fontFamilyId);

        shadowColor = AttributeUtils.readColorStateList(context, a, R.styleable.TextAppearance_android_shadowColor);
        shadowDx = a.getFloat(R.styleable.TextAppearance_android_shadowDx, 0);
        shadowDy = a.getFloat(R.styleable.TextAppearance_android_shadowDy, 0);
        shadowRadius = a.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0);
        // Recycled only after every read, since the shadow fields come from the same array.
        a.recycle();
    }

    /**
     * creates the typeface from the font family name or the typeface index if none is set yet
     */
    private void ensureTypeface() {
        if (typeface == null) {
            if (fontFamily != null) {
                typeface = Typeface.create(fontFamily, textStyle);
            }
            // A family name the platform cannot resolve leaves typeface null, and the index switch
            // below supplies it.
            if (typeface == null) {
                switch (typefaceIndex) {
                    case 1:
                        typeface = Typeface.SANS_SERIF;
                        break;
                    case 2:
                        typeface = Typeface.SERIF;
                        break;
                    case 3:
                        typeface = Typeface.MONOSPACE;
                        break;
                    default:
                        typeface = Typeface.DEFAULT;
                        break;
                }
                // Example: typefaceIndex 2 with textStyle BOLD yields Typeface.create(SERIF,
                // BOLD); an index of 0, or any value not listed, uses DEFAULT.
                typeface = Typeface.create(typeface, textStyle);
            }
        }
    }

    /**
     * apply typeface and text size to @paint, loading the font synchronously or asynchronously.
     */
    public void updateDrawState(
            Context context, final TextPaint paint, final TextAppearanceFontCallback callback) {
        // When shouldLoadFontSynchronously() is true the font loads synchronously. Otherwise a
        // fallback is applied now and the font is fetched through the callback.
        if (TextAppearanceConfig.shouldLoadFontSynchronously()) {
            applyTypeface(paint, loadTypeface(context));
        } else {
            applyFont(context, paint, callback);
        }
    }

    public Typeface loadTypeface(Context context) {
        // Returns the cached result of an earlier load or fetch, even if that result was only the
        // fallback.
        if (typefaceLoaded) {
            return typeface;
        }
        // Restricted contexts skip the resource lookup and go straight to ensureTypeface.
        if (!context.isRestricted()) {
            try {
                typeface = ResourcesCompat.getFont(context, fontFamilyResId);
                if (typeface != null) {
                    // Reapplies textStyle to the loaded font.
                    typeface = Typeface.create(typeface, textStyle);
                }
            } catch (UnsupportedOperationException | Resources.NotFoundException e) {
                // Ignored; falls back to the family name or typeface index below.
            } catch (Exception e) {
                Log.d(TAG, "Error loading font " + fontFamily, e);
            }
        }
        // Fills typeface from the family name or the index when the resource gave nothing or
        // threw.
        ensureTypeface();
        typefaceLoaded = true;
        return typeface;
    }

    /**
     * apply typeface, text size, color and shadow to @paint.
     */
    public void updateMeasureState(
            Context context, TextPaint paint, TextAppearanceFontCallback callback) {
        // Typeface and size are applied first; color and shadow are then picked for
        // paint.drawableState, using each list's default color when no state matches.
        updateDrawState(context, paint, callback);

        // A null textColor paints black, and a null shadowColor below gives a transparent shadow.
        paint.setColor(
                textColor != null
                        ? textColor.getColorForState(paint.drawableState, textColor.getDefaultColor())
                        : Color.BLACK);

        paint.setShadowLayer(
                shadowRadius,
                shadowDx,
                shadowDy,
                shadowColor != null
                        ? shadowColor.getColorForState(
                        paint.drawableState, shadowColor.getDefaultColor())
                        : Color.TRANSPARENT);
    }

    /**
     * fetch the typeface specified by this text appearance into memory.
     * The {@code context} will be used to request the font, and {@code callback} will be notified on
     * completion or failure.
     */
    public void fetchFont(Context context, final TextAppearanceFontCallback callback) {
        // The synchronous path may load the resource here and mark it loaded; the asynchronous
        // path only prepares the fallback typeface.
        if (TextAppearanceConfig.shouldLoadFontSynchronously()) {
            loadTypeface(context);
        } else {
            ensureTypeface();
        }

        // With no font resource there is nothing to fetch, so the fallback counts as final.
        if (fontFamilyResId == 0) {
            typefaceLoaded = true;
        }

        if (typefaceLoaded) {
            // Reported as resolved synchronously, before fetchFont returns.
            callback.onFontRetrieved(typeface, true /* fontResolvedSynchronously */);
            return;
        }

        try {
            // Requests the font resource. Either callback marks it loaded, so later calls report
            // the cached result instead of requesting again.
            ResourcesCompat.getFont(
                    context,
                    fontFamilyResId,
                    new ResourcesCompat.FontCallback() {
                        @Override
                        public void onFontRetrieved(Typeface typeface) {
                            // Stores the font with textStyle applied before notifying the caller.
                            TextAppearance.this.typeface = Typeface.create(typeface, textStyle);
                            typefaceLoaded = true;
                            callback.onFontRetrieved(
                                    TextAppearance.this.typeface,
                                    /* fontResolvedSynchronously = */ false);
                        }

                        @Override
                        public void onFontRetrievalFailed(int reason) {
                            // typeface keeps the fallback set by ensureTypeface.
                            typefaceLoaded = true;
                            callback.onFontRetrievalFailed(reason);
                        }
                    },
                    /* handler = */ null);
        } catch (Resources.NotFoundException e) {
            typefaceLoaded = true;
            // A missing resource is reported as FAIL_REASON_FONT_NOT_FOUND. Any other exception
            // is logged and reported as FAIL_REASON_FONT_LOAD_ERROR.
            callback.onFontRetrievalFailed(FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND);
        } catch (Exception e) {
            Log.d(TAG, "Error loading font " + fontFamily, e);
            typefaceLoaded = true;
            callback.onFontRetrievalFailed(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }
    }

    /**
     * apply the fallback typeface to {@code paint} right away, then fetch the font and apply it
     * once loaded; {@code callback} is notified of success or failure.
     */
    public void applyFont(
            Context context, final TextPaint paint, final TextAppearanceFontCallback callback) {
        // The fallback goes on the paint first so text draws at once. The fetched font replaces it
        // only on success; a failure leaves the fallback in place.
        applyTypeface(paint, getTypeface());
        fetchFont(
                context,
                new TextAppearanceFontCallback() {
                    @Override
                    public void onFontRetrieved(Typeface tf, boolean fontResolvedSynchronously) {
                        applyTypeface(paint, tf);
                        callback.onFontRetrieved(tf, fontResolvedSynchronously);
                    }

                    @Override
                    public void onFontRetrievalFailed(int reason) {
                        callback.onFontRetrievalFailed(reason);
                    }
                });
    }
    public Typeface getTypeface(){
        // Builds the fallback when needed and never touches the font resource.
        ensureTypeface();
        return typeface;
    }
    public void applyTypeface(TextPaint tv, Typeface tf) {
        tv.setTypeface(tf);

        // Styles the typeface lacks are simulated. Example: textStyle BOLD_ITALIC (3) with a bold
        // typeface (1) gives fake 2, so there is no fake bold and the text gets a -0.25 skew for
        // italic.
        int fake = textStyle & ~tf.getStyle();
        tv.setFakeBoldText((fake & Typeface.BOLD) != 0);
        tv.setTextSkewX((fake & Typeface.ITALIC) != 0 ? -0.25f : 0);
        tv.setTextSize(textSize);
    }

    public final float shadowRadius;
    public final float shadowDx;
    public final float shadowDy;
    public final ColorStateList shadowColor;
}
