package live.chunshui.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

/**
 * Paints AlertDialog buttons in the shell palette. The dialog itself keeps the
 * platform's own surface and scrim.
 */
final class ShellDialogs {

    private ShellDialogs() {}

    /** Shows the dialog and recolors its buttons. */
    static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // AlertDialog buttons exist only once the dialog is shown, so painting must come after
        // show().
        dialog.show();
        paint(dialog);
        return dialog;
    }

    /** Button colours only; surface, scrim and corners are left to the platform. */
    static void paint(AlertDialog dialog) {
        // Button labels come from the dialog's own theme-aware context.
        Context ctx = dialog.getContext();
        tint(dialog, DialogInterface.BUTTON_POSITIVE, ctx.getColor(R.color.platform_coral));
        tint(dialog, DialogInterface.BUTTON_NEUTRAL,  ctx.getColor(R.color.platform_ink));
        tint(dialog, DialogInterface.BUTTON_NEGATIVE, ctx.getColor(R.color.platform_muted_ink));
    }

    private static void tint(AlertDialog dialog, int which, int color) {
        Button b = dialog.getButton(which);
        // A dialog without this button returns null, and that button is simply skipped.
        if (b != null) b.setTextColor(color);
    }
}
