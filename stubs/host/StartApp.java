/*
 * The app's host here: Robolectric stands in for an Android device. Starts the backend stand-in, launches
 * MainActivity as the launcher would, waits for the screen that it shows and saves it as target/screen.png.
 * Run: see the README (mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import backend.PaymentBackend;
import com.welvevik.payment.MainActivity;
import com.welvevik.payment.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		PaymentBackend.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.welvevik.payment");
		Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		for (long end = System.currentTimeMillis() + 20000; activity.findViewById(R.id.btn_login) == null
				&& !activity.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("MainActivity shows " + (activity.findViewById(R.id.btn_login) != null
				? "the welcome screen" : "no welcome screen") + ": target/screen.png");
	}
}
