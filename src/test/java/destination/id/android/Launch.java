/*
 * Starts the app against the local test server and opens it from its launcher. It then prints
 * which activity and bottom-navigation tab are showing, prints every text on screen, and writes a
 * PNG of the whole window under target.
 */
package destination.id.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import destination.id.android.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The README's start command: the server replacement on 127.0.0.1, then the app from its launcher.
 * Prints the screen that shows and its texts, and saves a screenshot of it.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest {

    @Test
    public void start() throws IOException {
        System.out.println("Server: " + server.baseUrl());
        MainActivity main = launch();
        View screen = main.getWindow().getDecorView();
        // The selected item id is turned back into its resource entry name, so the tab prints as
        // the menu id's name rather than a number.
        System.out.println("Screen: " + main.getClass().getSimpleName() + ", tab "
                + main.getResources().getResourceEntryName(
                        ((android.support.design.widget.BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).getSelectedItemId()));
        System.out.println("Texts: " + texts(screen));
        // The bitmap takes the decor view's laid-out size, so drawing the view onto a canvas over
        // it captures the whole window; with a zero width or height, createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
