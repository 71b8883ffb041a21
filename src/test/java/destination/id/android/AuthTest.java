/*
 * Exercises sign-in by phone code and by identifier and password, registration, profile and
 * password changes, sign-out, and push-token upload, all against the server replacement. Unlike
 * the base class's follow, the helpers here keep each ActivityController. A test can therefore
 * pause a parent, hand it the finished child's result and resume it, walking a chain of screens
 * back to where sign-in began. Codes for phone sign-in are read from the log tag "PhoneAuth".
 * Outcomes are checked in three places: the Preferences the app writes, the Realm tables the sync
 * fills, and the server's own data read through reflection.
 */
package destination.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import destination.id.android.activities.MainActivity;
import destination.id.android.activities.SplashScreenActivity;
import destination.id.android.activities.auth.ChangePasswordActivity;
import destination.id.android.activities.auth.EditProfileActivity;
import destination.id.android.activities.auth.LoginActivity;
import destination.id.android.activities.auth.MobileNumberInputActivity;
import destination.id.android.activities.auth.RegisterActivity;
import destination.id.android.activities.auth.VerificationOTPActivity;
import destination.id.android.activities.discussions.DiscussionActivity;
import destination.id.android.activities.notifications.NotificationListActivity;
import destination.id.android.activities.profiles.FollowerHistoryActivity;
import destination.id.android.activities.profiles.ProfileDetailsActivity;
import destination.id.android.activities.profiles.ProfileFragment;
import destination.id.android.core.App;
import destination.id.android.core.Preferences;
import destination.id.android.core.Session;
import destination.id.android.models.Follower;
import destination.id.android.models.FollowerLog;
import destination.id.android.models.Like;
import destination.id.android.models.NewsFavorite;

import io.realm.Realm;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import server.ApiServer;

