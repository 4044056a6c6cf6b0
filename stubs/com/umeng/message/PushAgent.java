package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the outside Umeng push library, written for this app: no network. The registration
 * id is a per-install token made on first use and kept in SharedPreferences.
 */
public class PushAgent {

	private static final String PREFS = "push_standin";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private final Context context;

	private PushAgent(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	public static PushAgent getInstance(Context context) {
		return new PushAgent(context);
	}

	public void enable() {
	}

	public void setDebugMode(boolean debug) {
	}

	public String getRegistrationId() {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = sp.getString(KEY_REGISTRATION_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY_REGISTRATION_ID, id).commit();
		}
		return id;
	}
}
