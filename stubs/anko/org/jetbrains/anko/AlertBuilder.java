// Stands in for Anko's alert dialogs (org.jetbrains.anko), which no registry serves: the builder
// members that the app calls, over a real android.app.AlertDialog.
package org.jetbrains.anko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class AlertBuilder {
    private final AlertDialog.Builder builder;
    private int iconResource;

    public AlertBuilder(Context context, CharSequence message, CharSequence title) {
        builder = new AlertDialog.Builder(context).setMessage(message).setTitle(title);
    }

    public int getIconResource() {
        return iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
        builder.setIcon(iconResource);
    }

    public void positiveButton(String buttonText, Function1<? super DialogInterface, Unit> onClicked) {
        builder.setPositiveButton(buttonText, (dialog, which) -> onClicked.invoke(dialog));
    }

    public void negativeButton(String buttonText, Function1<? super DialogInterface, Unit> onClicked) {
        builder.setNegativeButton(buttonText, (dialog, which) -> onClicked.invoke(dialog));
    }

    public void onCancelled(Function1<? super DialogInterface, Unit> handler) {
        builder.setOnCancelListener(handler::invoke);
    }

    public DialogInterface show() {
        return builder.show();
    }
}
