package org.jallator.android.moapp2.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Helper to resolve errors during creating and connecting a Google API client.
 */
public abstract class GoogleApiErrorResolver {
    /**
     * The key includes the class name so it does not clash with other entries in the activity's
     * saved state Bundle.
     */
    private static final String resolvingErrorKey = GoogleApiErrorResolver.class.getName() + ".resolving_google_api_error";

    private final int requestCode;
    protected final Activity activity;
    /**
     * This flag is true while a resolution activity or error dialog is showing. It is kept across
     * recreation through saveState and restoreState so a second resolution is not started.
     */
    private boolean resolvingError;

    public GoogleApiErrorResolver(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    protected abstract void onConnected(@Nullable Bundle bundle);
    protected abstract void disconnectClient();
    protected abstract void onConnectionSuspended(int i);
    protected abstract void connectClient();

    protected abstract boolean isConnecting();
    protected abstract boolean isConnected();

    public void restoreState(Bundle savedInstanceState) {
        resolvingError = savedInstanceState != null && savedInstanceState.getBoolean(resolvingErrorKey, false);
    }

    public void saveState(Bundle outState) {
        outState.putBoolean(resolvingErrorKey, resolvingError);
    }

    /**
     * connect() only calls connectClient when no resolution is in progress.
     */
    public void connect() {
        if (!resolvingError) {
            connectClient();
        }
    }

    public void onConnectionFailed(ConnectionResult result) {
        if (resolvingError) {
            // An error is already being resolved,
            // wait until onActivityResult() is called.
            return;
        }

        Dialog errorDialog;
        if (result.hasResolution()) {
            try {
                // The flag is set before starting the resolution, so a failure callback arriving
                // meanwhile is ignored. It is cleared in onActivityResult.
                resolvingError = true;
                result.startResolutionForResult(activity, requestCode);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent, so no activity result comes back.
                resolvingError = false;
                connectClient();
            }
        } else {
            errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, requestCode);
            // There is no dialog for an error that the user cannot resolve.
            if (errorDialog == null) {
                return;
            }
            resolvingError = true;
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The dialog clears the flag when dismissed, in case no activity result comes
                    // back.
                    resolvingError = false;
                }
            });
            errorDialog.show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == this.requestCode) {
            resolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                // After a successful resolution, connectClient is called only when the client
                // is neither connected nor already connecting.
                if (!isConnected() && !isConnecting()) {
                    connectClient();
                }
            }
        }
    }

    public void onStop() {
        disconnectClient();
    }

    public class GoogleApiCallbacks implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            GoogleApiErrorResolver.this.onConnected(bundle);
        }

        @Override
        public void onConnectionSuspended(int i) {
            GoogleApiErrorResolver.this.onConnectionSuspended(i);
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            GoogleApiErrorResolver.this.onConnectionFailed(result);
        }
    }
}
