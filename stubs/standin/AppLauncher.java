/*
 * The start: stands in for the phone. It starts the stand-in servers (the maker's server on the
 * port that license_url and update_url name, the PC companion on 18080), launches MainActivity as
 * the launcher intent would, connects SuiteService as the system does once the user enables it,
 * writes a PNG of each of the five pages to target/screens/ and prints the header's connection
 * text and the visible page's title. Run through Robolectric: see the README.
 */
package standin;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.almefen.suite.MainActivity;
import com.almefen.suite.R;
import com.almefen.suite.SuiteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String version = new String(Files.readAllBytes(Paths.get("stubs/standin/version.json")), "UTF-8");
        MakerServer maker = new MakerServer(18081, version);
        PcCompanionServer pc = new PcCompanionServer(18080);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            SuiteService service = Robolectric.setupService(SuiteService.class);
            Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
            connected.setAccessible(true);
            connected.invoke(service);
            settle();
            System.out.println("PC companion stand-in: " + pc.address());
            View decor = activity.getWindow().getDecorView();
            File dir = new File("target/screens");
            dir.mkdirs();
            int[] tabs = {R.id.tabCollect, R.id.tabAt, R.id.tabDm, R.id.tabMoment, R.id.tabMine};
            for (int i = 0; i < tabs.length; i++) {
                activity.findViewById(tabs[i]).performClick();
                settle();
                Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(shot));
                File png = new File(dir, "page" + i + ".png");
                FileOutputStream os = new FileOutputStream(png);
                shot.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.close();
                System.out.println("page " + i + ": " + title(activity) + " -> " + png.getPath());
            }
            System.out.println("header: " + header(decor));
            System.out.println("visible page: " + title(activity));
        } finally {
            pc.stop();
            maker.stop();
        }
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static String title(MainActivity activity) {
        ViewFlipper flipper = activity.findViewById(R.id.flipper);
        ScrollView page = (ScrollView) flipper.getCurrentView();
        return ((TextView) ((ViewGroup) page.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private static String header(View view) {
        if (view instanceof TextView && "电脑连接状态，点击进入连接设置".contentEquals(String.valueOf(view.getContentDescription()))) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = header(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
