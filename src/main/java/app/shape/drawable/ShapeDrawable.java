/*
 * Keeps an inner MaterialShapeDrawable and a pressed flag together in one ConstantState. Each
 * state change reaches onStateChange, which passes the state set to the inner drawable and then
 * recomputes the flag. draw then paints the inner drawable only while the flag is set. Bounds,
 * alpha, color filter, tint and shape appearance calls go straight to the inner drawable, so it
 * holds all styling and this class decides only whether to draw. mutate and newDrawable both copy
 * the state through the copy constructor.
 */
package app.shape.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

/**
 * Wraps a MaterialShapeDrawable and draws it only while the state set counts as pressed according
 * to RippleUtils.shouldDrawRippleCompat. Otherwise nothing is drawn.
 */
public class ShapeDrawable extends Drawable implements Shapeable, androidx.core.graphics.drawable.TintAwareDrawable {
  /**
   * Holds the inner drawable and the pressed flag; getConstantState hands this object out, and
   * mutate swaps in a copy.
   */
  private ShapeDrawableState state;

  public ShapeDrawable(ShapeAppearanceModel shapeAppearanceModel) {
    this(new ShapeDrawableState(new MaterialShapeDrawable(shapeAppearanceModel)));
  }
  /**
   * Each call builds a fresh state with a new inner drawable, made from the old one's constant
   * state, and the same pressed flag.
   */
  public ShapeDrawable mutate() {
    state = new ShapeDrawableState(state);
    return this;
  }
  @Override
  public void draw(Canvas canvas) {
    if (state.pressed) {
      state.drawable.draw(canvas);
    }
  }

  @Override
  public ConstantState getConstantState() {
    return state;
  }

  @Override
  public boolean isStateful() {
    // Always true, so the framework delivers state changes to onStateChange, the only place that
    // updates pressed.
    return true;
  }

  @Override
  public int getOpacity() {
    // Reports the inner drawable's opacity even while draw paints nothing.
    return state.drawable.getOpacity();
  }


  @Override
  protected void onBoundsChange(Rect bounds) {
    super.onBoundsChange(bounds);
    state.drawable.setBounds(bounds);
  }

  @Override
  protected boolean onStateChange(int[] stateSet) {
    boolean result = super.onStateChange(stateSet);
    // Use OR to make sure there is no short circuit that prevents onStateChange method to be
    // called for all of the inner Drawables.
    boolean changed = state.drawable.setState(stateSet) || result;

    // The inner drawable has already seen the state set here. A flip of the flag alone still
    // returns true, so the view redraws and draw shows or hides the shape.
    boolean pressed = com.google.android.material.ripple.RippleUtils.shouldDrawRippleCompat(stateSet);
    if (state.pressed != pressed) {
      state.pressed = pressed;
      changed = true;
    }
    return changed;
  }

  @Override
  public void setAlpha(int alpha) {
    state.drawable.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    state.drawable.setColorFilter(colorFilter);
  }

  @Override
  public void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel) {
    state.drawable.setShapeAppearanceModel(shapeAppearanceModel);
  }

  @Override
  public ShapeAppearanceModel getShapeAppearanceModel() {
    return state.drawable.getShapeAppearanceModel();
  }

  @Override
  public void setTint(int tint) {
    state.drawable.setTint(tint);
  }

  @Override
  public void setTintList(ColorStateList tint) {
    state.drawable.setTintList(tint);
  }

  @Override
  public void setTintMode(PorterDuff.Mode tintMode) {
    state.drawable.setTintMode(tintMode);
  }

  static final class ShapeDrawableState extends ConstantState {
    MaterialShapeDrawable drawable;

    boolean pressed;

    public ShapeDrawableState(MaterialShapeDrawable drawable) {
      this.drawable = drawable;
      pressed = false;
    }

    public ShapeDrawableState(ShapeDrawableState orig) {
      // The cast requires the inner drawable's constant state to produce a MaterialShapeDrawable.
      drawable = (MaterialShapeDrawable) orig.drawable.getConstantState().newDrawable();
      // The flag is copied so that a copy matches the original until its own next state change.
      pressed = orig.pressed;
    }

    @Override
    public int getChangingConfigurations() {
      // No configuration changes are declared for this state.
      return 0;
    }

    @Override
    public ShapeDrawable newDrawable() {
      // The copy constructor gives the new drawable its own state and inner drawable instead of
      // sharing this object.
      return new ShapeDrawable(new ShapeDrawableState(this));
    }
  }

  private ShapeDrawable(ShapeDrawableState drawableState) {
    this.state = drawableState;
  }
}
