// The start (part of the host stand-in): runs the app under Robolectric as a phone's launcher would,
// with the carrier API stand-in answering, prints what MainActivity shows and saves a PNG of its window.
// Run by the README's start command: mvn -q test -Dtest=StartApp [-Dlink=<deep link>]
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.common.MenuItem2;

import carrier.CarrierServer;

import com.galvonex.prepaidcard.MainActivity;
import com.galvonex.prepaidcard.SplashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        CarrierServer.start();
        // Sets ANDROID_ID to one fixed value, where a real device gives each signing key and user
        // its own.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String link = System.getProperty("link", "");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!link.isEmpty()) launch = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        idle(2300);
        // Robolectric only records the activity the splash starts, so MainActivity is built below
        // from that recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashScreen opened " + next.getComponent().getShortClassName() + " " + next.getExtras());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(3000);
        System.out.println("Title: " + main.getActionBar().getTitle());
        System.out.println("Drawer rows:");
        ListView drawer = main.drawerList;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            MenuItem2 item = (MenuItem2) drawer.getAdapter().getItem(i);
            System.out.println("  [" + item.getType() + "] " + item.getTitle() + (item.getDetail() == null ? "" : "  " + item.getDetail()));
        }
        System.out.println("On screen:");
        printTexts(main.findViewById(com.galvonex.prepaidcard.R.id.container));

        View window = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        main.finish();
    }

    private static void idle(long millis) throws InterruptedException {
        // Steps the main looper's clock 100 ms at a time and also sleeps, since under Robolectric
        // time does not pass by itself.
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
