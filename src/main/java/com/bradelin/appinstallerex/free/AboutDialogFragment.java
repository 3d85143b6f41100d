/*
 * Builds the app's About dialog. onCreateDialog titles it with the app name plus a "v"-prefixed
 * version read from the package manager. onStart runs after the dialog exists and makes links in
 * the message tappable. The negative button opens a store developer page, and the positive button
 * only closes the dialog.
 */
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

public class AboutDialogFragment extends androidx.fragment.app.DialogFragment {

	/**
	 * The message TextView can only be found once the dialog has been created, so link handling is
	 * attached here rather than in onCreateDialog; without it, links in the message would not
	 * respond to taps.
	 */
	@Override
	public void onStart() {
		super.onStart();
		((TextView) requireDialog().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		PackageInfo packageInfo = null;
		String version = "";
		// If the app's own package is not found, packageInfo stays null and version stays empty,
		// so the title becomes the app name followed by a single space.
		try {
			packageInfo = getActivity().getPackageManager().
					getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		if (packageInfo != null) {
			version = "v" + packageInfo.versionName;
		}

		return new AlertDialog.Builder(getActivity())
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(getString(R.string.app_name) + " " + version)
				.setMessage(R.string.about_msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setNegativeButton(R.string.more_apps, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"));
						startActivity(intent);
					}
				})
				.create();
	}
}
