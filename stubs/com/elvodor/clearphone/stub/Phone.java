/*
 * Phone stand-in, not part of the app: starts MainActivity under Robolectric and plays the phone's
 * part. The external storage root is a folder of this machine, the data partition's figures are
 * those of the disk that holds it and the RAM figures this machine's; the all-files access page
 * grants access when the app opens it; a Shizuku server stand-in runs unless asked not to.
 * Run as `mvn -q test-compile exec:java -Dexec.args="FOLDER [no-shizuku]"`: it prints the screen,
 * then reads lines: a button's number or exact label clicks it, `back` presses the back key.
 */
package com.elvodor.clearphone.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvodor.clearphone.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Phone {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final List<Button> buttons = new ArrayList<>();
    private ShizukuServer shizuku;
    private int toasts;

    /** Must be called on Robolectric's main thread, inside its sandbox. */
    public Phone(File folder, boolean shizukuRunning) throws Exception {
        ShadowEnvironment.addExternalDir("emulated");
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        long block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (folder.getTotalSpace() / block),
                (int) (folder.getFreeSpace() / block), (int) (folder.getUsableSpace() / block));
        ActivityManager.MemoryInfo ram = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(new File("/proc/meminfo").toPath())) {
            long kb = line.matches("\\w+:\\s+\\d+ kB") ? Long.parseLong(line.replaceAll("\\D", "")) * 1024 : 0;
            if (line.startsWith("MemTotal:")) ram.totalMem = kb;
            if (line.startsWith("MemAvailable:")) ram.availMem = kb;
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(ram);
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        allFilesAccess(AppOpsManager.MODE_DEFAULT);
        if (shizukuRunning) shizuku = ShizukuServer.start(activity.getApplicationContext());
        long mark = new Thread().getId();
        controller.setup();
        settle(mark);
    }

    /** Clicks a button by its number on the last printed screen or by its label, dialog first. */
    public void click(String which) {
        long mark = new Thread().getId();
        screen();
        Button hit = null;
        for (Button b : buttons) if (which.equals(b.getText().toString()) && (hit == null || inDialog(b))) hit = b;
        int n = which.matches("\\d{1,9}") ? Integer.parseInt(which) : 0;
        if (hit == null && n >= 1 && n <= buttons.size()) hit = buttons.get(n - 1);
        if (hit == null) throw new IllegalArgumentException("no button " + which);
        hit.performClick();
        settle(mark);
    }

    public void back() {
        long mark = new Thread().getId();
        AlertDialog d = openDialog();
        if (d != null) d.onBackPressed(); else activity.onBackPressed();
        settle(mark);
    }

    public void close() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        if (shizuku != null) shizuku.stop();
    }

    /**
     * Waits for the work that the action after mark (a new Thread's id) started on worker threads,
     * and for what they post back: done when no thread was made since the last look.
     */
    private void settle(long mark) {
        for (long last = mark; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getId() > mark && t.getName().startsWith("Thread-")) {
                    try { t.join(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
                }
            }
            long probe = new Thread().getId();
            if (probe == last + 1) return;
            last = probe;
        }
    }

    private void allFilesAccess(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }

    private static AlertDialog openDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static boolean inDialog(Button b) {
        AlertDialog d = openDialog();
        return d != null && b.getRootView() == d.getWindow().getDecorView();
    }

    /** The screen as text: visible texts in order, buttons as [n] label, the open dialog, new toasts and intents. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        buttons.clear();
        walk(activity.findViewById(android.R.id.content), out);
        AlertDialog d = openDialog();
        if (d != null) {
            out.append("--- ").append(shadowOf(d).getTitle()).append(" ---\n").append(shadowOf(d).getMessage()).append('\n');
            for (int w : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) walk(d.getButton(w), out);
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            out.append("intent: ").append(describe(i));
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (inner != null) out.append(" > ").append(describe(inner));
            out.append('\n');
            if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(i.getAction())) {
                allFilesAccess(AppOpsManager.MODE_ALLOWED);
                controller.pause().resume();
                out.append("(all-files access turned on, back in the app)\n");
                return out + screen();
            }
        }
        if (activity.isFinishing()) out.append("(activity closed)\n");
        return out.toString();
    }

    private static String describe(Intent i) {
        return i.getAction() + (i.getData() != null ? " " + i.getData() : "") + (i.getType() != null ? " " + i.getType() : "")
                + ((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? " (read grant)" : "");
    }

    private void walk(View v, StringBuilder out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Button) {
            buttons.add((Button) v);
            out.append('[').append(buttons.size()).append("] ").append(((Button) v).getText()).append('\n');
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out);
        }
    }

    public static void main(String[] args) {
        System.setProperty("phone.args", String.join("\n", args));
        Result result = new JUnitCore().run(Session.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The interactive session, run by Robolectric's runner so that it lives in the sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test public void run() throws Exception {
            String[] args = System.getProperty("phone.args").split("\n");
            Phone phone = new Phone(new File(args[0]).getAbsoluteFile(), !(args.length > 1 && args[1].equals("no-shizuku")));
            System.out.print(phone.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; !phone.activity.isFinishing() && (line = in.readLine()) != null; ) {
                System.out.println("> " + line);
                try {
                    if (line.trim().equals("back")) phone.back(); else phone.click(line.trim());
                } catch (IllegalArgumentException e) {
                    System.out.println(e.getMessage());
                }
                System.out.print(phone.screen());
            }
            phone.close();
        }
    }
}
