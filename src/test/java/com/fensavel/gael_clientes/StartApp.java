/*
 * Walks the screens one Intent at a time. Each screen is built from the Intent the previous one
 * started, and the verification screens are filled in and submitted. The loop ends once Act_princ
 * opens. Each save call numbers its file from the shots counter, so the files sort in the order
 * the screens were reached.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.fensavel.gael_clientes.taxipuerto.R;

import dispatch.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app with Robolectric as its host against the stand-in
 * dispatch server, from the launcher through verification to the main menu, and saves a PNG of
 * each screen reached under target/screens/. Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * The number typed on Act_verif1. The same value is used to fetch the code the server issued
     * for it.
     */
    static final String PHONE = "2235550100";
    static final File SCREENS = new File("target/screens");
    int shots = 0;

    @Test
    public void start() throws Exception {
        DispatchServer server = TestHost.startServer();
        Application app = TestHost.app();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        SCREENS.mkdirs();

        // The launcher Intent names the app's first screen, and open reads the class from its
        // component.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(launch);
        save(screen, null);
        while (!(screen instanceof Act_princ)) {
            // peek leaves the Intent queued for the next line to take. Every started Intent is
            // opened in turn, so each must carry a component naming an Activity class.
            assertTrue("the app opens its next screen", TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 15000));
            screen = open(shadowOf(app).getNextStartedActivity());
            if (screen instanceof Act_verif1) {
                ((EditText) screen.findViewById(R.id.txt_numero)).setText(PHONE);
                save(screen, null);
                screen.findViewById(R.id.btn_enviar_numero).performClick();
            } else if (screen instanceof Act_verif2) {
                // Waits until the server holds a code for this number before typing it in.
                assertTrue("the stand-in sends a code", TestHost.waitFor(() -> server.codeFor(PHONE) != null, 15000));
                ((EditText) screen.findViewById(R.id.txt_codigo)).setText(server.codeFor(PHONE));
                save(screen, null);
                screen.findViewById(R.id.btn_verificar).performClick();
            }
        }
        // Act_princ counts as reached only once a dialog is showing over it.
        assertTrue("the main menu thanks the user", TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 15000));
        save(screen, ShadowDialog.getLatestDialog());
        TestHost.stop();
    }

    Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Draws the screen, with its dialog dimmed over it, into target/screens/NN-Screen.png. */
    void save(Activity activity, Dialog dialog) throws Exception {
        // Running posted work first lets the layout and pending text settle before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // A black fill at alpha 128 out of 255 darkens the screen by about half under the
            // dialog.
            canvas.drawARGB(128, 0, 0, 0);
            // Centres the dialog window on the bitmap. With 360 dp at xhdpi the screen is 720 px
            // wide, so a 600 px dialog is shifted (720 − 600) / 2 = 60 px right.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // ++shots numbers the files from 01. For example, a third save made on Act_verif2 writes
        // 03-Act_verif2.png.
        File file = new File(SCREENS, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored by the encoder.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla: " + file);
    }
}
