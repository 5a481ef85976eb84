/*
 * Checks under Robolectric that BaseActivity and BaseTabActivity forward skin changes to
 * onSkinChanged. Each subclass records every Resources it receives, skin packages are installed
 * into the shadow package manager, and the tests count the recorded calls.
 */
package com.velridex.android.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	static class SkinActivity extends BaseActivity {
		/**
		 * Keeps the calls in order, so tests can count them and inspect the Resources passed each
		 * time.
		 */
		final List<Resources> skins = new ArrayList<Resources>();

		@Override
		public void onSkinChanged(Resources r) {
			skins.add(r);
		}
	}

	static class SkinTabActivity extends BaseTabActivity {
		final List<Resources> skins = new ArrayList<Resources>();

		@Override
		public void onSkinChanged(Resources r) {
			skins.add(r);
		}
	}

	/**
	 * A bare PackageInfo registered with the shadow PackageManager is enough for the package name
	 * to count as installed when the skin switches.
	 */
	private static void installSkin(String packageName) {
		PackageInfo skin = new PackageInfo();
		skin.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.installPackage(skin);
	}

	@Test
	public void resumeAndSkinPackageChangesReachOnSkinChanged() {
		SkinActivity activity = Robolectric.buildActivity(SkinActivity.class).setup().get();
		// setup runs the lifecycle through resume, which already yields one call. That call uses
		// the activity's own resources, as the next assertion shows by comparing asset managers.
		assertEquals(1, activity.skins.size());
		assertSame(activity.getResources().getAssets(), activity.skins.get(0).getAssets());
		installSkin("com.example.skin");
		activity.setCurrentSkinPackage("com.example.skin");
		assertEquals(2, activity.skins.size());
		assertEquals("com.example.skin", activity.getCurrentSkinPackage());
		// A package that was never installed leaves the count at two, so an unknown skin brings no
		// callback.
		activity.setCurrentSkinPackage("com.example.missing");
		assertEquals(2, activity.skins.size());
	}

	@Test
	public void tabActivityReachesOnSkinChanged() {
		SkinTabActivity activity = Robolectric.buildActivity(SkinTabActivity.class).setup().get();
		installSkin("com.example.skin");
		activity.setCurrentSkinPackage("com.example.skin");
		// Two calls: one from resume and one from the installed skin.
		assertEquals(2, activity.skins.size());
	}
}
