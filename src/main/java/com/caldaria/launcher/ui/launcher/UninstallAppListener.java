/*
 * Empty click handler; the app-uninstall dialog's NO button just closes the dialog.
 */
package com.caldaria.launcher.ui.launcher;

import android.content.DialogInterface;

public final class UninstallAppListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {}
}
