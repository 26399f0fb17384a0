/*
 * The sign-in jobs, each tried from its screen as a user would: register, email login, the
 * signed-in start, Google login, forgot password, resend verification, phone login, password
 * recovery by phone and edit profile.
 */
package com.lanvarex.bondi;

import static com.lanvarex.bondi.Ui.click;
import static com.lanvarex.bondi.Ui.error;
import static com.lanvarex.bondi.Ui.nextActivity;
import static com.lanvarex.bondi.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.AuthStandIn;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Robolectric tests that drive the sign-in screens through the Ui helpers, typing into fields and
 * clicking buttons. Each test then checks the outcome in three places: field errors or toasts, the
 * next started activity and its extras, and stored data read back through TestData.value. Most
 * tests seed their own accounts, either through the shared FirebaseAuth instance or through
 * TestData.signInVerified, before building the screen. Email links and SMS codes are read back
 * with AuthStandIn.lastLink and lastCode, so a test can follow a link or enter a code the way a
 * user holding the inbox or the phone would.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * The default instance from FirebaseAuth.getInstance(), which the activities also reach
     * through getInstance(), so its current user shows what the screens did.
     */
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    @Before
    public void setUp() {
        // Every test begins here; the null current-user checks in the register test rely on
        // nothing being signed in at that point.
        TestData.reset();
    }

    @Test
    public void registerChecksThePasswordSendsTheLinkAndSavesTheUser() {
        // setup() runs the activity through create, start and resume, so its views exist before
        // any typing.
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.emailInput, "rima@example.com");
        // Both fields match, so the password error below comes from the password itself being
        // refused, not from a mismatch.
        type(register, R.id.passwordInput, "weakpass1");
        type(register, R.id.confirmPasswordInput, "weakpass1");
        click(register, R.id.registerButton);
        assertNotNull(error(register, R.id.passwordInput));

        type(register, R.id.passwordInput, "Strong123");
        // Strong123 now passes the password check; the one-character difference leaves the confirm
        // field as the only failing one, and no account is created.
        type(register, R.id.confirmPasswordInput, "Strong124");
        click(register, R.id.registerButton);
        assertNotNull(error(register, R.id.confirmPasswordInput));
        assertNull(auth.getCurrentUser());

        type(register, R.id.confirmPasswordInput, "Strong123");
        click(register, R.id.registerButton);

        // A successful register leaves no user signed in and moves to Login, where the
        // verification link has to be followed first.
        assertEquals(LoginActivity.class.getName(), nextActivity(register).getComponent().getClassName());
        assertNull(auth.getCurrentUser());
        assertTrue(AuthStandIn.lastLink("rima@example.com").contains("mode=verifyEmail"));
        Map<?, ?> users = (Map<?, ?>) TestData.value("users");
        // Reads only the first saved user; the test expects this register to have saved the one
        // user read here.
        Map<?, ?> saved = (Map<?, ?>) users.values().iterator().next();
        assertEquals("rima@example.com", saved.get("email"));
        // A fresh account is saved as not yet verified.
        assertEquals(false, saved.get("emailVerified"));
    }

    @Test
    public void emailLoginRefusesBadInputAndUnverifiedAccountsThenOpensHome() {
        // Sets up an account whose verification mail is sent but not opened, then signs out so
        // that Login starts with no user.
        auth.createUserWithEmailAndPassword("sumi@example.com", "Strong123");
        auth.getCurrentUser().sendEmailVerification();
        auth.signOut();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An empty email and a malformed one both stop at the email field.
        click(login, R.id.loginButton);
        assertNotNull(error(login, R.id.emailInput));
        type(login, R.id.emailInput, "not-an-email");
        click(login, R.id.loginButton);
        assertNotNull(error(login, R.id.emailInput));

        type(login, R.id.emailInput, "sumi@example.com");
        type(login, R.id.passwordInput, "Wrong123");
        click(login, R.id.loginButton);
        // The wrong-password message is matched in full, exactly as the screen writes it.
        assertEquals("Password সঠিক নয়।", ShadowToast.getTextOfLatestToast());

        type(login, R.id.passwordInput, "Strong123");
        click(login, R.id.loginButton);
        // Correct credentials on an unverified account are refused: the user is signed out again
        // and no screen opens.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("verify"));
        assertNull(auth.getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Opening the stored link verifies the account, so the same click now gets through.
        AuthStandIn.openLink(AuthStandIn.lastLink("sumi@example.com"));
        click(login, R.id.loginButton);
        Intent home = nextActivity(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(auth.getUid(), home.getStringExtra("USER_ID"));
    }

    @Test
    public void signedInUserStartingTheAppLandsInHome() {
        String uid = TestData.signInVerified("tanvir@example.com", "Strong123", "Tanvir");
        // No click is needed: with a verified user already signed in, Login forwards to Home
        // during setup and finishes itself.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent home = nextActivity(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(uid, home.getStringExtra("USER_ID"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void googleLoginMergesTheUserAndOpensHome() {
        // The Google account and name are given as system properties and are set before Login is
        // built.
        System.setProperty("bondi.google.account", "nadia@example.com");
        System.setProperty("bondi.google.name", "Nadia Rahman");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        click(login, R.id.googleLoginButton);
        // Unlike the email path, the started screen is awaited here rather than read at once.
        Intent home = Ui.waitForActivity(login);

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        String uid = auth.getUid();
        // The Google profile is written under the new user's id, with google.com as the provider.
        assertEquals("nadia@example.com", TestData.value("users/" + uid + "/email"));
        assertEquals("Nadia Rahman", TestData.value("users/" + uid + "/name"));
        assertEquals("google.com", TestData.value("users/" + uid + "/authProvider"));
    }

    @Test
    public void forgotPasswordLinkOpensTheResetScreenAndTheNewPasswordSignsIn() {
        auth.createUserWithEmailAndPassword("mitu@example.com", "Strong123");
        auth.signOut();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.emailInput, "mitu@example.com");
        // With the email already typed, the forgot-password button sends a reset link to that
        // address.
        click(login, R.id.forgotPasswordButton);

        // Rebuilds the mailed link the way a browser would open it, to check which screen the
        // package manager routes it to.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AuthStandIn.lastLink("mitu@example.com")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(PasswordResetActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity reset = Robolectric.buildActivity(PasswordResetActivity.class, link).setup().get();
        // Lets the screen finish reading the link before its email text is checked.
        TestData.idle();
        assertTrue(((TextView) reset.findViewById(R.id.resetEmailText)).getText().toString()
                .contains("mitu@example.com"));

        type(reset, R.id.newPasswordInput, "Newpass456");
        type(reset, R.id.confirmPasswordInput, "Newpass456");
        click(reset, R.id.resetPasswordButton);

        assertEquals(View.VISIBLE, reset.findViewById(R.id.resetSuccessContainer).getVisibility());
        // isSuccessful() is read at once, so these sign-in tasks are complete on return here; the
        // old password must now fail and the new one work.
        assertFalse(auth.signInWithEmailAndPassword("mitu@example.com", "Strong123").isSuccessful());
        assertTrue(auth.signInWithEmailAndPassword("mitu@example.com", "Newpass456").isSuccessful());
    }

    @Test
    public void resendVerificationSendsANewLinkAndSignsOut() {
        // The account is created without a verification mail, so the outbox count of 1 below is
        // the resend alone.
        auth.createUserWithEmailAndPassword("rafi@example.com", "Strong123");
        auth.signOut();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.emailInput, "rafi@example.com");
        type(login, R.id.passwordInput, "Strong123");

        click(login, R.id.resendVerificationButton);

        assertEquals(1, AuthStandIn.outbox().size());
        // openLink returns true for the fresh link, and the screen has signed the user out again
        // after sending it.
        assertTrue(AuthStandIn.openLink(AuthStandIn.lastLink("rafi@example.com")));
        assertNull(auth.getCurrentUser());
    }

    @Test
    public void phoneLoginRefusesABadNumberAndAWrongCodeThenOpensHome() {
        Activity phone = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        // The country code and the number are typed separately; the code is later looked up for
        // their concatenation, +880 followed by 1711000111.
        type(phone, R.id.countryCodeInput, "+880");
        // 12ab holds letters, so it is refused with a field error.
        type(phone, R.id.phoneInput, "12ab");
        click(phone, R.id.sendOtpButton);
        assertNotNull(error(phone, R.id.phoneInput));

        type(phone, R.id.phoneInput, "1711000111");
        click(phone, R.id.sendOtpButton);
        String code = AuthStandIn.lastCode("+8801711000111");
        assertEquals(View.VISIBLE, phone.findViewById(R.id.otpInput).getVisibility());

        // Picks a six-digit code that is sure to differ from the real one: 111111 if the real code
        // is 000000, otherwise 000000.
        type(phone, R.id.otpInput, code.equals("000000") ? "111111" : "000000");
        click(phone, R.id.verifyOtpButton);
        // A wrong code signs no one in and opens nothing.
        assertNull(auth.getCurrentUser());
        assertNull(shadowOf(phone).getNextStartedActivity());

        type(phone, R.id.otpInput, code);
        click(phone, R.id.verifyOtpButton);
        assertEquals(HomeActivity.class.getName(), nextActivity(phone).getComponent().getClassName());
        assertEquals("+8801711000111", TestData.value("users/" + auth.getUid() + "/phoneNumber"));
    }

    @Test
    public void passwordRecoveryByPhoneCodeSetsANewPassword() {
        // Recovery by phone needs a verified phone on the account, so the number is linked on Edit
        // Profile while the user is signed in.
        TestData.signInVerified("joy@example.com", "Strong123", "Joy");
        linkPhone(Robolectric.buildActivity(EditProfileActivity.class).setup().get(), "+8801811222333");
        auth.signOut();

        // Recovery starts signed out, from the entry point on the login screen.
        Activity recovery = recoveryFromLogin();
        type(recovery, R.id.recoveryPhoneInput, "+8801811222333");
        click(recovery, R.id.recoverySendOtpButton);
        type(recovery, R.id.recoveryOtpInput, AuthStandIn.lastCode("+8801811222333"));
        click(recovery, R.id.recoveryVerifyOtpButton);
        type(recovery, R.id.recoveryNewPasswordInput, "Fresh789x");
        type(recovery, R.id.recoveryConfirmPasswordInput, "Fresh789x");
        // Follows the screen's order: send the code, verify it, then set the password.
        click(recovery, R.id.recoveryResetPasswordButton);

        assertEquals(View.VISIBLE, recovery.findViewById(R.id.recoverySuccessSection).getVisibility());
        // The new password signs in through the shared auth instance.
        assertTrue(auth.signInWithEmailAndPassword("joy@example.com", "Fresh789x").isSuccessful());
    }

    @Test
    public void recoveryWithANumberThatHasNoAccountLetsTheUserTryAgain() {
        // Nothing in this test links this number to an account.
        Activity recovery = recoveryFromLogin();
        type(recovery, R.id.recoveryPhoneInput, "+8801700999888");
        click(recovery, R.id.recoverySendOtpButton);
        // The send button stays disabled while a code is outstanding.
        assertFalse(recovery.findViewById(R.id.recoverySendOtpButton).isEnabled());
        type(recovery, R.id.recoveryOtpInput, AuthStandIn.lastCode("+8801700999888"));
        click(recovery, R.id.recoveryVerifyOtpButton);

        // For a number with no account, verifying closes the code section and re-enables send so
        // that another number can be tried, and no one is signed in.
        assertEquals(View.GONE, recovery.findViewById(R.id.recoveryOtpSection).getVisibility());
        assertTrue(recovery.findViewById(R.id.recoverySendOtpButton).isEnabled());
        assertNull(auth.getCurrentUser());
    }

    @Test
    public void editProfileChecksNameAndUsernameLinksThePhoneAndSavesTheFields() {
        String uid = TestData.signInVerified("lina@example.com", "Strong123", "Lina");
        // USER_ID tells the screen whose profile to load; idle lets the stored name arrive before
        // it is checked.
        Activity edit = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent().putExtra("USER_ID", uid)).setup().get();
        TestData.idle();
        assertEquals("Lina", ((TextView) edit.findViewById(R.id.editName)).getText().toString());

        // An empty name and a two-character username are each refused with an error on their own
        // field.
        type(edit, R.id.editName, "");
        click(edit, R.id.saveProfileChangesButton);
        assertNotNull(error(edit, R.id.editName));

        type(edit, R.id.editName, "Lina Akter");
        type(edit, R.id.editUsername, "li");
        click(edit, R.id.saveProfileChangesButton);
        assertNotNull(error(edit, R.id.editUsername));

        // Linking the phone saves at once, before Save is pressed, marking the phone verified and
        // storing the number.
        linkPhone(edit, "+8801911444555");
        assertEquals(true, TestData.value("users/" + uid + "/phoneVerified"));
        assertEquals("+8801911444555", TestData.value("users/" + uid + "/verifiedPhoneNumber"));

        // The leading @ is dropped on save: @lina.akter is stored as lina.akter.
        type(edit, R.id.editUsername, "@lina.akter");
        type(edit, R.id.editBio, "Photographer");
        click(edit, R.id.saveProfileChangesButton);

        assertEquals("lina.akter", TestData.value("users/" + uid + "/username"));
        assertEquals("Lina Akter", TestData.value("users/" + uid + "/displayName"));
        assertEquals("Photographer", TestData.value("users/" + uid + "/bio"));
        // A good save returns RESULT_OK and closes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
    }

    /** Opens phone password recovery from the login screen's "Recover with phone". */
    private static Activity recoveryFromLogin() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.recoverWithPhoneButton);
        // Returns the screen opened by that intent, ready for typing.
        return Ui.start(nextActivity(login));
    }

    /** Verifies a phone number by its SMS code on the edit-profile screen. */
    private static void linkPhone(Activity edit, String number) {
        // The same string is used to look up the SMS code, so callers pass the full number with
        // its country code, as both callers do.
        type(edit, R.id.editPhoneNumber, number);
        click(edit, R.id.sendPhoneOtpButton);
        type(edit, R.id.phoneOtpInput, AuthStandIn.lastCode(number));
        click(edit, R.id.verifyPhoneOtpButton);
    }
}
