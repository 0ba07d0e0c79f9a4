/*
 * Stand-in for starting the app on a phone: Robolectric is the host. The app (GPSTracks) is started
 * against the stand-in server, then MapCanvasActivity is created and resumed as the launcher would,
 * and a screenshot of the map screen is saved as target/map-screen.png.
 * Run: mvn test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubserver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.Brimebex.MapCanvasActivity;
import com.Brimebex.TestSupport;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        String server = TestSupport.startServer();
        System.out.println("stand-in server: " + server);
        TestSupport.restartApp(server);
        MapCanvasActivity activity = TestSupport.startMap().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // two frames, as the phone would draw them: the first asks for the tiles, the second shows them
        for (int frame = 0; frame < 2; frame++) {
            long end = System.currentTimeMillis() + 4000;
            TestSupport.waitFor(() -> System.currentTimeMillis() > end, 10000);
            screen.draw(new Canvas(bitmap));
        }
        File png = new File(System.getProperty("stubs.dir"), "../target/map-screen.png").getCanonicalFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
