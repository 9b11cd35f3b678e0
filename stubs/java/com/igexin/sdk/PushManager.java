// Stand-in for the GeTui push SDK's client (com.igexin.sdk, not served here): the members the
// app calls, with the state kept on the device; nothing goes to a network.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Push service client. Its state (client id, service and push switches, tags, silent hours,
 * aliases, last feedback) lives in the SharedPreferences file "push_standin".
 */
public class PushManager {

    private static final String PREFS = "push_standin";
    /** Most tags a device may hold; {@link #setTag} answers {@link #TAG_TOO_MANY} past it. */
    private static final int MAX_TAGS = 200;
    private static final int TAG_OK = 0;
    private static final int TAG_TOO_MANY = 20001;

    private static final String VERSION = "standin-1.0";
    private static final String KEY_CLIENT_ID = "clientId";
    private static final String KEY_SERVICE = "serviceRunning";
    private static final String KEY_PUSH_ON = "pushOn";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_SILENT_BEGIN = "silentBeginHour";
    private static final String KEY_SILENT_DURATION = "silentDurationHour";
    private static final String KEY_ALIASES = "aliases";
    private static final String KEY_FEEDBACK = "lastFeedback";

    private static PushManager instance;

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /** Starts the service; the client id is made on the first call and kept. */
    public synchronized void initialize(Context context) {
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor e = p.edit().putBoolean(KEY_SERVICE, true);
        if (p.getString(KEY_CLIENT_ID, null) == null) {
            e.putString(KEY_CLIENT_ID, UUID.randomUUID().toString().replace("-", ""));
        }
        e.commit();
    }

    public String getVersion(Context context) {
        return VERSION;
    }

    /**
     * Replaces the device's tags with the named ones (empty names skipped).
     *
     * @param sn the caller's serial number for the request; not used
     * @return 0, or 20001 when there are more than {@link #MAX_TAGS} tags
     */
    public synchronized int setTag(Context context, Tag[] tags, String sn) {
        Set<String> names = new HashSet<>();
        if (tags != null) {
            for (Tag t : tags) {
                if (t != null && !TextUtils.isEmpty(t.getName())) {
                    names.add(t.getName());
                }
            }
        }
        if (names.size() > MAX_TAGS) {
            return TAG_TOO_MANY;
        }
        prefs(context).edit().putStringSet(KEY_TAGS, names).commit();
        return TAG_OK;
    }

    /** Silent hours from {@code beginHour} for {@code durationHour} hours; false outside 0-23. */
    public synchronized boolean setSilentTime(Context context, int beginHour, int durationHour) {
        if (beginHour < 0 || beginHour > 23 || durationHour < 0 || durationHour > 23) {
            return false;
        }
        prefs(context).edit().putInt(KEY_SILENT_BEGIN, beginHour)
                .putInt(KEY_SILENT_DURATION, durationHour).commit();
        return true;
    }

    /** Stops the service until the next {@link #initialize} or {@link #turnOnPush}. */
    public synchronized void stopService(Context context) {
        prefs(context).edit().putBoolean(KEY_SERVICE, false).commit();
    }

    /** True when the service runs and push is on. */
    public synchronized boolean isPushTurnedOn(Context context) {
        SharedPreferences p = prefs(context);
        return p.getBoolean(KEY_SERVICE, false) && p.getBoolean(KEY_PUSH_ON, true);
    }

    public synchronized void turnOnPush(Context context) {
        prefs(context).edit().putBoolean(KEY_PUSH_ON, true).putBoolean(KEY_SERVICE, true).commit();
    }

    public synchronized void turnOffPush(Context context) {
        prefs(context).edit().putBoolean(KEY_PUSH_ON, false).commit();
    }

    /** Records a message's feedback ("taskid/messageid/actionid"); false for an empty id. */
    public synchronized boolean sendFeedbackMessage(Context context, String taskid,
                                                    String messageid, int actionid) {
        if (TextUtils.isEmpty(taskid) || TextUtils.isEmpty(messageid)) {
            return false;
        }
        prefs(context).edit()
                .putString(KEY_FEEDBACK, taskid + "/" + messageid + "/" + actionid).commit();
        return true;
    }

    /** The id made at {@link #initialize}, or null before it. */
    public synchronized String getClientid(Context context) {
        return prefs(context).getString(KEY_CLIENT_ID, null);
    }

    /** Binds this device to {@code alias}; false for an empty alias. */
    public synchronized boolean bindAlias(Context context, String alias) {
        if (TextUtils.isEmpty(alias)) {
            return false;
        }
        Set<String> aliases = new HashSet<>(prefs(context).getStringSet(KEY_ALIASES, new HashSet<>()));
        aliases.add(alias);
        prefs(context).edit().putStringSet(KEY_ALIASES, aliases).commit();
        return true;
    }

    /**
     * Unbinds {@code alias}; false when it is not bound.
     *
     * @param isSelf unbind only this device (true) or every device of the alias; here there
     *               is only this device, so both mean the same
     */
    public synchronized boolean unBindAlias(Context context, String alias, boolean isSelf) {
        Set<String> aliases = new HashSet<>(prefs(context).getStringSet(KEY_ALIASES, new HashSet<>()));
        if (alias == null || !aliases.remove(alias)) {
            return false;
        }
        prefs(context).edit().putStringSet(KEY_ALIASES, aliases).commit();
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("PushManager needs a Context");
        }
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
