/*
 * Gives a tab host activity the same run-time skin switching as BaseActivity. The skin package
 * name is read from the default shared preferences under "SkinPackageName", with this app's
 * package as the fallback. The chosen package's Resources go to onSkinChanged on every resume and
 * on each change of that key while the listener is registered.
 */
package com.velridex.android.base.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

public abstract class BaseTabActivity extends TabActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences mPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mPreferences.registerOnSharedPreferenceChangeListener(this);
		// Reading the key again on each resume covers skins chosen while the tabs were paused.
		skinChanged(mPreferences.getString("SkinPackageName", getPackageName()));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paused screens get no skin callbacks; onResume registers again and reapplies the skin.
		mPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void setCurrentSkinPackage(String packageName) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("SkinPackageName", packageName);
		// commit writes at once, and a resumed instance reskins through its own preference
		// listener.
		editor.commit();
	}

	public String getCurrentSkinPackage() {
		return mPreferences.getString("SkinPackageName", getPackageName());
	}

	private void skinChanged(String newSkinPackage) {
		try {
			// A missing package is only printed; onSkinChanged is then skipped and the old skin
			// remains.
			Context skinContext = createPackageContext(newSkinPackage,
					CONTEXT_IGNORE_SECURITY);
			onSkinChanged(skinContext.getResources());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("SkinPackageName")) {
			skinChanged(sharedPreferences.getString("SkinPackageName",
					getPackageName()));
		}
	}

	public abstract void onSkinChanged(Resources r);

}
