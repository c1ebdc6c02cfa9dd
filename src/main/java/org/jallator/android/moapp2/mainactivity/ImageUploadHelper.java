/*
 * Lets the user pick an image from camera or gallery apps, uploads it as a multipart POST, and on
 * success asks the UploadHost to open a redirect URI. openImageChooser stores the upload, redirect
 * and camera-output URIs and starts a chooser with request code 1000. onActivityResult works out
 * the chosen image and uploads it at once if a host is attached; otherwise it keeps it in
 * pendingUri until attach. The upload work goes to the inherited execute method, and results come
 * back through a Handler. stop clears the host so later callbacks do nothing.
 */
package org.jallator.android.moapp2.mainactivity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.util.BackgroundRunner;
import org.jallator.android.moapp2.util.HttpRequestHelper;
import org.jallator.android.moapp2.util.UriUtils;
import org.apache.commons.io.IOUtils;

public class ImageUploadHelper extends BackgroundRunner {

  /**
   * saveState nests its bundle under this key; the class-name prefix keeps it apart from other
   * entries in the activity's bundle.
   */
  private static final String STATE_KEY = ImageUploadHelper.class.getName() + ".state";

  /**
   * uploadUri is the POST target, redirectUri is opened after success, cameraImageUri is the file
   * handed to camera apps, and pendingUri is a chosen image waiting for a host.
   */
  private Uri uploadUri, redirectUri, cameraImageUri, pendingUri;

  private AppConfig appConfig;

  /**
   * Set to null by stop; every callback posted to the main handler checks it before use.
   */
  private UploadHost host;

  /**
   * A 200 or 201 response hides the dialog and opens the redirect; any other code only hides the
   * dialog. An IOException from getResponseCode propagates to uploadFile's catch block.
   */
  private void handleResponse(
      final HttpURLConnection conn, final Uri redirectUri, final Handler mainHandler)
      throws IOException {
    Runnable handleResponse;
    switch (conn.getResponseCode()) {
      case HttpURLConnection.HTTP_OK:
      case HttpURLConnection.HTTP_CREATED:
        handleResponse =
            new Runnable() {
              @Override
              public void run() {
                if (host != null) {
                  host.hideLoadingDialog();
                  host.openRedirect(redirectUri);
                }
              }
            };
        break;
      default:
        handleResponse =
            new Runnable() {
              @Override
              public void run() {
                if (host != null) {
                  host.hideLoadingDialog();
                }
              }
            };
    }
    mainHandler.post(handleResponse);
  }

  private void uploadFile(
      final Context context,
      final Uri uploadUri,
      final Uri redirectUri,
      final Uri fileUri,
      final Handler mainHandler) {
    // The dialog is shown on the caller's thread before the background work is queued.
    host.showLoadingDialog();
    execute(
        new Runnable() {
          @Override
          public void run() {
            HttpURLConnection conn = null;
            try {
              conn =
                  HttpRequestHelper.openConnection(
                      context,
                      appConfig,
                      null,
                      new URL(uploadUri.toString()),
                      new HttpRequestHelper.ConnectionConfigurer() {
                        // Makes the request a POST and writes the full body before the response is
                        // read.
                        @Override
                        public void configure(HttpURLConnection conn) throws IOException {
                          final String LINE_FEED = "\r\n";
                          final String boundary = "----------------------873509832745092837450982345lkjsahfLKHLKJhfsdxx";
                          conn.setDoOutput(true);
                          conn.setRequestMethod("POST");
                          conn.addRequestProperty(
                              "Content-Type", "multipart/form-data; boundary=" + boundary);
                          // The multipart body is buffered so it can be sent with a fixed length.
                          ByteArrayOutputStream os = new ByteArrayOutputStream();
                          PrintWriter writer = new PrintWriter(os);
                          InputStream is = null;
                          OutputStream output = null;
                          // Content URIs are read through the ContentResolver; anything else is
                          // treated as a file path. A pendingUri built with Uri.parse from a plain
                          // path like /storage/x.jpg has no scheme and takes the FileInputStream
                          // branch.
                          if (TextUtils.equals(fileUri.getScheme(), "content")) {
                            is = context.getContentResolver().openInputStream(fileUri);
                          } else {
                            is = new FileInputStream(fileUri.getPath());
                          }
                          try {
                            writer
                                .append(String.format("--%s", boundary))
                                .append(LINE_FEED);
                            writer
                                .append(
                                    "Content-Disposition: form-data; name=\"file\"; filename=\"image.jpg\"")
                                .append(LINE_FEED);
                            writer.append("Content-Type: image/jpeg").append(LINE_FEED);
                            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
                            writer.append(LINE_FEED);
                            // The writer buffers its text, so it must be flushed before the raw
                            // image bytes go into os; otherwise the headers would land after the
                            // image data.
                            writer.flush();
                            IOUtils.copy(is, os);
                            os.flush();
                            writer.append(LINE_FEED);
                            writer.flush();
                            // The body ends with the close delimiter "--boundary--" and a line feed.
                            writer.append("--" + boundary + "--").append(LINE_FEED);
                            writer.flush();
                            // The length is the size of the whole buffered body and must be set
                            // before getOutputStream is called.
                            conn.setFixedLengthStreamingMode(os.size());
                            output = conn.getOutputStream();
                            output.write(os.toByteArray());
                          } finally {
                            IOUtils.closeQuietly(writer);
                            IOUtils.closeQuietly(is);
                            IOUtils.closeQuietly(output);
                          }
                        }
                      });
              handleResponse(conn, redirectUri, mainHandler);
            } catch (IOException e) {
              e.printStackTrace();
              mainHandler.post(
                  new Runnable() {
                    @Override
                    public void run() {
                      if (host != null) {
                        host.hideLoadingDialog();
                      }
                    }
                  });
            } finally {
              if (conn != null) {
                conn.disconnect();
              }
            }
          }
        });
  }

