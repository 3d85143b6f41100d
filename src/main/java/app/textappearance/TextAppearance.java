package app.textappearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import b.b.b.b.l;
import app.textappearance.e;
import app.textappearance.f;

/**
 * Represents a set of text styles, read from a text appearance xml resource
 */
public class TextAppearance {
    private static final String T = "TextAppearance";
    public final float textSize;
    public final ColorStateList textColor;
    public final int textStyle;

    public final int typefaceIndex;
    private final int fontFamilyResId;

    public final String fontFamily;
    private boolean typefaceLoaded = false;

    private Typeface typeface;
    /**
     * Every attribute is read here, before a.recycle(). Reads added after the recycle call would
     * use a released array.
     */
    public TextAppearance (Context context, int id) {
        TypedArray a =
                context.obtainStyledAttributes(id, l.TextAppearance);
        textSize = a.getDimension(l.TextAppearance_android_textSize, 0);
        textColor =
                AttributeUtils.readColorStateList(
                        context, a, l.TextAppearance_android_textColor);
        AttributeUtils.readColorStateList(
                context, a, l.TextAppearance_android_textColorHint);
        AttributeUtils.readColorStateList(
                context, a, l.TextAppearance_android_textColorLink);
        textStyle = a.getInt(l.TextAppearance_android_textStyle, Typeface.NORMAL);
        // 1 = sans serif, 2 = serif, 3 = monospace
        typefaceIndex = a.getInt(l.TextAppearance_android_typeface, 1);

        // The fontFamily attribute takes precedence over android_fontFamily when both are present.
        int fontFamilyId =
                AttributeUtils.resolveAttrId(
                        a,
                        l.TextAppearance_fontFamily,
                        l.TextAppearance_android_fontFamily);
        // This is 0 when the family is a plain name rather than a font resource. fetchFont then
        // reports the fallback typeface synchronously.
        fontFamilyResId = a.getResourceId(fontFamilyId, 0);
        fontFamily = a.getString(fontFamilyId);

        a.getBoolean(l.TextAppearance_textAllCaps, false);

        shadowColor = AttributeUtils.readColorStateList(context, a, l.TextAppearance_android_shadowColor);
        shadowDx = a.getFloat(l.TextAppearance_android_shadowDx, 0);
        shadowDy = a.getFloat(l.TextAppearance_android_shadowDy, 0);
        shadowRadius = a.getFloat(l.TextAppearance_android_shadowRadius, 0);
        a.recycle();
    }

