package destination.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/**
 * Base of the job tests: each test starts the server replacement on this machine, points the app
 * at it and drives the app's own activities as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ApiServer server;

    @Before
    public void startServer() {
        // Fresco's SoLoader needs the app's native library folder, which Robolectric lacks.
        SoLoader.setInTestMode();
        server = ApiServer.start(Integer.getInteger("server.port", 0));
        serverReachable();
    }

    @After
    public void stopServer() {
        server.stop();
        serverUnreachable();
    }

    /** Points the app at a port where no server listens, as when the network is gone. */
    protected static void serverUnreachable() {
        System.setProperty("api.url", "http://127.0.0.1:1/api/");
    }

    /** Points the app at the server replacement again. */
    protected void serverReachable() {
        System.setProperty("api.url", server.baseUrl());
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the server answers on its own threads. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that [from] started last, as Android would, checking its class. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Opens the app from its launcher: the splash screen syncs, then the main screen opens. */
    protected destination.id.android.activities.MainActivity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull(intent);
        Activity splash = Robolectric.buildActivity(
                destination.id.android.activities.SplashScreenActivity.class, intent).setup().get();
        return follow(splash, destination.id.android.activities.MainActivity.class);
    }

    /** Signs in through LoginActivity with a seed user's email and password (see stubs/data/seed.json). */
    protected void signIn(String email, String password) {
        Activity login = Robolectric.buildActivity(
                destination.id.android.activities.auth.LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.identifierEditText)).setText(email);
        ((TextView) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
    }

    /** Signs a seed user in on the server as another device would, giving its session key. */
    protected String session(String email, String password) throws IOException {
        return post("auth/login", "", "username", email, "password", password).get("session_key").getAsString();
    }

    /** Posts to the server replacement as another device would: a JSON body, values sent as strings. */
    protected JsonObject post(String path, String session, Object... kv) throws IOException {
        JsonObject p = new JsonObject();
        p.addProperty("session_key", session);
        for (int i = 0; i < kv.length; i += 2) p.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(p.toString().getBytes(UTF_8));
        assertEquals(path, 200, c.getResponseCode());
        return new JsonParser().parse(new InputStreamReader(c.getInputStream(), UTF_8)).getAsJsonObject();
    }

    /** What the server replacement answers a signed-out GET of path, such as data/sync. */
    protected JsonObject get(String path) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new URL(server.baseUrl() + path + "?token=x&session_key=&").openStream(), UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** Pulls to refresh and waits for the spinner to stop. */
    protected void refresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        waitFor(() -> !layout.isRefreshing());
    }

    protected void refresh(Activity activity) throws ReflectiveOperationException {
        refresh((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout));
    }

    /** Row i of a list, after a layout pass. */
    protected static View row(RecyclerView rv, int i) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 480, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    protected static TextView type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        field.setText(text);
        return field;
    }

    /** Taps the view that shows exactly this text. */
    protected static void tap(Activity activity, String text) {
        byText(activity.getWindow().getDecorView(), text).performClick();
    }

    private static View byText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The message of the dialog shown last (Alert.dialog and the sign-in prompt). */
    protected String lastDialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Every text shown in a view tree, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }
}
