/*
 * Launches MainActivity and prints a text report of the start screen. The report shows whether the
 * start tab loaded, the toolbar logo or title, each drawer row with its checked state, the current
 * fragment and its URL, and every request the server got with its Moapp headers. It then draws the
 * window's decor view into a bitmap and saves it as a PNG. The NATIVE graphics mode makes
 * Robolectric render real pixels for that image.
 */
package org.jallator.android.moapp2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.moapp.ekzmelder.R;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.jallator.android.moapp2.config.NavSection;
import org.jallator.android.moapp2.config.NavTab;
import org.jallator.android.moapp2.mainactivity.MainActivity;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app under Robolectric as the launcher does, against the stand-in server, and prints
 * what the screen shows. Run by `mvn -q test -Dtest=StartApp`; writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {
    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        String url = loadedUrl(activity);
        System.out.println(url == null ? "The start tab was not shown within 10 s." : "Started.");

        TextView title = activity.findViewById(R.id.toolbar_title);
        ImageButton logo = activity.findViewById(R.id.toolbar_image_button);
        // Reports the logo when the image button is visible, otherwise the title text.
        System.out.println("Toolbar: " + (logo.getVisibility() == View.VISIBLE
                ? "logo " + logo.getDrawable() : "title \"" + title.getText() + "\""));

        ListView drawer = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            // NavTab rows print name and action URI, NavSection rows print their name, and any
            // other item prints as footer.
            String row = item instanceof NavTab ? "  tab " + ((NavTab) item).name + "  "
                    + ((NavTab) item).action.uri : item instanceof NavSection
                    ? "section " + ((NavSection) item).getName() : "footer";
            System.out.println("Drawer " + (drawer.isItemChecked(i) ? "[x] " : "[ ] ") + row);
        }
        System.out.println("Fragment: " + activity.currentFragment().getClass().getSimpleName()
                + ", web view URL: " + url);

        for (StubServer.Request request : server.requests()) {
            StringBuilder headers = new StringBuilder();
            for (Map.Entry<String, List<String>> header : request.headers.entrySet()) {
                // Compared in lower case, so Moapp-Latitude and Moapp-service-id both match the
                // moapp- prefix.
                if (header.getKey().toLowerCase().startsWith("moapp-")) {
                    headers.append(' ').append(header.getKey()).append('=').append(header.getValue());
                }
            }
            System.out.println("Server got " + request.method + " " + request.path + headers);
        }

        View screen = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; a width or height of zero would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
