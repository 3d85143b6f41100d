package com.bradelin.appinstallerex.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class AboutDialogFragment extends androidx.fragment.app.c {

	/**
	 * Sets LinkMovementMethod on the dialog's message TextView so links in about_msg respond to
	 * taps.
	 */
	@Override
	public void U() {
		super.U();
		((TextView) l0().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public Dialog n(Bundle savedInstanceState) {
		PackageInfo packageInfo = null;
		// Stays empty when the package lookup fails, so the title is then the app name followed by
		// a single space.
		String version = "";
		try {
			packageInfo = e().getPackageManager().
					getPackageInfo(e().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		if (packageInfo != null) {
			version = "v" + packageInfo.versionName;
		}

		return new AlertDialog.Builder(e())
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(c(R.string.app_name) + " " + version)
				.setMessage(R.string.about_msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// Empty handler: the button only dismisses the dialog.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setNegativeButton(R.string.more_apps, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
						a(intent);
					}
				})
				.create();
	}
}
