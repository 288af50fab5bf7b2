/*
 * The launcher must also be the first class in activity_000_classes that exists in the build. Any
 * other listed class that exists must be reachable from an options-menu item whose intent names
 * it. Host's constructor registers a real AudioService for bindService before launch. The screen's
 * visible texts and menu titles are then gathered for printing, and its decor view is drawn into a
 * bitmap for the PNG.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev722938.app833312.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start: with the stand-in stream server running, launches the manifest's
 * MAIN/LAUNCHER activity as Android does, prints what the screen shows and writes
 * target/screen.png; then opens every other screen from its menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Walks the tree depth first and returns at an invisible view before visiting its children, so
     * a hidden subtree adds nothing. Only TextViews with non-empty text are added, in tree order.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void launcherShowsFirstScreenThatReachesEveryOther() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        List<String> held = new ArrayList<>();
        // Listed classes that fail to load are skipped, so held keeps the listed order of only
        // those present. The launcher is compared with held's first entry.
        for (String screen : app.getResources().getStringArray(R.array.activity_000_classes)) {
            try {
                held.add(Class.forName(screen).getName());
            } catch (ClassNotFoundException notInTheBuild) {
            }
        }
        assertEquals(held.get(0), launchers.get(0).activityInfo.name);

        Intent launch = new Intent(main).setClassName(app, launchers.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Only the constructor's side effect is needed: AudioService's binder is registered for
        // bindService. The instance itself is not kept.
        new Host();
        StreamServer stream = StreamServer.start(app);
        Activity activity = Robolectric.buildActivity(type, launch).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        List<String> visible = new ArrayList<>();
        texts(root, visible);
        Menu menu = shadowOf(activity).getOptionsMenu();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getTitle().toString());
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + "\nTitle: " + activity.getTitle()
                + "\nTexts: " + visible + "\nMenu: " + entries);
        // The bitmap takes the decor view's laid-out size, so the PNG shows the screen as it was
        // measured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }

        for (String screen : held.subList(1, held.size())) {
            boolean opened = false;
            // Every menu item whose intent names this screen is tried, and opened keeps the
            // outcome of the last such item. getNextStartedActivity consumes the started intent,
            // so each check sees only the activity that item just started.
            for (int i = 0; i < menu.size(); i++) {
                Intent target = menu.getItem(i).getIntent();
                if (target != null && screen.equals(target.getComponent().getClassName())) {
                    activity.onOptionsItemSelected(menu.getItem(i));
                    opened = screen.equals(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
                }
            }
            assertTrue(screen, opened);
        }
        stream.stop();
    }
}
