package drawable;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.solrivia.ui.util.ThemeHelper;

/**
 * A round background: an oval filling the view's bounds in one colour, the theme colour unless
 * another is given.
 */
public final class RoundBackgroundDrawable extends ShapeDrawable {

  public RoundBackgroundDrawable() {
    this(ThemeHelper.getThemeColor());
  }

  public RoundBackgroundDrawable(int color) {
    super(new OvalShape());
    getPaint().setColor(color);
  }
}
