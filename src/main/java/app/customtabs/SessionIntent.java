/*
 * Pairs an Intent with its extras Bundle; the Builder prepares a VIEW intent that carries the
 * Custom Tabs session extra with a null binder. On API 18 and later Bundle.putBinder is called
 * directly. On older releases putIBinder is looked up by reflection, and the result of that lookup
 * is cached in BinderHelper's static fields and shared by every Builder.
 */
package app.customtabs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import compat.BinderHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public final class SessionIntent {
	public final Intent intent;
	public final Bundle extras;

	/**
	 * The byte argument is ignored; construction passes to the private two-argument constructor.
	 */
	public SessionIntent(Intent intent, Bundle extras, byte unused) {
		this(intent, extras);
	}

	private SessionIntent(Intent intent, Bundle extras) {
		this.intent = intent;
		this.extras = extras;
	}

	public static final class Builder {
		public final Intent intent;
		public ArrayList<Bundle> menuItems;
		public Bundle animationBundle;
		public ArrayList<Bundle> actionButtons;
		public boolean showTitle;

		private Builder(byte unused) {
			intent = new Intent(Intent.ACTION_VIEW);
			menuItems = null;
			animationBundle = null;
			actionButtons = null;
			showTitle = true;
			Bundle extras = new Bundle();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
				extras.putBinder("android.support.customtabs.extra.SESSION", null);
			} else {
				// older releases: look up Bundle.putIBinder by reflection once and reuse it
				if (!BinderHelper.putIBinderMethodFetched) {
					try {
						(BinderHelper.putIBinderMethod = Bundle.class.getMethod("putIBinder", String.class, IBinder.class)).setAccessible(true);
					} catch (NoSuchMethodException ignored) {
					}
					// Marked as fetched even when the lookup failed, so a missing method is not
					// searched for again.
					BinderHelper.putIBinderMethodFetched = true;
				}
				if (BinderHelper.putIBinderMethod != null) {
					try {
						BinderHelper.putIBinderMethod.invoke(extras, "android.support.customtabs.extra.SESSION", null);
					} catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
						// Clearing the method makes later builders skip the reflective call after
						// one failure.
						BinderHelper.putIBinderMethod = null;
					}
				}
			}

			// Copies the prepared extras, including the session key, into the intent.
			intent.putExtras(extras);
		}

		public Builder() {
			this((byte) 0);
		}

	}
}
