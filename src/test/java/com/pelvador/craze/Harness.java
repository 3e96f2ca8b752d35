package com.pelvador.craze;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvador.craze.home.HomeFragment;
import com.pelvador.craze.stubs.StandIns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Opens the app as a user would under Robolectric: the back-end, Foursquare and Places stand-ins
 * on loopback ports, the launcher activity with the real CrazeApplication, and an activity stack
 * that follows what the app starts and hands results back. Used by the start and the tests.
 */
public final class Harness implements AutoCloseable {

    /** The seed's returning user, who has finished onboarding. */
    public static final String RETURNING_FACEBOOK_ID = "1015000000000001";
    public static final String RETURNING_TOKEN = "fb-token-emma";

    public final StandIns servers;
    private final Deque<Entry> stack = new ArrayDeque<>();
    private Canvas frame;

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private Harness(StandIns servers) {
        this.servers = servers;
    }

    /** Starts the stand-ins and signs the Facebook stand-in in as a returning or a new user. */
    public static Harness start(boolean returningUser) throws Exception {
        Harness h = new Harness(StandIns.start());
        System.setProperty("craze.facebook.userId", returningUser ? RETURNING_FACEBOOK_ID : "1015000000009999");
        System.setProperty("craze.facebook.token", returningUser ? RETURNING_TOKEN : "fb-token-new-" + System.nanoTime());
        return h;
    }

    /** Opens the app from the launcher; a returning user logs in once first, then reopens it. */
    public static Harness open(boolean returningUser) throws Exception {
        Harness h = start(returningUser);
        h.launch();
        if (returningUser) {
            h.logIn();
            // The main screen shows at the Facebook log-in; the user is stored once the server's answers are in.
            h.settle(() -> h.fragment() instanceof HomeFragment
                    && com.pelvador.craze.entities.UserWrapper.getCurrentUser(RuntimeEnvironment.getApplication()).allUserInfoIsLoaded());
            h.closeAll();
            h.launch();
        }
        return h;
    }

