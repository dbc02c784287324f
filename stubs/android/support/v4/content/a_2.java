// Stand-in for the support library's ContextCompat under the obfuscated name android.support.v4.content.a_2 that one caller uses.
package android.support.v4.content;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
