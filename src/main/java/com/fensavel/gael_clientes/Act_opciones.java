/*
 * Loads the two notice switches, two notification tones, the voice flag and the default message
 * from prefs into the form, and writes them back only when the save button is pressed. Tone
 * choices go through the system ringtone picker, using request code 1 for Tono_Asignado and 2 for
 * Tono_Domicilio, and stay in fields until saving. Saving also copies the notice flags into
 * CliSrv's static fields, and starts or stops speech only when the voice box differs from the
 * value loaded.
 */
package com.fensavel.gael_clientes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fensavel.gael_clientes.taxipuerto.R;

/**
 * Opciones de avisos, tonos, voz y mensaje predeterminado para el chofer. Cada valor se guarda en
 * las prefs "CliSrv" con la clave y la forma en que lo leen CliSrv y Act_solicitar2; Enable_TTS va
 * codificado como lo guarda CliSrv.setPref.
 */
public class Act_opciones extends FragmentActivity {
    CheckBox assignedCheck;
    CheckBox arrivingCheck;
    CheckBox voiceCheck;
    TextView assignedToneView;
    TextView arrivingToneView;
    EditText defaultMessageEdit;
    /**
     * Tones are held as URI strings; an empty string means the default tone, both on screen and
     * when the picker opens.
     */
    String assignedTone;
    String arrivingTone;
    /**
     * The voice flag as loaded in onCreate, compared on save to decide whether speech must be
     * started or stopped.
     */
    boolean voiceOn;

    void showTone(TextView view, String tone) {
        // Only shows whether a tone was chosen; the URI itself is never displayed.
        view.setText(tone.length() == 0 ? "Tono predeterminado" : "Tono elegido");
    }

    void pickTone(int requestCode, String tone) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Elegí un tono");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        // The picker leaves out the silent choice but offers the default entry.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        // With no saved tone the picker opens with nothing preselected.
        if (tone.length() > 0)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(tone));
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the tone held in memory unchanged.
        if (resultCode != RESULT_OK || data == null)
            return;
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // A null picked URI is kept as empty, which then shows as the default tone.
        String tone = uri == null ? "" : uri.toString();
        // The request code tells which tone the result is for, matching the codes that the two
        // tone buttons pass.
        if (requestCode == 1) {
            assignedTone = tone;
            showTone(assignedToneView, assignedTone);
        }
        if (requestCode == 2) {
            arrivingTone = tone;
            showTone(arrivingToneView, arrivingTone);
        }
    }

    void save() {
        SharedPreferences prefs = getSharedPreferences("CliSrv", MODE_PRIVATE);
        // Read once, so the stored value and the speech change check use the same state.
        boolean voice = voiceCheck.isChecked();
        // The default message is trimmed, and the voice key and its value both go through
        // ActivityStateHelper.encode, while every other key and value is stored as plain text.
        prefs.edit()
                .putBoolean("Aviso_Movil_Asignado", assignedCheck.isChecked())
                .putBoolean("Aviso_Movil_En_Domicilio", arrivingCheck.isChecked())
                .putString("Tono_Asignado", assignedTone)
                .putString("Tono_Domicilio", arrivingTone)
                .putString("Def_Msg_Pedidos", defaultMessageEdit.getText().toString().trim())
                .putString(ActivityStateHelper.encode("Enable_TTS"), ActivityStateHelper.encode(voice ? "TRUE" : "FALSE"))
                .apply();
        // CliSrv reads the notice prefs only when it is created.
        CliSrv.avisoMovilAsignado = assignedCheck.isChecked();
        CliSrv.avisoMovilEnDomicilio = arrivingCheck.isChecked();
        // An unchanged voice setting makes no speech call.
        if (voice != voiceOn) {
            if (voice)
                CliSrv.requestStartTts(this);
            else
                CliSrv.requestStopTts(this);
        }
        // Leaving by back instead of save discards every change, tone choices included.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_opciones);
        ActivityStateHelper.setCurrent(this);

        assignedCheck = findViewById(R.id.ck_aviso_asignado);
        arrivingCheck = findViewById(R.id.ck_aviso_domicilio);
        voiceCheck = findViewById(R.id.ck_voz);
        assignedToneView = findViewById(R.id.txt_tono_asignado);
        arrivingToneView = findViewById(R.id.txt_tono_domicilio);
        defaultMessageEdit = findViewById(R.id.et_mensaje_predet);

        SharedPreferences prefs = getSharedPreferences("CliSrv", MODE_PRIVATE);
        // Never-saved prefs give both notices on and both tones empty, meaning the default tone.
        assignedCheck.setChecked(prefs.getBoolean("Aviso_Movil_Asignado", true));
        arrivingCheck.setChecked(prefs.getBoolean("Aviso_Movil_En_Domicilio", true));
        assignedTone = prefs.getString("Tono_Asignado", "");
        arrivingTone = prefs.getString("Tono_Domicilio", "");
        // The encoded key is looked up and its value decoded; a missing value falls back to the
        // encoded "FALSE", so voice starts off.
        voiceOn = ActivityStateHelper.decode(prefs.getString(ActivityStateHelper.encode("Enable_TTS"),
                ActivityStateHelper.encode("FALSE"))).equals("TRUE");
        voiceCheck.setChecked(voiceOn);
        defaultMessageEdit.setText(prefs.getString("Def_Msg_Pedidos", ""));
        showTone(assignedToneView, assignedTone);
        showTone(arrivingToneView, arrivingTone);

        findViewById(R.id.btn_tono_asignado).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTone(1, assignedTone);
            }
        });
        findViewById(R.id.btn_tono_domicilio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTone(2, arrivingTone);
            }
        });
        findViewById(R.id.btn_guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStateHelper.setCurrent(this);
    }
}
