/*
 * Stand-in for the support library's AlertDialog (obfuscated name "c", builder "c.a"; no reachable registry serves
 * the support library). The builder keeps the parameters in its field "a" and hands them on to
 * android.app.AlertDialog.Builder when a() creates the dialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a {

        /** The dialog's parameters. */
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.h = message;
            return this;
        }

        /** Sets the OK button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.i = a.a.getText(android.R.string.ok);
            a.j = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.m = listener;
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            a.n = view;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a);
            if (a.f != null) builder.setTitle(a.f);
            if (a.h != null) builder.setMessage(a.h);
            if (a.n != null) builder.setView(a.n);
            if (a.i != null) builder.setPositiveButton(a.i, a.j);
            if (a.k != null) builder.setNegativeButton(a.k, a.l);
            if (a.m != null) builder.setOnCancelListener(a.m);
            return builder.create();
        }
    }

    public static class Params {
        public final Context a;
        /** Title. */
        public CharSequence f;
        /** Message. */
        public CharSequence h;
        /** Positive button text and listener. */
        public CharSequence i;
        public DialogInterface.OnClickListener j;
        /** Negative button text and listener. */
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        public DialogInterface.OnCancelListener m;
        public View n;

        Params(Context context) {
            a = context;
        }
    }
}
