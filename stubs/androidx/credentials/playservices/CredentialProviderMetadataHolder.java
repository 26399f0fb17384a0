/*
 * Stand-in for credentials-play-services-auth's CredentialProviderMetadataHolder: an empty service
 * declared in the manifest only to carry the meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY
 * that names CredentialProviderPlayServicesImpl to androidx.credentials.
 */
package androidx.credentials.playservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class CredentialProviderMetadataHolder extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
