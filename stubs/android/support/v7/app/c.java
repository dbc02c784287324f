// Stand-in for the support library's AlertDialog under its obfuscated name android.support.v7.app.c, with its builder c.a.
package android.support.v7.app;

import android.content.Context;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a extends AlertDialog.Builder {
        public a(Context context) {
            super(context);
        }

        @Override
        public c b() {
            return apply(new c(context));
        }
    }
}
