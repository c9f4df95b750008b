/*
 * Smoke-tests that each Activity builds through Robolectric's full setup from a bare Intent and
 * inflates some content. It then drives Act_chat's question dialog, where a positive click must
 * start the system's application-details settings screen. Both tests share the open helper, which
 * fails with the screen's simple name when the content view is empty.
 */
package com.fensavel.gael_clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.fensavel.gael_clientes.taxipuerto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Every screen opens from an Intent as the app sends it, with its layout inflated. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass fills in the component, so callers pass an Intent with only extras. setup()
        // runs create, start and resume before the content is checked.
        T activity = Robolectric.buildActivity(type, intent.setClass(TestHost.app(), type)).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(type.getSimpleName() + " shows its layout", content.getChildCount() > 0);
        return activity;
    }

    @Test
    public void everyScreenOpens() {
        Class<?>[] screens = {Act_inicio.class, Act_verif1.class, Act_verif2.class, Act_princ.class,
                Act_info.class, Act_contactese.class, Act_solicitar.class, Act_solicitar2.class,
                Act_solicitar3.class, Act_problema_solicitar.class, Act_pedidos.class, Act_pedidos2.class,
                Act_calif.class, Act_opciones.class};
        for (Class<?> screen : screens) {
            // asSubclass turns the Class<?> into a Class of some Activity so open's type bound
            // holds. It throws for an entry that is not an Activity.
            open(screen.asSubclass(Activity.class), new Intent());
        }
        // Act_chat gets a "vr" extra here. Beyond having content, it must also hold its messages
        // view.
        Act_chat chat = open(Act_chat.class, new Intent().putExtra("vr", "7"));
        assertNotNull(chat.findViewById(R.id.messages_view));
    }

    @Test
    public void questionReportsItsAnswerToTheScreen() {
        Act_chat chat = open(Act_chat.class, new Intent().putExtra("vr", "7"));
        chat.showQuestion(987, "¡No se pudo obtener la ubicación!", "¿Abrir los ajustes?");
        // Running the main looper lets any work posted by showQuestion finish, so getLatestDialog
        // finds the dialog showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click is posted as well. Only after this idle has the settings Intent been
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(chat).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }
}
