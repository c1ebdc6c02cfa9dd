/*
 * Asks the user for five Android runtime permissions through German-language dialogs and reacts to
 * the answers. Each public request method returns early with a warning if the permission is
 * already granted. Otherwise it shows an explanation dialog first when the platform reports that a
 * rationale should be shown, and sends the request only after OK; in every other case it sends the
 * request directly. Every permission uses a fixed request code from 1 to 5, and
 * handlePermissionResult maps these codes back. Code 1 (location) only reacts to a grant. Codes 2
 * to 5 get a result dialog, so the codes in the private request methods and in the switch must
 * stay in step.
 */
package org.jallator.android.moapp2.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.jallator.android.moapp2.mainactivity.UploadHost;
import org.jallator.android.moapp2.webview.WebViewActions.WebViewAction;

public class PermissionDialogs {

    private static final String logTag = "org.jallator.android.moapp2.g.o";

    /**
     * permission and code describe one permission and its grant result under requestCode. Each
     * request sent here asks for exactly one permission.
     */
    public static void handlePermissionResult(final Activity activity, final UploadHost uploadHost, int requestCode,
                                              final String permission, int code) {
        switch (requestCode) {
            // Location only reacts to a grant, by requesting location updates and telling the web
            // view; a denial shows no dialog.
            case 1:
                if (code == PackageManager.PERMISSION_GRANTED) {
                    uploadHost.requestLocationUpdates();
                    uploadHost.applyWebViewAction(WebViewAction.PermissionsChanged);
                }
                break;
            // Codes 2 to 5 fall through to one shared result dialog; they match the request
            // methods below (write storage 2, read storage 3, contacts 4, calendar 5).
            case 2:
                // WRITE_EXTERNAL_STORAGE
            case 3:
                // READ_EXTERNAL_STORAGE
            case 4:
                // WRITE_CONTACTS
            case 5:
                // WRITE_CALENDAR
                showPermissionRequestResultDialog(activity, requestCode, permission, code);
                break;
            // Any code not sent by this class is only logged, and no dialog appears.
            default:
                Log.w(logTag, "handleRequestPermissionsResult: Unknown requestCode: " + requestCode);
                break;
        }
    }

    /**
     * Gives the German label shown in dialog titles; the number under each case is that
     * permission's request code. Any other permission is logged and labelled "-".
     */
    private static String getPermissionLabel(String permission) {
        // A switch on a null String throws NullPointerException, so permission must not be null.
        switch  (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // 1
                return "Aktueller Standort";
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                // 2
                return "SD-Karte schreiben";
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                // 3
                return "SD-Karte lesen";
            case Manifest.permission.WRITE_CONTACTS:
                // 4
                return "Kontakte schreiben";
            case Manifest.permission.WRITE_CALENDAR:
                // 5
                return "Kalender schreiben";
            default:
                Log.w(logTag, "No translation for permission " + permission + " configured");
                return "-";
        }
    }


