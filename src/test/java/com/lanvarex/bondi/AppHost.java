/*
 * The start command's host (README "Start the app"): runs the app inside Robolectric the way a phone
 * would. It starts the stand-ins' server replacement, optionally signs a user in and loads data into
 * the database (what other devices wrote), then starts the launcher or the activity named by
 * -Dbondi.activity with the extras of -Dbondi.extras (what `am start` does), follows the
 * activities and services the app starts, prints the texts and controls of the screen it ends on
 * and writes a PNG of it under target/screens/. It holds no app logic.
 *
 * Settings: bondi.activity (class name, default the launcher), bondi.extras ("KEY=value,..."; true
 * and false become boolean extras; @uid stands for the signed-in user's id, here and in the seed), bondi.user
 * ("email:password[:name]", a verified account signed in before the start), bondi.seed (a JSON
 * file written at the database root; @uid stands for the signed-in user's id), bondi.wait (seconds the app runs, default 3).
 */
package com.lanvarex.bondi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.lanvarex.server.ReplacementServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String server = ReplacementServer.start(app);
        System.setProperty("bondi.server", server);
        System.out.println("Server replacement: " + server);
        try {
            run(app);
        } finally {
            ReplacementServer.stop();
        }
    }

    private void run(Application app) throws Exception {
        TestData.reset();
        String uid = signIn(System.getProperty("bondi.user", ""));
        String seed = System.getProperty("bondi.seed", "");
        if (!seed.isEmpty()) {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(seed).toPath()),
                    StandardCharsets.UTF_8).replace("@uid", uid == null ? "" : uid));
            FirebaseDatabase.getInstance().getReference().updateChildren(TestData.toMap(data));
        }

        for (String name : System.getProperty("bondi.activity", "").split(",", -1)) {
            show(app, startIntent(app, name.trim()), uid);
        }
    }

    /** Starts one activity with the extras, follows what it opens, and shows where it ends. */
    private void show(Application app, Intent intent, String uid) throws Exception {
        String extras = System.getProperty("bondi.extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim().replace("@uid", uid == null ? "" : uid);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }

        long waitMs = (long) (Double.parseDouble(System.getProperty("bondi.wait", "3")) * 1000);
        Activity shown = null;
        for (int hop = 0; intent != null && hop < 10; hop++) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
            Activity activity = controller.get();
            System.out.println("Started " + type.getSimpleName());
            runFor(app, waitMs);
            if (!activity.isFinishing() || shown == null) {
                shown = activity;
            }
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                System.out.println("The app opened " + intent);
                intent = null;
            }
        }
        if (shown == null) return;
        System.out.println("Screen of " + shown.getClass().getSimpleName() + ":");
        print(shown.getWindow().getDecorView(), 0);
        screenshot(shown);
    }

    /** Creates (if new) a verified account, signs it in, and gives it a name in users/{uid}. */
    private static String signIn(String user) throws Exception {
        if (user.isEmpty()) return null;
        String[] parts = user.split(":");
        String uid = TestData.signInVerified(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
        System.out.println("Signed in " + parts[0] + " as " + uid);
        return uid;
    }

    private static Intent startIntent(Application app, String name) {
        if (name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(launcher, PackageManager.MATCH_ALL);
            name = info.activityInfo.name;
        } else if (!name.contains(".")) {
            name = app.getPackageName() + "." + name;
        }
        return new Intent().setComponent(new ComponentName(app, name));
    }

    /** Runs the main looper for the given time, with the services the app starts, as a phone would. */
    static void runFor(Application app, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(app, service);
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Application app, Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) return;
            component = new ComponentName(app, info.serviceInfo.name);
        }
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        String line = null;
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            line = "[input " + id + "] " + edit.getText() + (edit.length() == 0 ? "(" + edit.getHint() + ")" : "");
        } else if (view instanceof CompoundButton) {
            line = "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText();
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            boolean control = view.isClickable();
            if (text.length() > 0 || control) {
                line = (control ? "[button " + id + "] " : "") + text;
            }
        } else if (view instanceof ImageView && view.isClickable()) {
            CharSequence description = view.getContentDescription();
            line = "[image button " + id + "] " + (description == null ? "" : description);
        }
        if (line != null) {
            System.out.println("  ".repeat(Math.min(depth, 12)) + line + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }

    private static void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
