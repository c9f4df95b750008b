/*
 * Turns the phone number and e-mail address shown in the layout into outgoing intents. One button
 * opens the dialer with that number filled in, and the other opens an e-mail composer addressed to
 * that address with the app name as subject. Both read the text in the views at the moment of the
 * tap.
 */
package com.fensavel.gael_clientes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fensavel.gael_clientes.taxipuerto.R;

/**
 * Contact screen opened from Act_info: the phone number and e-mail address shown in the layout,
 * with a button that opens the dialer and one that opens an e-mail app.
 */
public class Act_contactese extends FragmentActivity {

    TextView telefonoView;
    TextView emailView;
    Button btnLlamar;
    Button btnEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_contactese);
        ActivityStateHelper.setCurrent(this);

        telefonoView=findViewById(R.id.txt_telefono);
        emailView=findViewById(R.id.txt_email);
        btnLlamar=findViewById(R.id.btn_llamar_contacto);
        btnEmail=findViewById(R.id.btn_email_contacto);

        btnLlamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only fills in the number and the user still places the call, so no
                // call permission is needed.
                Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+telefonoView.getText().toString()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ;
                }
            }
        });

        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto: URI narrows the choice of apps to those that handle
                // e-mail.
                Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+emailView.getText().toString()));
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setCurrent runs again here because this screen becomes current once more when the user
        // comes back from the dialer or the mail app.
        ActivityStateHelper.setCurrent(this);
    }
}
