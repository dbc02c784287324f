// Stand-in for the support library's menu-item helper under the obfuscated name android.support.v4.view.g: shows a refresh in progress on the refresh item.
package android.support.v4.view;

import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import java.util.Map;
import java.util.WeakHashMap;

public final class g {
    /** The icon each spinning item had before, put back when it stops. */
    private static final Map<MenuItem, Drawable> savedIcons = new WeakHashMap<>();

    private g() {
    }

    /** Shows the refresh in progress: the item turns into the system's turning sync icon and cannot be pressed again. */
    public static void b(MenuItem item) {
        if (savedIcons.containsKey(item)) {
            return;
        }
        savedIcons.put(item, item.getIcon());
        Drawable spinner = Resources.getSystem().getDrawable(android.R.drawable.ic_popup_sync);
        item.setIcon(spinner);
        item.setEnabled(false);
        if (spinner instanceof Animatable) {
            ((Animatable) spinner).start();
        }
    }

    /** Ends what b(item) showed: the item gets its own icon back and can be pressed. */
    public static void a(MenuItem item) {
        if (!savedIcons.containsKey(item)) {
            return;
        }
        Drawable spinner = item.getIcon();
        if (spinner instanceof Animatable) {
            ((Animatable) spinner).stop();
        }
        item.setIcon(savedIcons.remove(item));
        item.setEnabled(true);
    }
}