  @Override
  public void stop() {
    host = null;
  }

  public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
    // Only request code 1000, the code openImageChooser uses, is handled.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case 1000:
          // With no Intent or no data returned, the result is taken to come from a camera app,
          // which wrote into cameraImageUri through EXTRA_OUTPUT.
          if (data == null || data.getData() == null) {
            // If it is the camera as no data was given when selecting it.
            pendingUri = cameraImageUri;
          } else {
            if (data.getData() != null) {
              // A gallery result is turned into a file path; when no path can be resolved, nothing
              // is uploaded.
              String path = UriUtils.getPath(context, data.getData());
              if (path == null) {
                pendingUri = null;
              } else {
                pendingUri = Uri.parse(path);
              }
            }
          }
          // With no host attached, the image stays in pendingUri, and attach uploads it later.
          if (pendingUri != null && host != null) {
            Uri file = pendingUri;
            pendingUri = null;
            uploadFile(context, uploadUri, redirectUri, file, new Handler());
          }
      }
    }
  }

  /**
   * Restores the three URIs written by saveState; pendingUri is not part of the saved state.
   */
  public void restoreState(Bundle savedInstanceState, UploadHost host) {
    this.host = host;
    if (savedInstanceState != null) {
      Bundle state = savedInstanceState.getBundle(STATE_KEY);
      uploadUri = state.getParcelable("upload_uri");
      redirectUri = state.getParcelable("redirect_uri");
      cameraImageUri = state.getParcelable("camera_image_uri");
    }
  }

  public void saveState(Bundle outState) {
    Bundle state = new Bundle();
    state.putParcelable("upload_uri", uploadUri);
    state.putParcelable("redirect_uri", redirectUri);
    state.putParcelable("camera_image_uri", cameraImageUri);
    outState.putBundle(STATE_KEY, state);
  }

  /**
   * Sends any image that was chosen while no host was attached.
   */
  public void attach(Context context, AppConfig appConfig, UploadHost host) {
    this.host = host;
    this.appConfig = appConfig;
    if (pendingUri != null) {
      Uri file = pendingUri;
      pendingUri = null;
      uploadFile(context, uploadUri, redirectUri, file, new Handler());
    }
  }

  public void openImageChooser(Context context, Uri uploadUri, Uri redirectUri) throws IOException {
    // Without read permission, the helper only asks the host to request it and launches nothing.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
      List<Intent> intents = new ArrayList<Intent>();
      File directory = host.getExternalCacheDir();
      // A temporary file in the host's external cache directory; its file URI goes to every camera
      // app as EXTRA_OUTPUT. createTempFile's IOException reaches the caller.
      Uri outputFileUri = Uri.fromFile(File.createTempFile("image", null, directory));
      Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      List<ResolveInfo> listCam =
          host.getPackageManager()
              .queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
      // One explicit intent is built per camera app found.
      for (ResolveInfo res : listCam) {
        Intent intent = new Intent(captureIntent);
        intent.setComponent(
            new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        intent.setPackage(res.activityInfo.packageName);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        intents.add(intent);
      }
      Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
      galleryIntent.setType("image/*");

      List<ResolveInfo> listGallery =
          host.getPackageManager()
              .queryIntentActivities(galleryIntent, PackageManager.MATCH_DEFAULT_ONLY);
      for (ResolveInfo res : listGallery) {
        Intent intent = new Intent(galleryIntent);
        intent.setComponent(
            new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
        intent.setPackage(res.activityInfo.packageName);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intents.add(intent);
      }
      // If no camera or gallery app is found, nothing is launched and the stored URIs stay
      // unchanged.
      if (intents.size() > 0) {
        // The last intent becomes the chooser's main target and is removed from the list so it is
        // not repeated among the initial intents. For example, 2 camera apps and 1 gallery app
        // make the gallery app the main target, with the 2 camera intents as extras.
        Intent chooserIntent =
            Intent.createChooser(intents.get(intents.size() - 1), "Quelle w\u00e4hlen");
        intents.remove(intents.size() - 1);
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
        // These are stored only when the chooser is actually launched, so onActivityResult uses
        // the URIs of that launch.
        this.uploadUri = uploadUri;
        this.redirectUri = redirectUri;
        this.cameraImageUri = outputFileUri;
        host.startActivityForResult(chooserIntent, 1000);
      }
    } else {
      host.requestAccessReadExternalStorage();
    }
  }
}
