/*
 * Stand-in only (no counterpart in Firebase Auth), for tests and the start host: what a user would
 * read in their mailbox or on their phone, and the click on a mailed link that Firebase's hosted
 * action page would handle. Mail and SMS entries read "To RECIPIENT: TEXT", the text holding the
 * link (https://bondi.example/__/auth/action?mode=verifyEmail|resetPassword&oobCode=CODE) or the
 * 6-digit code. Password reset links are the app's to open (PasswordResetActivity).
 */
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuthStandIn {

    private AuthStandIn() {
    }

    /** Every mail and SMS sent so far, oldest first. */
    public static List<String> outbox() {
        return new ArrayList<>(FirebaseAuth.outbox);
    }

    /** The code in the last SMS sent to this number, or null. */
    public static String lastCode(String phoneNumber) {
        return lastMatch("To " + phoneNumber + ": ", "^\\d{6}");
    }

    /** The link in the last mail sent to this address, or null. */
    public static String lastLink(String email) {
        return lastMatch("To " + email.toLowerCase(Locale.ROOT) + ": ", "https://\\S+");
    }

    /** Opens a mailed verifyEmail link: marks that account verified; false for any other link. */
    public static boolean openLink(String link) {
        Matcher mode = Pattern.compile("[?&]mode=([^&#]*)").matcher(link);
        Matcher code = Pattern.compile("[?&]oobCode=([^&#]*)").matcher(link);
        if (!mode.find() || !code.find() || !"verifyEmail".equals(mode.group(1))) {
            return false;
        }
        FirebaseUser user = FirebaseAuth.actionTarget(code.group(1), "verifyEmail");
        if (user == null) {
            return false;
        }
        FirebaseAuth.actionCodes.remove(code.group(1));
        user.emailVerified = true;
        return true;
    }

    /** Drops every account, token, code, the session and the outbox. */
    public static void reset() {
        FirebaseAuth.current = null;
        FirebaseAuth.accounts.clear();
        FirebaseAuth.idTokens.clear();
        FirebaseAuth.actionCodes.clear();
        FirebaseAuth.smsCodes.clear();
        FirebaseAuth.outbox.clear();
    }

    private static String lastMatch(String prefix, String regex) {
        List<String> entries = outbox();
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).startsWith(prefix)) {
                Matcher matcher = Pattern.compile(regex)
                        .matcher(entries.get(i).substring(prefix.length()));
                return matcher.find() ? matcher.group() : null;
            }
        }
        return null;
    }
}
