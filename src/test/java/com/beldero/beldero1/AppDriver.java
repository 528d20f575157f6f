package com.beldero.beldero1;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galviren.controls.BusStation;
import com.galviren.library.log.LogContainer;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.squareup.otto.Bus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as a user would: starts activities the app starts, finishes
 * them, hands results back, lets background tasks and the main looper run, and reads or acts on
 * the screen by view id names. Used by the start command (AppStart) and by the job tests.
 */
public class AppDriver {

    private static BackendServer backend;

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Intent intent;

        Screen(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    /** The intent the last action sent to another app (e.g. a share chooser), if any. */
    public Intent outside;
    private final Application app = RuntimeEnvironment.getApplication();
    /** Started services by class name; a later startService reaches the running one. */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static int startId;

    /**
     * Starts the backend stand-in in this process, on the port the app's settings name, with a
     * fresh store from its seed (a server left by an earlier test is stopped first). The device is
     * fresh too: services an earlier test left running stop, and it has no location or place yet.
     */
    public static synchronized BackendServer backend() {
        if (backend != null) {
            backend.stop();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        LocationServices.FusedLocationApi.setLocation(null);
        Places.PlaceDetectionApi.setCurrentPlace(null);
        backend = BackendServer.start(Integer.getInteger("backend.port", 8089));
        // As in a fresh process, the app's static event bus holds none of the screens earlier
        // tests left resumed (they would answer this test's bus messages), and the video call's
        // trace log is empty.
        LogContainer.getLogContainer().clear();
        try {
            Field handlers = Bus.class.getDeclaredField("handlersByType");
            handlers.setAccessible(true);
            ((Map<?, ?>) handlers.get(BusStation.getBus())).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return backend;
    }

    public Activity start(Class<? extends Activity> cls) {
        return start(new Intent(app, cls));
    }

    public Activity start(Intent intent) {
        launch(intent, -1);
        settle();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).controller.pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(new Screen(controller, requestCode, intent));
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run: main looper, background tasks, started and finished activities. */
    public void settle() {
        settle(2000);
    }

    public void settle(long virtualMillis) {
        long advanced = 0;
        int quiet = 0;
        outside = null;
        long deadline = System.currentTimeMillis() + 120_000 + virtualMillis / 5;
        while (quiet < 15 || advanced < virtualMillis) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not settle on " + describe());
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (step()) {
                quiet = 0;
                continue;
            }
            if (advanced < virtualMillis) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                advanced += 100;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean idle = pool.getActiveCount() == sleepingTasks() && pool.getQueue().isEmpty();
            quiet = idle && serialQueueEmpty() ? quiet + 1 : 0;
        }
    }

    /** No task waits in AsyncTask's serial queue (behind a sleeping one, it would not run). */
    private static boolean serialQueueEmpty() {
        try {
            Field tasks = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mTasks");
            tasks.setAccessible(true);
            return ((Collection<?>) tasks.get(AsyncTask.SERIAL_EXECUTOR)).isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This app's background tasks asleep in Thread.sleep: timers the app runs (the video screen's
     * log upload every 60 s), not work to wait for.
     */
    private static int sleepingTasks() {
        int n = 0;
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] s = t.getValue();
            if (t.getKey().getName().startsWith("AsyncTask #") && s.length > 0
                    && t.getKey().getContextClassLoader() == AsyncTask.class.getClassLoader()
                    && s[0].getClassName().equals("java.lang.Thread") && s[0].getMethodName().startsWith("sleep")) {
                n++;
            }
        }
        return n;
    }

    private boolean step() {
        Activity top = current();
        if (top != null) {
            ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
            if (forResult != null && forResult.intent.getComponent() != null) {
                // The app's list also holds requests only it records (a permission request):
                // those go to another app, as below, and this launch takes its own entry.
                for (Intent other = shadowOf(app).getNextStartedActivity(); other != null && other != forResult.intent;
                        other = shadowOf(app).getNextStartedActivity()) {
                    outside = other;
                }
                launch(forResult.intent, forResult.requestCode);
                return true;
            }
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null && service.getComponent() != null) {
            startService(service);
            return true;
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            launch(next, -1);
            return true;
        }
        if (next != null) {
            outside = next;
            return true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (screen.controller.get().isFinishing()) {
                // Only the top screen is resumed; those below were paused and stopped by launch.
                if (i == stack.size() - 1) {
                    screen.controller.pause().stop();
                }
                stack.remove(i);
                Activity finished = screen.controller.get();
                screen.controller.destroy();
                if (i > 0 && i == stack.size()) {
                    Screen below = stack.get(i - 1);
                    if (screen.requestCode >= 0) {
                        shadowOf(below.controller.get()).receiveResult(screen.intent,
                                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                    }
                    if (!below.controller.get().isFinishing()) {
                        below.controller.restart().resume();
                    }
                }
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                // The system lists it as running (libraries such as Ion ask before calling back).
                List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
                for (String started : services.keySet()) {
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = new ComponentName(app, started);
                    running.add(info);
                }
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device restarts: every screen is closed, then the system sends BOOT_COMPLETED to the
     * receivers the manifest declares for it. Stored preferences survive.
     */
    public AppDriver boot() {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.remove(i).controller.destroy();
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        return this;
    }

    // ---- acting on the screen ----

    public View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && !closed(d) && d.getWindow() != null) {
                View v = d.getWindow().getDecorView().findViewById(id);
                if (v != null) {
                    return v;
                }
            }
        }
        View v = shown(current().getWindow().getDecorView(), id);
        if (v == null) {
            v = current().getWindow().getDecorView().findViewById(id);
        }
        if (v == null) {
            throw new AssertionError("no view '" + idName + "' on " + describe());
        }
        return v;
    }

    /** The first view with this id that is shown (pages of a pager may repeat an id). */
    private static View shown(View v, int id) {
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public AppDriver type(String idName, String text) {
        ((EditText) find(idName)).setText(text);
        return this;
    }

    public AppDriver click(String idName) {
        View v = find(idName);
        if (v instanceof CompoundButton && !v.hasOnClickListeners()) {
            ((CompoundButton) v).toggle();
        } else {
            v.performClick();
        }
        settle();
        return this;
    }

    /** Clicks the n-th view (from 0, in screen order) with this id, e.g. one in a list's rows. */
    public AppDriver click(String idName, int n) {
        List<View> found = new ArrayList<>();
        collect(current().getWindow().getDecorView(), find(idName).getId(), found);
        found.get(n).performClick();
        settle();
        return this;
    }

    private static void collect(View v, int id, List<View> found) {
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
    }

    public AppDriver imeDone(String idName) {
        ((TextView) find(idName)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        return this;
    }

    public AppDriver menu(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        shadowOf(current()).clickMenuItem(id);
        settle();
        return this;
    }

    public AppDriver back() {
        current().onBackPressed();
        settle();
        return this;
    }

    /** Picks the entry with this text in the showing list dialog (AlertDialog items). */
    public AppDriver pick(String text) {
        Dialog d = topDialog();
        ListView list = ((AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return this;
            }
        }
        throw new AssertionError("no item '" + text + "' in " + describe());
    }

    /** Clicks an item of a ListView on the screen; long press when asked. */
    public AppDriver item(String listId, int position, boolean longPress) {
        ListView list = (ListView) find(listId);
        shadowOf(list).populateItems();
        View row = list.getChildAt(position);
        if (longPress) {
            AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
            l.onItemLongClick(list, row, position, position);
        } else {
            list.performItemClick(row, position, position);
        }
        settle();
        return this;
    }

    /**
     * Delivers a push as GCM does: the RECEIVE broadcast, with the extras of "key=value,key=value"
     * (a comma ends a value only before the next key=), reaches the manifest receiver; each service
     * it starts, which Robolectric only records, is created and run here until it stops itself.
     */
    @SuppressWarnings("unchecked")
    public AppDriver push(String message) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (String pair : message.trim().split(",(?=\\w+=)")) {
            gcm.putExtra(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1));
        }
        app.sendBroadcast(gcm);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
                for (int waited = 0; !shadowOf(service).isStoppedBySelf() && waited < 10000; waited += 20) {
                    Thread.sleep(20);
                }
            } catch (ClassNotFoundException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        settle();
        return this;
    }

    /** Taps the latest notification in the status bar: its content intent is sent. */
    public AppDriver tapNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] active = manager.getActiveNotifications();
        StatusBarNotification latest = active[active.length - 1];
        try {
            latest.getNotification().contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        if ((latest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager.cancel(latest.getTag(), latest.getId());
        }
        settle();
        return this;
    }

    /** Fires the next alarm the app set, as when its time comes; returns the notifications shown. */
    public String alarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        if (alarms.peekNextScheduledAlarm() == null) {
            throw new AssertionError("no alarm set on " + describe());
        }
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        settle();
        StringBuilder sb = new StringBuilder();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            sb.append("-- notification: ").append(shadowOf(n).getContentText()).append('\n');
        }
        return sb.toString();
    }

