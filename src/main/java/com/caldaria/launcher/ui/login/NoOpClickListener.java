/*
 * Dialog button listener that does nothing, so pressing the button only lets the dialog dismiss
 * itself.
 */
package com.caldaria.launcher.ui.login;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
