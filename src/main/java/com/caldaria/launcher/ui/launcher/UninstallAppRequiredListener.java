/*
 * Empty click handler; NO on the required app-uninstall dialog just closes it.
 */
package com.caldaria.launcher.ui.launcher;

import android.content.DialogInterface;

public final class UninstallAppRequiredListener implements DialogInterface.OnClickListener {

  @Override
  public final void onClick(DialogInterface dialog, int which) {}
}