    public Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return push(launcher, -1);
    }

    /** Taps the splash's Facebook button and waits for the screen after the log-in. */
    public void logIn() {
        settle(() -> top().findViewById(R.id.login_button) != null);
        click(R.id.login_button);
        settle(() -> top().findViewById(R.id.login_button) == null);
    }

    public Activity top() {
        return stack.peek().controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        return (T) top();
    }

    /** The fragment shown in the top activity's fragment_container. */
    public Fragment fragment() {
        return ((FragmentActivity) top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Idles the main looper until the condition holds (or about 30 s pass); then lets it settle. */
    public boolean settle(BooleanSupplier until) {
        boolean ok = false;
        for (int i = 0; i < 1200 && !(ok = until.getAsBoolean()); i++) {
            idle();
        }
        settle();
        return ok;
    }

    /** Idles the main looper for a short quiet while, so pending replies and posts run. */
    public void settle() {
        for (int i = 0; i < 10; i++) {
            idle();
        }
    }

    /**
     * Runs the main looper's due work with its clock 25 ms on, draws a frame of the top window
     * (view animations, such as fragment transitions, only move when drawn) and gives other
     * threads 25 ms.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        if (!stack.isEmpty()) {
            drawFrame(top().getWindow().getDecorView());
        }
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Draws the window at the looper's time, as a frame would (no frame is drawn otherwise). A
     * view removed with an animation that was cleared before any frame started it is kept as a
     * disappearing child for good; a device's frames start such animations first, so those
     * views are let go here.
     */
    private void drawFrame(View decor) {
        try {
            Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Object info = attachInfo.get(decor);
            if (info != null) {
                Field time = info.getClass().getDeclaredField("mDrawingTime");
                time.setAccessible(true);
                time.setLong(info, SystemClock.uptimeMillis());
            }
            if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                frame = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
            }
            decor.draw(frame);
            Field disappearing = ViewGroup.class.getDeclaredField("mDisappearingChildren");
            disappearing.setAccessible(true);
            releaseStuckViews(decor, disappearing);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void releaseStuckViews(View v, Field disappearing) throws IllegalAccessException {
        if (!(v instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) v;
        List<?> gone = (List<?>) disappearing.get(group);
        if (gone != null && !gone.isEmpty() && gone.stream().allMatch(c -> ((View) c).getAnimation() == null)) {
            group.clearDisappearingChildren();
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            releaseStuckViews(group.getChildAt(i), disappearing);
        }
    }

    /** Opens the activity the top one started last (with its request code, if any). */
    public Activity follow() {
        ShadowActivity shadow = shadowOf(top());
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        if (forResult != null) {
            return push(forResult.intent, forResult.requestCode);
        }
        Intent next = shadow.getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        return push(next, -1);
    }

    @SuppressWarnings("unchecked")
    private Activity push(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0).name);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
            if (!stack.isEmpty()) {
                stack.peek().controller.pause().stop();
            }
            stack.push(new Entry(c, intent, requestCode));
            c.setup();
            settle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Turns the device: the top activity is made again from its saved state. */
    public Activity rotate() {
        stack.peek().controller.recreate();
        settle();
        return top();
    }

    /** Presses Back on the top activity, then closes it if it finished. */
    public Activity back() {
        top().onBackPressed();
        settle();
        return popIfFinished();
    }

    /** Closes the top activity if it finished, handing its result to the one below. */
    public Activity popIfFinished() {
        if (!top().isFinishing()) {
            return top();
        }
        Entry done = stack.pop();
        ShadowActivity shadow = shadowOf(done.controller.get());
        done.controller.pause().stop().destroy();
        if (stack.isEmpty()) {
            return null;
        }
        if (done.requestCode >= 0) {
            shadowOf(top()).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        stack.peek().controller.start().resume();
        settle();
        return top();
    }

    /** Closes every activity, as when the user leaves the app. */
    public void closeAll() {
        while (!stack.isEmpty()) {
            stack.pop().controller.pause().stop().destroy();
        }
        settle();
    }

    public View view(int id) {
        View v = top().findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
        }
        return v;
    }

    public void click(int id) {
        view(id).performClick();
        settle();
    }

    /** Taps the first shown view whose text is the given one (in the top dialog, else the screen). */
    public void clickText(String text) {
        View v = findText(root(), text);
        if (v == null) {
            throw new AssertionError("no text \"" + text + "\" in:\n" + texts());
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle();
    }

    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The first shown view (depth first) whose text is the given one (null if none). */
    public static View findText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown on the screen (and on a dialog over it), one a line. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        collect(top().getWindow().getDecorView(), sb);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            collect(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Draws the top window into target/&lt;name&gt;.png (the build directory). */
    public File screenshot(String name) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("craze.target", "target"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the activity an intent resolves to (a notification's tap, a link) on top of the stack. */
    public Activity openIntent(Intent intent) {
        return push(intent, -1);
    }

    @Override
    public void close() {
        closeAll();
        servers.close();
        System.clearProperty("craze.facebook.userId");
        System.clearProperty("craze.facebook.token");
    }

    /** The text of the TextView with that id. */
    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The shown row of the list whose text holds the given one (any case); if none, scrolls a screen down (at the end, back to the top), as a user looking for it. */
    public View row(ListView list, String text) {
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        int last = list.getLastVisiblePosition();
        list.setSelection(last < list.getCount() - 1 ? last : 0);
        return null;
    }

    /** Waits until a row of the list shows the text (scrolling to it) and taps it. */
    public void tapRow(ListView list, String text) {
        if (!settle(() -> row(list, text) != null)) {
            throw new AssertionError("no row \"" + text + "\" in:\n" + texts());
        }
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Opens a drawer of the main screen and taps the row of its list that shows the text. */
    public void drawerRow(int gravity, int listId, String text) {
        ((DrawerLayout) view(R.id.drawer_layout)).openDrawer(gravity, false);
        tapRow((ListView) view(listId), text);
    }

    /** Taps the main screen's left drawer row that shows the text. */
    public void drawerRow(String text) {
        drawerRow(GravityCompat.START, R.id.left_drawer, text);
    }
}
