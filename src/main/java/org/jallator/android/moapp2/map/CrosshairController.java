/*
 * Places an animated crosshair image at the centre of a map view. When asked to save, it takes the
 * map's camera target under that crosshair as the chosen location. saveLocation waits for the map,
 * reads the target, and then does one of two things: it posts latitude and longitude as a form
 * body to postUrl on a background task, or, when postUrl is null, goes straight to opening
 * templateUrl with the coordinates filled in. The UploadHost shows and hides a loading dialog
 * around the post and receives the final URI. The crosshair is added from the constructor, so
 * building the controller is enough to show it.
 */
package org.jallator.android.moapp2.map;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ch.moapp.ekzmelder.R;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.mainactivity.UploadHost;
import org.jallator.android.moapp2.util.HttpRequestHelper;
import org.apache.commons.io.IOUtils;

public class CrosshairController {
  private final Context context;
  private final UploadHost listener;
  private final AppConfig config;
  private final MapView mapView;
  /**
   * templateUrl must be non-null by the time a location is saved, since openUri calls toString on
   * it. postUrl may be null, which skips the network step.
   */
  private final MapUrls settings;

  public CrosshairController(Context context, AppConfig config, UploadHost listener,
      MapView mapView, MapUrls settings) {
    this.context = context;
    this.config = config;
    this.listener = listener;
    this.mapView = mapView;
    this.settings = settings;
    // Runs during construction, so mapView must already accept child views when the controller is
    // built.
    addCrosshair();
  }

  // Adds the target sight indicator in the center of the map
  private void addCrosshair() {
    // WRAP_CONTENT with Gravity.CENTER keeps the image at its own size, centred in the map view,
    // marking the point that saveLocation reads as the camera target.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

    final ImageView crosshairView = new ImageView(context);
    crosshairView.setImageResource(R.drawable.moapp_crosshair);
    // CENTER draws the drawable unscaled, so only the animations change its apparent size.
    crosshairView.setScaleType(ImageView.ScaleType.CENTER);
    mapView.addView(crosshairView, lp);
    animateCrosshair(crosshairView);
  }

  // Zooms and fades the target sight in, then lets it pulse endlessly
  private void animateCrosshair(final ImageView crosshair) {
    // Shrinks from 15x to 0.6x around the image's own midpoint (pivots 0.5 relative to self), so
    // the sight seems to drop onto the spot while it fades in.
    ScaleAnimation scaleAnimation = new ScaleAnimation(15.0f, 0.6f, 15.0f, 0.6f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);

    // Passing true makes both child animations share the set's interpolator, and the 1000 ms
    // duration applies to both, so the zoom and the fade end together.
    AnimationSet animationSet = new AnimationSet(true);
    animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
    animationSet.setDuration(1000);
    animationSet.addAnimation(scaleAnimation);
    animationSet.addAnimation(alphaAnimation);

    animationSet.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
        // Starts at 0.6, the scale the intro ended on, so there is no visible jump. REVERSE with
        // INFINITE grows the image to 1.0 over 1400 ms, shrinks it back, and repeats until the
        // view stops animating.
        Animation pulseAnimation = new ScaleAnimation(0.6f, 1.0f, 0.6f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseAnimation.setDuration(1400);
        pulseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        crosshair.startAnimation(pulseAnimation);
      }
    });
    crosshair.startAnimation(animationSet);
  }

  private void openUri(LatLng position) {
    // Every occurrence of each placeholder is replaced. Locale.US with "%f" gives six decimals and
    // a dot separator even on comma locales, so latitude 47.3769 becomes "47.376900".
    String launchUri = settings.templateUrl.toString();
    launchUri = launchUri.replace(":latitude:", String.format(Locale.US, "%f", position.latitude));
    launchUri = launchUri.replace(":longitude:", String.format(Locale.US, "%f", position.longitude));
    listener.openRedirect(Uri.parse(launchUri));
  }

  // Posts the geo location to the server, then opens the template URI
  private void postLocation(final URL url, final LatLng position) {
    // Shown on the calling thread before the task starts. It is hidden only in onPostExecute.
    listener.showLoadingDialog();
    new AsyncTask<Void, Void, Void>() {
      @Override protected Void doInBackground(Void... voids) {
        try {
          // The configurer writes the request body while the connection is being set up. A null
          // connection ends the task without a disconnect.
          HttpURLConnection connection = HttpRequestHelper.openConnection(context,
              config, null, url, new HttpRequestHelper.ConnectionConfigurer() {
              @Override public void configure(HttpURLConnection connection) throws IOException {
                connection.setDoOutput(true);
                // Produces a body such as "latitude=47.376900&longitude=8.541700". Its byte length
                // is fixed before getOutputStream, because streaming mode must be set before the
                // output stream is opened.
                String data = String.format(Locale.US, "latitude=%f&longitude=%f",
                    position.latitude, position.longitude);
                connection.setFixedLengthStreamingMode(data.getBytes().length);
                connection.setRequestMethod("POST");
                OutputStream os = connection.getOutputStream();
                InputStream is = IOUtils.toInputStream(data);
                // Both streams are closed even when the copy fails; the IOException still reaches
                // the catch in doInBackground.
                try {
                  IOUtils.copy(is, os);
                } finally {
                  IOUtils.closeQuietly(os);
                  IOUtils.closeQuietly(is);
                }
              }
            });
          if (connection == null) {
            return null;
          }
          // The response body is never read; the connection is only released.
          connection.disconnect();
        } catch (IOException e) {
          // Failures are only logged, so the user gets no error and the flow carries on to
          // onPostExecute.
          e.printStackTrace();
        }
        return null;
      }

      // Runs after success, a null connection or an IOException alike, so the template URI is
      // opened in every case once the task ends.
      @Override protected void onPostExecute(Void ignored) {
        listener.hideLoadingDialog();
        openUri(position);
      }
    }.execute();
  }

  public void dispose() {
  }

  public void saveLocation() {
    // The position is read asynchronously when the map is ready, not at the moment this method is
    // called.
    mapView.getExtendedMapAsync(new OnMapReadyCallback() {
      @Override public void onMapReady(GoogleMap map) {
        LatLng position = map.getCameraPosition().target;
        if (settings.postUrl == null) {
          openUri(position);
        } else {
          postLocation(settings.postUrl, position);
        }
      }
    });
  }
}
