// Stand-in for androidx.core CompoundButtonCompat (not served by Maven Central): hands on to the framework CompoundButton.
package androidx.core.widget;

import android.content.res.ColorStateList;
import android.widget.CompoundButton;

public final class CompoundButtonCompat {
	private CompoundButtonCompat() {
	}

	public static void setButtonTintList(CompoundButton button, ColorStateList tint) {
		button.setButtonTintList(tint);
	}
}
