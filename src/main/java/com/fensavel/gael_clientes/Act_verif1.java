/*
 * Collects a phone number and starts phone verification: a trimmed, non-empty number goes to
 * CliSrv.requestVerification with false as its second argument, then Act_verif2 opens and this
 * screen finishes. ActivityStateHelper.current is pointed at this screen on creation and again on
 * every resume.
 */
package com.fensavel.gael_clientes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.fensavel.gael_clientes.taxipuerto.R;

/**
 * First verification step: the user types a phone number, CliSrv asks the server to send a code
 * to it by SMS, and Act_verif2 takes over to enter that code.
 */
public class Act_verif1 extends FragmentActivity {

    EditText numeroInput;
    Button btnEnviar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_verif1);
        ActivityStateHelper.setCurrent(this);

        numeroInput=findViewById(R.id.txt_numero);
        btnEnviar=findViewById(R.id.btn_enviar_numero);
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String numero=numeroInput.getText().toString().trim();
                // Only an empty field is refused here; whitespace alone counts as empty because of
                // the trim, and no other format check is made.
                if (numero.length()==0) {
                    numeroInput.setError("Ingresá tu número de teléfono");
                    return;
                }
                CliSrv.requestVerification(numero, false);
                Intent i=new Intent(Act_verif1.this, Act_verif2.class);
                // Finishing means back from Act_verif2 does not return here; Act_verif2 reopens
                // this screen when the number is to be changed.
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStateHelper.setCurrent(this);
    }
}
