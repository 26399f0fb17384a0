/*
 * Stand-in for the Google credential provider of androidx.credentials (credentials-play-services-
 * auth's CredentialProviderPlayServicesImpl), found by the library through the manifest meta-data
 * androidx.credentials.CREDENTIAL_PROVIDER_KEY. For a request with a GetGoogleIdOption it answers
 * with a Google ID token credential for the Google account the JVM setting bondi.google.account
 * names (name: bondi.google.name, else the address's local part; photo: bondi.google.photo), and
 * with NoCredentialException when none is set. The ID token is an unsigned JWT (iss, aud, sub,
 * email, email_verified, name, picture, nonce, iat, exp) that the Firebase Auth stand-in reads.
 * On Android 14+ the library tries the framework's credential service first and reaches this
 * provider only where that service is missing: under Robolectric the runner switches it off with
 * ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false).
 */
package androidx.credentials.playservices;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

public final class CredentialProviderPlayServicesImpl implements CredentialProvider {

    public CredentialProviderPlayServicesImpl(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request,
                                CancellationSignal cancellationSignal, Executor executor,
                                CredentialManagerCallback<GetCredentialResponse,
                                        GetCredentialException> callback) {
        String email = System.getProperty("bondi.google.account", "").trim()
                .toLowerCase(Locale.ROOT);
        GetGoogleIdOption option = null;
        for (CredentialOption candidate : request.getCredentialOptions()) {
            if (candidate instanceof GetGoogleIdOption) {
                option = (GetGoogleIdOption) candidate;
            }
        }
        if (email.isEmpty() || option == null) {
            executor.execute(() -> callback.onError(
                    new NoCredentialException("No credentials available")));
            return;
        }
        String name = System.getProperty("bondi.google.name", email.replaceFirst("@.*", ""));
        String photo = System.getProperty("bondi.google.photo");
        long now = System.currentTimeMillis() / 1000L;
        Map<String, Object> claims = new HashMap<>();
        claims.put("iss", "https://accounts.google.com");
        claims.put("aud", option.getServerClientId());
        claims.put("sub", Long.toUnsignedString(UUID.nameUUIDFromBytes(
                email.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits()));
        claims.put("email", email);
        claims.put("email_verified", true);
        claims.put("name", name);
        if (photo != null) {
            claims.put("picture", photo);
        }
        if (option.getNonce() != null) {
            claims.put("nonce", option.getNonce());
        }
        claims.put("iat", now);
        claims.put("exp", now + 3600L);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String idToken = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(
                StandardCharsets.UTF_8)) + "." + base64.encodeToString(
                new JSONObject(claims).toString().getBytes(StandardCharsets.UTF_8)) + ".";
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(email)
                .setIdToken(idToken)
                .setDisplayName(name)
                .setProfilePictureUri(photo == null ? null : Uri.parse(photo))
                .build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request,
                                   CancellationSignal cancellationSignal, Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse,
                                           CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialNoCreateOptionException()));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request,
                                  CancellationSignal cancellationSignal, Executor executor,
                                  CredentialManagerCallback<Void,
                                          ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
