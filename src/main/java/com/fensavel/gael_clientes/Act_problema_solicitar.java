/*
 * Shows why an order request failed, using CliSrv's error texts, offers dial buttons and returns
 * to the main menu.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fensavel.gael_clientes.taxipuerto.R;

public class Act_problema_solicitar extends Activity {

    TextView motivoView;
    Button btnBack;

    /**
     * The number comes from the tapped view's tag, so each dial button in the layout carries its
     * own; without a dialer app the tap does nothing.
     */
    public void llamar_a(View aView) {
        Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+aView.getTag().toString()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_problema_solicitar);

        motivoView=(TextView) findViewById(R.id.txt_Motivo);
        // ErrorDireccion takes precedence. Otherwise ErrorAuth is appended to the layout's
        // default text.
        if (CliSrv.ErrorDireccion.length()>0) {
            motivoView.setText(CliSrv.ErrorDireccion);
        }
        else {
            if (CliSrv.ErrorAuth.length() > 0) {
                motivoView.setText(
                        String.format("%s\n\nMotivo sin detalles: %s", motivoView.getText().toString(), CliSrv.ErrorAuth)
                );
            }
        }

        btnBack=(Button) findViewById(R.id.btn_regresar_principal);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish closes this screen, and CLEAR_TOP with NEW_TASK brings back an existing
                // Act_princ with every activity above it removed, rather than stacking a second
                // menu.
                finish();
                Intent i=new Intent(Act_problema_solicitar.this,Act_princ.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
    }
}