    /**
     * creates the typeface from the font family name or the typeface index if none is set yet
     */
    private void ensureTypeface() {
        // The typeface is built once and kept. The family name is tried first, then the typeface
        // index, each combined with textStyle.
        if (typeface == null) {
            if (fontFamily != null) {
                typeface = Typeface.create(fontFamily, textStyle);
            }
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
                // Unknown index values fall back to DEFAULT. textStyle is still applied to
                // whichever base was chosen.
                typeface = Typeface.create(typeface, textStyle);
            }
        }
    }

    /**
     * apply typeface and text size to @paint, loading the font synchronously or asynchronously.
     */
    public void updateDrawState(
            Context context, final TextPaint paint, final f callback) {
        // When e.a() is true the font loads synchronously. Otherwise a fallback is applied now and
        // the font is fetched through the callback.
        if (e.a()) {
            applyTypeface(paint, loadTypeface(context));
        } else {
            applyFont(context, paint, callback);
        }
    }

    /**
     * The result is cached after the first call even when loading failed, so a failed font is not
     * retried.
     */
    public Typeface loadTypeface(Context context) {
        if (typefaceLoaded) {
            return typeface;
        }
        // A restricted context skips resource loading and gets only the name or index fallback.
        if (!context.isRestricted()) {
            try {
                typeface = androidx.core.content.c.f.a(context, fontFamilyResId);
                if (typeface != null) {
                    // Re-created with textStyle so bold and italic apply to the loaded font.
                    typeface = Typeface.create(typeface, textStyle);
                }
            } catch (UnsupportedOperationException | Resources.NotFoundException e) {
                // Ignored; falls back to the family name or typeface index below.
            } catch (Exception e) {
                Log.d(T, "Error loading font " + fontFamily, e);
            }
        }
        // If loading left typeface null, this fills in the fallback. If a font loaded, the
        // typeface is left unchanged.
        ensureTypeface();
        typefaceLoaded = true;
        return typeface;
    }

    /**
     * apply typeface, text size, color and shadow to @paint.
     */
    public void updateMeasureState(
            Context context, TextPaint paint, f callback) {
        updateDrawState(context, paint, callback);

        // The color is picked for the paint's drawableState and falls back to the list's default
        // color. Black is used when no textColor is set.
        paint.setColor(
                textColor != null
                        ? textColor.getColorForState(paint.drawableState, textColor.getDefaultColor())
                        : Color.BLACK);

        // With no shadowColor the shadow is transparent. Radius and offsets default to 0.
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
    public void fetchFont(Context context, final f callback) {
        if (e.a()) {
            loadTypeface(context);
        } else {
            ensureTypeface();
        }

        // With no font resource there is nothing to fetch, so the callback fires synchronously
        // with the fallback typeface.
        if (fontFamilyResId == 0) {
            typefaceLoaded = true;
        }

        if (typefaceLoaded) {
            callback.a(typeface, true /* fontResolvedSynchronously */);
            return;
        }

        try {
            androidx.core.content.c.f.a(
                    context,
                    fontFamilyResId,
                    new androidx.core.content.c.f.a_2() {
                        @Override
                        public void a(Typeface typeface) {
                            TextAppearance.this.typeface = Typeface.create(typeface, textStyle);
                            typefaceLoaded = true;
                            callback.a(
                                    TextAppearance.this.typeface,
                                    /* fontResolvedSynchronously = */ false);
                        }

                        @Override
                        public void a(int reason) {
                            // Marked as loaded even on failure so later calls do not refetch.
                            // typeface keeps the fallback set by ensureTypeface.
                            typefaceLoaded = true;
                            callback.a(reason);
                        }
                    },
                    /* handler = */ null);
        } catch (Resources.NotFoundException e) {
            typefaceLoaded = true;
            // A missing resource is reported with reason 1. Any other exception is logged and
            // reported with -3.
            callback.a(1);
        } catch (Exception e) {
            Log.d(T, "Error loading font " + fontFamily, e);
            typefaceLoaded = true;
            callback.a(-3);
        }
    }

    /**
     * apply the fallback typeface to {@code paint} right away, then fetch the font and apply it
     * once loaded; {@code callback} is notified of success or failure.
     */
    public void applyFont(
            Context context, final TextPaint paint, final f callback) {
        // The fallback goes onto the paint first so text is usable before the fetch completes. The
        // wrapper callback replaces it with the fetched typeface.
        applyTypeface(paint, getTypeface());
        fetchFont(
                context,
                new f() {
                    @Override
                    public void a(Typeface tf, boolean fontResolvedSynchronously) {
                        applyTypeface(paint, tf);
                        callback.a(tf, fontResolvedSynchronously);
                    }

                    @Override
                    public void a(int reason) {
                        callback.a(reason);
                    }
                });
    }
    public Typeface getTypeface(){
        ensureTypeface();
        return typeface;
    }
    public void applyTypeface(TextPaint tv, Typeface tf) {
        tv.setTypeface(tf);

        // Style bits requested but absent from tf are faked. Example: textStyle BOLD_ITALIC (3)
        // with tf style BOLD (1) gives fake = 2, so italic is simulated with a -0.25 skew and
        // there is no fake bold.
        int fake = textStyle & ~tf.getStyle();
        tv.setFakeBoldText((fake & Typeface.BOLD) != 0);
        tv.setTextSkewX((fake & Typeface.ITALIC) != 0 ? -0.25f : 0);
        // The size is in pixels, as read by getDimension.
        tv.setTextSize(textSize);
    }

    public final float shadowRadius;
    public final float shadowDx;
    public final float shadowDy;
    public final ColorStateList shadowColor;
}