    public Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && !closed(dialogs.get(i))) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** A dialog its screen left showing when it closed went away with that screen's window. */
    private static boolean closed(Dialog d) {
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity && ((Activity) c).isDestroyed();
    }

    // ---- reading the screen ----

    /** The screen as text: activity, dialog on top, visible texts, fields and buttons. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity a = current();
        sb.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append('\n');
        if (a != null) {
            dump(a.getWindow().getDecorView(), sb);
        }
        Dialog d = topDialog();
        if (d != null) {
            sb.append("-- dialog --\n");
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                ListView list = ((AlertDialog) d).getListView();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    sb.append("  item: ").append(list.getAdapter().getItem(i)).append('\n');
                }
            }
            if (d.getWindow() != null) {
                dump(d.getWindow().getDecorView(), sb);
            }
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            sb.append("-- notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        if (outside != null) {
            Intent chosen = outside.getParcelableExtra(Intent.EXTRA_INTENT);
            Intent sent = chosen != null ? chosen : outside;
            sb.append("-- to another app: ").append(sent.getAction()).append(' ').append(sent.getExtras()).append('\n');
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            sb.append("-- toast: ").append(toast).append('\n');
        }
        return sb.toString();
    }

    private void dump(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String id = v.getId() > 0 ? safeName(v.getId()) : "";
            String kind = v instanceof EditText ? "field" : (v instanceof android.widget.Button ? "button" : "text");
            CharSequence hint = t.getHint();
            if (t.getText().length() > 0 || hint != null) {
                sb.append("  ").append(kind).append(id.isEmpty() ? "" : " [" + id + "]").append(": ")
                        .append(t.getText());
                if (hint != null && v instanceof EditText) {
                    sb.append(" (").append(hint).append(')');
                }
                if (!v.isEnabled()) {
                    sb.append(" (disabled)");
                }
                sb.append('\n');
            }
        } else if (v instanceof android.webkit.WebView) {
            String url = shadowOf((android.webkit.WebView) v).getLastLoadedUrl();
            sb.append("  web [").append(safeName(v.getId())).append("]").append(url != null ? " " + url : "").append('\n');
        } else if (v instanceof android.widget.ImageButton && v.getId() > 0) {
            sb.append("  button [").append(safeName(v.getId())).append("]\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), sb);
            }
        }
    }

    private String safeName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "";
        }
    }
}
