// Stand-in for the host program (Android on a device, and the person using it): starts one screen in Robolectric.
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import com.brirato.face28.ActivityLiveBase;
import com.brirato.face28.ActivityLiveBaseGL;
import com.brirato.face28.CameraHost;
import com.brirato.face28.R;

/**
 * The host's part (a stand-in for the device and the person): starts the screen named by
 * -Dscreen (default the home screen) with the extras of -Dextra=key=value[,key=value] (whole numbers as ints), grants the
 * permissions a person would grant, plays the device (a front and a back camera, a microphone, video and audio encoders, storage laid out as on a phone; on a live screen it creates the
 * preview surface, hands the camera frames whose left half is bright (a face) and takes a photo), taps the point of -Dtap=x,y if given, prints the visible texts and writes target/screens/Screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
  @Test public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    Class<? extends Activity> c = Class.forName(System.getProperty("screen", "com.brirato.face28.activities.ActivityHome")).asSubclass(Activity.class);
    Intent intent = new Intent(app, c);
    String extras = System.getProperty("extra", "");
    for (String kv : extras.split(",")) {
      int eq = kv.indexOf('=');
      if (eq <= 0) continue;
      String value = kv.substring(eq + 1);
      if (value.matches("-?\\d+")) intent.putExtra(kv.substring(0, eq), Integer.parseInt(value));
      else intent.putExtra(kv.substring(0, eq), value);
    }
    CameraHost.addCameras();
    CameraHost.addEncoders();
    CameraHost.layOutStorage();
    Activity a = Robolectric.buildActivity(c, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    playCamera(a);
    View root = a.getWindow().getDecorView();
    String[] tap = System.getProperty("tap", "").split(",");
    if (tap.length == 2) tap(root, Float.parseFloat(tap[0]), Float.parseFloat(tap[1]));
    System.out.println("screen " + c.getName() + " " + root.getWidth() + "x" + root.getHeight());
    printTexts(root);
    if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(b));
    new File("target/screens").mkdirs();
    try (FileOutputStream o = new FileOutputStream("target/screens/" + c.getSimpleName() + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
  }

  /** On a live screen: creates the preview surface, hands the camera frames whose left half is bright, then takes a photo (not on the oldest, non-GL screens). */
  static void playCamera(Activity a) {
    if (a instanceof ActivityLiveBase) {
      CameraHost.createSurface((SurfaceView) a.findViewById(R.id.surfaceViewPreview));
      for (int i = 0; i < 3; i++) CameraHost.handFrame((ActivityLiveBase) a, 200, 30);
    }
    if (!(a instanceof ActivityLiveBaseGL)) return;
    ActivityLiveBaseGL live = (ActivityLiveBaseGL) a;
    CameraHost.createSurface((SurfaceView) a.findViewById(R.id.surfaceViewPreview));
    for (int i = 0; i < 3; i++) CameraHost.handFrame(live, 200, 30);
    a.findViewById(R.id.imagetileCamera).performClick();
    CameraHost.handFrame(live, 200, 30);
  }

  /** -Dtap=x,y: a finger touches the screen there and lifts. */
  private static void tap(View root, float x, float y) {
    root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void printTexts(View v) {
    if (!v.isShown()) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("text: " + ((TextView) v).getText());
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
  }
}
