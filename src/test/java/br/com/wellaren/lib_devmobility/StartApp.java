/*
 * Launches the navigation screen through the shared map-test setup and lets it run for three
 * seconds of wall time. It then prints every visible, non-empty text in the view tree to standard
 * output and draws the decor view into a PNG under target/. Last, it reports the map's marker and
 * route counts and its camera centre. The native graphics mode and the fixed screen qualifier give
 * the drawn bitmap real pixels and a known size.
 */
package br.com.wellaren.lib_devmobility;

import static br.com.wellaren.lib_devmobility.TestUtil.await;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.lib_devmobility.fragment.MapsTest;

import com.google.android.gms.maps.GoogleMap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric on the stand-ins, as the README says: NavigationActivity opened
 * as a device opens it, with a GPS fix near Avenida Paulista and client 7 signed in. Once it
 * settles, prints the texts on screen and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends MapsTest {

    @Test
    public void start() throws Exception {
        abrirApp();
        // The condition turns true only after three seconds of wall clock. Until then, await keeps
        // advancing the main looper by 100 ms per turn, so startup answers and delayed UI updates
        // land before the snapshot.
        long end = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > end);

        View screen = activity.getWindow().getDecorView();
        imprimir(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GoogleMap mapa = mapa();
        System.out.println("Map: " + mapa.markers.size() + " markers, " + mapa.polylines.size() + " routes, centre "
                + mapa.getCameraPosition().target.latitude + ", " + mapa.getCameraPosition().target.longitude);
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * Depth-first walk that returns at any view that is not VISIBLE, so GONE or INVISIBLE subtrees
     * print nothing. Each TextView with text prints as one line prefixed "| ", in child order.
     */
    private static void imprimir(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("| " + ((TextView) view).getText());
        }
        // The instanceof test sits in the loop condition, so the loop ends at once for leaf views
        // and only groups recurse.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            imprimir(((ViewGroup) view).getChildAt(i));
        }
    }
}