    /**
     * Closing the explanation dialog without pressing OK, which it allows by default, sends no
     * request and so produces no result later.
     */
    public static void requestAccessFineLocationPermission(final Activity activity) {
        // When the permission is already granted, nothing is requested, so no result with code 1
        // will follow.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Log.w(logTag, "requestAccessFineLocationPermission called with granted ACCESS_FINE_LOCATION permission");
            return;
        }
        // This is true when the user denied the permission before but can still be asked, and the
        // dialog explains why before the request is sent.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Zugriff auf aktuellen Standort erlauben?")
                    .setMessage("Inhalte rund um den aktuellen Standort können dargestellt und mit Distanzangabe angezeigt werden.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestFineLocationPermission(activity);
                }
            });
            builder.show();
        } else {
            // The answer comes back with request code 1, where a grant starts location updates.
            requestFineLocationPermission(activity);
        }
    }

    /**
     * Follows the same steps as the location request, but for reading external storage with
     * request code 3.
     */
    public static void requestAccessReadExternalStorage(final Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.w(logTag, "requestAccessReadExternalStorage called with granted READ_EXTERNAL_STORAGE permission");
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Lesenden Zugriff auf die SD-Karte erlauben?")
                    .setMessage("Mit dieser Erlaubnis kann die App auf bereits gespeicherte Bilder zugreifen (z.B. über Galerie).");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestReadExternalStoragePermission(activity);
                }
            });
            builder.show();
        } else {
            requestReadExternalStoragePermission(activity);
        }
    }

    /**
     * Follows the same steps for writing external storage with request code 2.
     */
    public static void requestAccessWriteExternalStorage(final Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.w(logTag, "requestAccessWriteExternalStorage called with granted WRITE_EXTERNAL_STORAGE permission");
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Schreibenden Zugriff auf die SD-Karte erlauben?")
                    .setMessage("Mit dieser Erlaubnis können Sie über die App angebotene Dateien herunterladen.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestWriteExternalStoragePermission(activity);
                }
            });
            builder.show();
        } else {
            requestWriteExternalStoragePermission(activity);
        }
    }

    /**
     * Code 1 must stay equal to the location case in handlePermissionResult.
     */
    private static void requestFineLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }

    @SuppressLint("InlinedApi")
    private static void requestReadExternalStoragePermission(Activity activity) {
        // Code 3 must match the READ_EXTERNAL_STORAGE case in handlePermissionResult.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                3);
    }

    private static void requestCalendarPermission(Activity activity) {
        // The calendar uses code 5 and contacts use code 4, which is not the order these methods
        // appear in.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR},
                5);
    }

    private static void requestContactsPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CONTACTS},
                4);
    }

    private static void requestWriteExternalStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                2);
    }

    /**
     * Follows the same steps for writing the calendar with request code 5.
     */
    public static void requestWriteCalendarPermission(final Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            Log.w(logTag, "requestWriteCalendarPermission called with granted WRITE_CALENDAR permission");
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CALENDAR)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Schreibenden Zugriff auf den Kalender erlauben?")
                    .setMessage("Mit dieser Erlaubnis können Sie über die App neue Termine hinzufügen (Events).");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestCalendarPermission(activity);
                }
            });
            builder.show();
        } else {
            requestCalendarPermission(activity);
        }
    }

    /**
     * Follows the same steps for writing contacts with request code 4.
     */
    public static void requestWriteContactsPermission(final Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            Log.w(logTag, "requestWriteContactsPermission called with granted WRITE_CONTACTS permission");
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CONTACTS)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Schreibenden Zugriff auf die Kontakte erlauben?")
                    .setMessage("Mit dieser Erlaubnis können Sie über die App neue Kontakte hinzufügen.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestContactsPermission(activity);
                }
            });
            builder.show();
        } else {
            requestContactsPermission(activity);
        }
    }


    /**
     * Shown after a denial that may still be asked again. The positive button repeats the request
     * with the same requestCode, so its answer passes through handlePermissionResult again and can
     * bring up another result dialog.
     */
    private static void showPermissionRationaleDialog(final Activity activity, final int requestCode,
                                                      final String permission, final String permissionLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Berechtigung (" + permissionLabel + ") erforderlich")
                .setMessage("Die gewählte Funktion steht ohne die erforderlichen Berechtigungen nicht zur Verfügung.");
        // The "OK" button sits in the negative slot and only closes the dialog, so no request is
        // sent.
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        builder.setPositiveButton("Berechtigung anfragen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        });
        builder.show();
    }

    /**
     * Shown after a denial the platform no longer lets the app ask about, when a new request would
     * not reach the user. It offers the app's system settings page, and any change made there is
     * not reported back to this class.
     */
    private static void showOpenSettingsDialog(final Activity activity, final String permissionLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Berechtigung (" + permissionLabel + ") erforderlich")
                .setMessage("Die gewählte Funktion steht ohne die erforderlichen Berechtigungen nicht zur Verfügung. Sie können diese in den App-Einstellungen unter Berechtigungen gewähren.");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        builder.setPositiveButton("Einstellungen öffnen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Uri.fromParts with the "package" scheme and a null fragment gives "package:"
                // followed by the app's package name, which the details-settings action needs to
                // open this app's page.
                i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(i);
            }
        });
        builder.show();
    }

    /**
     * Only tells the user to repeat the action; nothing that first led to the request is retried
     * on its own.
     */
    private static void showPermissionGrantedDialog(final Activity activity, final String permissionLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Berechtigung (" + permissionLabel + ") erteilt")
                .setMessage("Die gewählte Funktion ist jetzt verfügbar. Bitte führen Sie die Aktion erneut aus.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        builder.show();
    }


    private static void showPermissionRequestResultDialog(final Activity activity, final int requestCode,
                                                          final String permission, final int code) {
        // The label is looked up before the switch, so even the logged default case goes through
        // getPermissionLabel and its null check.
        final String permissionLabel = getPermissionLabel(permission);
        switch (code) {
            case PackageManager.PERMISSION_DENIED:
                // After a denial, false here means the user can no longer be asked, so the user is
                // pointed to settings; true means a new request can still show a prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    showPermissionRationaleDialog(activity, requestCode, permission, permissionLabel);
                } else {
                    showOpenSettingsDialog(activity, permissionLabel);
                }
                break;
            case PackageManager.PERMISSION_GRANTED:
                showPermissionGrantedDialog(activity, permissionLabel);
                break;
            // Grant results other than granted or denied are only logged, and no dialog appears.
            default:
                Log.w(logTag, "showPermissionRequestResultDialog: Unrecoginized code: " + code);
                break;
        }
    }
}