/**
 * Robolectric creates the application on first use rather than before each test runs.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AuthTest extends AppTest {

    // --- jobs ---

    @Test
    public void phoneSignInFromScreenBehindSignIn() throws IOException {
        // Seeds follows, favorites and likes on the server first, so the sync after sign-in has
        // rows to store in Realm.
        seedBudi();
        ActivityController<MainActivity> main = start();
        // While signed out, the notifications entry opens the list, and that list in turn opens
        // the phone-number screen.
        profileTab(main.get()).getView().findViewById(R.id.notification).performClick();
        ActivityController<NotificationListActivity> list = open(main.get(), NotificationListActivity.class);
        ActivityController<MobileNumberInputActivity> input = open(list.get(), MobileNumberInputActivity.class);
        ActivityController<VerificationOTPActivity> otp = toOtp(input, "81234567890");
        // The typed number is shown with the +62 prefix.
        assertEquals("ke +6281234567890", text(otp.get(), R.id.mobileNumberTextView));
        enterCode(otp.get(), "000000");
        // A wrong code is refused and the screen stays open.
        waitFor(() -> "Kode tidak valid".equals(lastDialogMessage()));
        // Kept so the resent code can be told apart from the first one.
        String first = code("+6281234567890");
        // Moves the main looper's clock past the resend wait, so the countdown gives way to the
        // resend label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Kirim Ulang", text(otp.get(), R.id.resendTextView));
        otp.get().findViewById(R.id.resendTextView).performClick();
        // A resend logs a new code for the same number.
        waitFor(() -> !code("+6281234567890").equals(first));
        enterCode(otp.get(), code("+6281234567890"));
        waitFor(otp.get()::isFinishing);
        // Results pass back down the chain. The list stays open because sign-in succeeded.
        back(otp.get(), input);
        back(input.get(), list);
        assertFalse(list.get().isFinishing());
        // Two new-follower notifications, one for each seeded follower of user 1.
        waitFor(() -> texts(list.get().findViewById(R.id.recyclerView)).stream().filter("Pengikut baru"::equals).count() == 2);
        Preferences prefs = new Preferences(app());
        // The session stores the user's name and id 1.
        assertEquals("Budi Santoso", prefs.getString("name"));
        assertEquals(1, prefs.getInt("id"));
        // The sync stored two active follows, two kept news items and three likes, matching what
        // seedBudi posted.
        assertEquals(2, Realm.getDefaultInstance().where(Follower.class).equalTo("isActive", true).findAll().size());
        assertEquals(2, Realm.getDefaultInstance().where(NewsFavorite.class).findAll().size());
        assertEquals(3, Realm.getDefaultInstance().where(Like.class).findAll().size());
    }

    @Test
    public void registrationOfUnknownNumber() {
        // While signed out, the profile tab's login button opens the phone-number screen.
        ActivityController<MainActivity> main = start();
        profileTab(main.get()).getView().findViewById(R.id.login_button).performClick();
        ActivityController<MobileNumberInputActivity> input = open(main.get(), MobileNumberInputActivity.class);
        ActivityController<VerificationOTPActivity> otp = toOtp(input, "81100011122");
        // A valid code for an unknown number leads to registration instead of signing in.
        enterCode(otp.get(), code("+6281100011122"));
        RegisterActivity reg = open(otp.get(), RegisterActivity.class).get();
        // The code screen's loading dialog is closed by the time registration opens.
        assertFalse(otp.get().loadingDialog.isShowing());
        assertEquals("+6281100011122", text(reg, R.id.mobileNumberEditText));
        type(reg, R.id.nameEditText, "Ani Lestari");
        // This address is refused at once, with no wait for the server.
        type(reg, R.id.emailEditText, "ani@example");
        tap(reg, "Daftar");
        assertEquals("Mohon masukan email anda", lastDialogMessage());
        type(reg, R.id.emailEditText, "ani@example.com");
        // Spinner position 1 reads "Wanita" and is stored as gender 2, as checked below.
        pickGender(reg, 1);
        assertEquals("Wanita", reopenedGender(reg));
        // Calendar months count from zero, and the label uses Indonesian month names.
        pickBirthday(reg, 1995, Calendar.MAY, 17);
        assertEquals("17 Mei 1995", text(reg, R.id.birthdayTextView));
        tap(reg, "Daftar");
        // Finishing registration closes the code screen and then the number screen in turn.
        waitFor(reg::isFinishing);
        back(reg, otp);
        back(otp.get(), input);
        assertTrue(input.get().isFinishing());
        main.pause().resume();
        View tab = profileTab(main.get()).getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.logout_button).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.login_layout).getVisibility());
        Preferences prefs = new Preferences(app());
        assertEquals("Ani Lestari", prefs.getString("name"));
        assertEquals(2, prefs.getInt("gender"));
        // A fresh edit screen shows the stored birthday and gender.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals("17 Mei 1995", text(edit, R.id.birthdayTextView));
        assertEquals("Wanita", text(edit, R.id.genderTextView));
    }

    @Test
    public void loginWithIdentifierAndPassword() {
        launch();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app(), LoginActivity.class)).setup().get();
        View button = login.findViewById(R.id.loginButton);
        // With both fields empty, the identifier is checked first.
        button.performClick();
        assertEquals("Mohon masukan email / nomor HP dengan benar", lastDialogMessage());
        // With only the identifier typed, the button is drawn disabled, yet a click still gets the
        // password message.
        type(login, R.id.identifierEditText, "081298765432");
        assertEquals(R.drawable.disable_button, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        assertEquals("Mohon masukan password anda", lastDialogMessage());
        type(login, R.id.passwordEditText, "salah");
        // Typing a password switches the button to the enabled drawable.
        assertEquals(R.drawable.enable_button, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        // A wrong password is refused only once the server answers, so the test waits for the
        // dialog.
        waitFor(() -> "Email / nomor HP atau password salah".equals(lastDialogMessage()));
        tap(login, "Belum punya akun? Daftar");
        // The register link opens registration with no number filled in.
        assertEquals("", text(follow(login, RegisterActivity.class), R.id.mobileNumberEditText));
        // The identifier stays typed; this phone number and password belong to a seed user.
        type(login, R.id.passwordEditText, "siti1234");
        button.performClick();
        waitFor(login::isFinishing);
        // A successful sign-in finishes with RESULT_OK and stores the user's name.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Siti Rahmawati", new Preferences(app()).getString("name"));
    }

    @Test
    public void screensBehindSignInCloseWhenItIsCancelled() {
        ActivityController<MainActivity> main = start();
        View tab = profileTab(main.get()).getView();
        // While signed out, the discussions entry opens discussions, which then opens the
        // phone-number screen.
        tab.findViewById(R.id.discussion).performClick();
        ActivityController<DiscussionActivity> discussions = open(main.get(), DiscussionActivity.class);
        ActivityController<MobileNumberInputActivity> input = open(discussions.get(), MobileNumberInputActivity.class);
        ActivityController<VerificationOTPActivity> otp = toOtp(input, "81377788899");
        // Backing out of the code screen returns to the number screen, which stays open.
        otp.get().onBackPressed();
        back(otp.get(), input);
        assertFalse(input.get().isFinishing());
        // Backing out of the number screen also closes the discussions screen that asked for
        // sign-in.
        input.get().onBackPressed();
        back(input.get(), discussions);
        assertTrue(discussions.get().isFinishing());
        // The activity history behaves the same way, without a code screen in between.
        tab.findViewById(R.id.activities).performClick();
        ActivityController<FollowerHistoryActivity> history = open(main.get(), FollowerHistoryActivity.class);
        input = open(history.get(), MobileNumberInputActivity.class);
        input.get().onBackPressed();
        back(input.get(), history);
        assertTrue(history.get().isFinishing());
    }

    @Test
    public void editProfileShowsOnProfile() throws IOException {
        // Signed in before MainActivity starts.
        signIn("budi@example.com", "budi1234");
        ActivityController<MainActivity> main = start();
        profileTab(main.get()).getView().findViewById(R.id.profile).performClick();
        ActivityController<ProfileDetailsActivity> profile = open(main.get(), ProfileDetailsActivity.class);
        assertEquals("Budi Santoso", text(profile.get(), R.id.nameTextView));
        profile.get().findViewById(R.id.editProfileLayout).performClick();
        EditProfileActivity edit = open(profile.get(), EditProfileActivity.class).get();
        assertEquals("Pria", text(edit, R.id.genderTextView));
        // A two-letter name is refused.
        type(edit, R.id.nameEditText, "Bu");
        tap(edit, "Simpan Profil");
        assertEquals("Mohon masukan nama", lastDialogMessage());
        type(edit, R.id.nameEditText, "Budi Hartono");
        pickGender(edit, 1);
        pickBirthday(edit, 1990, Calendar.AUGUST, 17);
        tap(edit, "Simpan Profil");
        waitFor(edit::isFinishing);
        // Once the edit result comes back, the profile screen shows the saved name.
        back(edit, profile);
        assertEquals("Budi Hartono", text(profile.get(), R.id.nameTextView));
        profile.get().findViewById(R.id.editProfileLayout).performClick();
        edit = open(profile.get(), EditProfileActivity.class).get();
        assertEquals("Budi Hartono", text(edit, R.id.nameEditText));
        // Reopening the form shows the saved name, gender and birthday.
        assertEquals("Wanita", reopenedGender(edit));
        assertEquals("17 Agustus 1990", text(edit, R.id.birthdayTextView));
        // The server's own copy of user 1 holds the new name and gender 2.
        JsonObject user = post("users/1/details", "").getAsJsonObject("user");
        assertEquals("Budi Hartono", user.get("name").getAsString());
        assertEquals(2, user.get("gender").getAsInt());
    }

    @Test
    public void changePasswordThenSignInWithIt() {
        launch();
        signIn("budi@example.com", "budi1234");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(app(), ChangePasswordActivity.class)).setup().get();
        // A wrong old password is refused by the server, and the screen stays open until it is
        // right.
        type(change, R.id.oldPasswordEditText, "salah123");
        type(change, R.id.newPasswordEditText, "baru5678");
        type(change, R.id.confirmNewPasswordEditText, "baru5678");
        tap(change, "Simpan Password");
        waitFor(() -> "Password lama salah".equals(lastDialogMessage()));
        type(change, R.id.oldPasswordEditText, "budi1234");
        tap(change, "Simpan Password");
        waitFor(change::isFinishing);
        // A successful change finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // Clearing the session and then signing in with the new password shows that the server
        // stored it.
        Session.INSTANCE.clear(app());
        signIn("budi@example.com", "baru5678");
        assertTrue(Session.INSTANCE.isAuthenticated(app()));
    }

    @Test
    public void signOutFromProfileTab() throws IOException {
        seedBudi();
        signIn("budi@example.com", "budi1234");
        // Signing in syncs the seeded likes into Realm.
        assertEquals(3, Realm.getDefaultInstance().where(Like.class).findAll().size());
        ActivityController<MainActivity> main = start();
        View tab = profileTab(main.get()).getView();
        assertEquals(View.GONE, tab.findViewById(R.id.login_layout).getVisibility());
        // Opening the activity history fills FollowerLog with four entries, so sign-out has those
        // to clear as well.
        tab.findViewById(R.id.activities).performClick();
        open(main.get(), FollowerHistoryActivity.class);
        waitFor(() -> Realm.getDefaultInstance().where(FollowerLog.class).findAll().size() == 4);
        // Sign-out asks first; confirm presses the positive button.
        tab.findViewById(R.id.logout_button).performClick();
        assertEquals("Yakin akan keluar?", lastDialogMessage());
        confirm();
        // Sign-out clears the session, the stored name and each Realm table checked here, and the
        // tab shows the login layout again.
        assertFalse(Session.INSTANCE.isAuthenticated(app()));
        assertEquals("", new Preferences(app()).getString("name"));
        assertEquals(0, Realm.getDefaultInstance().where(Follower.class).findAll().size());
        assertEquals(0, Realm.getDefaultInstance().where(FollowerLog.class).findAll().size());
        assertEquals(0, Realm.getDefaultInstance().where(NewsFavorite.class).findAll().size());
        assertEquals(0, Realm.getDefaultInstance().where(Like.class).findAll().size());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.logout_button).getVisibility());
    }

    @Test
    public void pushTokenReachesServerOnceSignedIn() {
        launch();
        // The app holds a push token right after launch, before any sign-in.
        String token = new Preferences(app()).getString("fcmToken");
        assertFalse(token.isEmpty());
        signIn("budi@example.com", "budi1234");
        // Signing in as user 1 sends the token, so the server holds it for that user.
        assertEquals(token, pushKey(1));
        Session.INSTANCE.clear(app());
        signIn("siti@example.com", "siti1234");
        // After the session is cleared and user 2 signs in, the server holds an empty key for that
        // user.
        assertEquals("", pushKey(2));
        // A send that fails (no server) leaves the token unsent, so the next start sends it.
        serverUnreachable();
        App.Companion.sendFCMTokenIfNeeded(app());
        serverReachable();
        App.Companion.sendFCMTokenIfNeeded(app());
        // The second call, made with the server reachable, delivers the token to user 2.
        waitFor(() -> token.equals(pushKey(2)));
        // The stored token itself is unchanged through all of this.
        waitFor(() -> token.equals(new Preferences(app()).getString("fcmToken")));
    }

    // --- rules and error paths ---

    @Test
    public void numberAndCodeRefusals() {
        launch();
        ActivityController<MobileNumberInputActivity> input = Robolectric.buildActivity(MobileNumberInputActivity.class).setup();
        // A number that does not start with 8 is refused as it is typed, and the field is emptied.
        type(input.get(), R.id.mobileNumberEditText, "0812");
        assertEquals("Nomor ponsel harus dimulai dengan angka 8", lastDialogMessage());
        assertEquals("", text(input.get(), R.id.mobileNumberEditText));
        // An empty number is refused and no screen opens.
        tap(input.get(), "Lanjut");
        assertEquals("Silahkan isi dahulu nomor ponsel anda.", lastDialogMessage());
        assertNull(shadowOf(input.get()).peekNextStartedActivity());
        VerificationOTPActivity otp = toOtp(input, "81298765432").get();
        // An empty code is refused.
        enterCode(otp, "");
        assertEquals("Silahkan masukan OTP yang telah anda terima.", lastDialogMessage());
        // Resending right away is refused with the remaining seconds; the pattern accepts any
        // positive count.
        otp.findViewById(R.id.resendTextView).performClick();
        assertTrue(lastDialogMessage().matches("Harap tunggu [1-9]\\d* detik lagi untuk kirim ulang OTP"));
    }

    @Test
    public void registerRefusesShortNameAndTakenEmail() {
        launch();
        Intent intent = new Intent(app(), RegisterActivity.class).putExtra("mobileNumber", "+6281100011122");
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        View button = reg.findViewById(R.id.signUpButton);
        // A two-letter name keeps the button disabled, and a click still shows the name message.
        type(reg, R.id.nameEditText, "Al");
        type(reg, R.id.emailEditText, "siti@example.com");
        assertEquals(R.drawable.disable_button, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        assertEquals("Mohon masukan nama", lastDialogMessage());
        // Three letters are enough to enable it.
        type(reg, R.id.nameEditText, "Ali");
        assertEquals(R.drawable.enable_button, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        // A taken email is refused by the server. The screen stays open and no session is stored.
        waitFor(() -> "Email atau nomor ponsel sudah terdaftar".equals(lastDialogMessage()));
        assertFalse(reg.isFinishing());
        assertFalse(Session.INSTANCE.isAuthenticated(app()));
    }

    @Test
    public void sessionUnknownToServerGets403AndPromptClearsIt() {
        launch();
        signIn("budi@example.com", "budi1234");
        // A new server on a free port does not know the session key the app still holds, so it
        // answers 403.
        server.stop();
        server = ApiServer.start(0);
        serverReachable();
        Robolectric.buildActivity(NotificationListActivity.class).setup();
        waitFor(() -> "Sesi Anda telah habis, silahkan untuk login ulang.".equals(lastDialogMessage()));
        // The session survives until the prompt is confirmed.
        assertTrue(Session.INSTANCE.isAuthenticated(app()));
        confirm();
        assertFalse(Session.INSTANCE.isAuthenticated(app()));
    }

    // --- helpers ---

    private ActivityController<MainActivity> start() {
        // Takes the same launcher and splash path as launch(), but keeps MainActivity's
        // controller.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get(), MainActivity.class);
    }

    /**
     * Works like follow, but returns the controller so the activity can later be paused, resumed
     * and handed results.
     */
    private <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Hands the finished child's result to the activity that started it, as Android would. */
    private void back(Activity child, ActivityController<?> parent) {
        // Only a finished child has a result to hand back.
        assertTrue(child.isFinishing());
        parent.pause();
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        parent.resume();
        // Runs whatever the parent posted while handling the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ProfileFragment profileTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.profile_tab);
        // Selecting the tab only schedules the fragment change on the main looper, so the test
        // waits until the content is ProfileFragment.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ProfileFragment);
        return (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private ActivityController<VerificationOTPActivity> toOtp(ActivityController<MobileNumberInputActivity> input, String number) {
        type(input.get(), R.id.mobileNumberEditText, number);
        tap(input.get(), "Lanjut");
        ActivityController<VerificationOTPActivity> otp = open(input.get(), VerificationOTPActivity.class);
        // Returns only once the code request has produced a verification id.
        waitFor(() -> otp.get().getVerificationId() != null);
        return otp;
    }

    private void enterCode(VerificationOTPActivity otp, String code) {
        type(otp, R.id.otpEditText, code);
        tap(otp, "Verifikasi");
        // Runs the work posted by the tap before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The code the phone sign-in stand-in logged last for the number. */
    private static String code(String number) {
        // Scans each PhoneAuth log line. A line counts when it ends with a space and the number,
        // and its second space-separated word is taken as the code. The last match wins, so after
        // a resend the newest code is returned; the result is null when no line matches.
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAuth"))
            if (item.msg.endsWith(" " + number)) code = item.msg.split(" ")[1];
        return code;
    }

    /** The gender shown once its picker is opened again and left as it is. */
    private String reopenedGender(Activity a) {
        ((View) a.findViewById(R.id.genderTextView).getParent()).performClick();
        // Lets the reopened picker settle before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        return text(a, R.id.genderTextView);
    }

    /**
     * The Robolectric property is set only around this pick and cleared after it.
     */
    private void pickGender(Activity a, int position) {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((View) a.findViewById(R.id.genderTextView).getParent()).performClick();
        ((Spinner) a.findViewById(R.id.genderSpinner)).setSelection(position);
        // Position 0 shows "Pria"; any other position shows "Wanita".
        waitFor(() -> text(a, R.id.genderTextView).equals(position == 0 ? "Pria" : "Wanita"));
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private void pickBirthday(Activity a, int year, int month, int day) {
        ((View) a.findViewById(R.id.birthdayTextView).getParent()).performClick();
        // The date picker that the tap opened is the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest dialog may be a support or a framework AlertDialog; in both, button -1 is the
     * positive button.
     */
    private void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(-1)
                : ((android.app.AlertDialog) d).getButton(-1)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Budi follows siti and made, keeps two news, likes two asks and a moment; siti and made follow him. */
    private void seedBudi() throws IOException {
        // User 1 is this account, and users 2 and 3 are the accounts it follows; post sends each
        // id as a string.
        String budi = session("budi@example.com", "budi1234");
        post("followers/add", budi, "follower", 2);
        post("followers/add", budi, "follower", 3);
        post("favorites/add-news", budi, "news", 1);
        post("favorites/add-news", budi, "news", 2);
        post("likes/ask", budi, "ask", 1);
        post("likes/ask", budi, "ask", 2);
        post("likes/moment", budi, "moment", 1);
        // Each follower signs in separately, so user 1 gains two followers.
        post("followers/add", session("siti@example.com", "siti1234"), "follower", 1);
        post("followers/add", session("made@example.com", "made1234"), "follower", 1);
    }

    /** The push key the server holds for a user (the server has no endpoint that shows it). */
    @SuppressWarnings("unchecked")
    private String pushKey(int user) {
        // Reads the server's private api object and its db map by reflection. The map holds users
        // by id, each a JSON object whose "_push" field holds the key.
        try {
            Field api = ApiServer.class.getDeclaredField("api"), db = api.getType().getDeclaredField("db");
            api.setAccessible(true);
            db.setAccessible(true);
            Object a = api.get(server);
            // Locks the api object while reading, since the server answers requests on its own
            // threads.
            synchronized (a) {
                JsonObject u = ((Map<String, Map<Integer, JsonObject>>) db.get(a)).get("users").get(user);
                // Returns null when no "_push" field exists, which is distinct from the empty key
                // some assertions expect.
                return u.has("_push") ? u.get("_push").getAsString() : null;
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
