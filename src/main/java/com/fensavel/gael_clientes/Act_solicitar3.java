/*
 * Offers two ways out once an order is accepted: on to the order list, or back to Act_princ. Both
 * buttons finish this screen, so it is not left on the back stack.
 */
package com.fensavel.gael_clientes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.fensavel.gael_clientes.taxipuerto.R;

/**
 * Shown by Act_solicitar2 once the server accepted an order. It leads to the order list or back to
 * the main menu.
 */
public class Act_solicitar3 extends FragmentActivity {

    Button btnPedidos;
    Button btnVolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_solicitar3);
        ActivityStateHelper.setCurrent(this);

        btnPedidos=findViewById(R.id.btn_mis_pedidos);
        btnPedidos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(Act_solicitar3.this, Act_pedidos.class);
                startActivity(i);
                // Finishing here means back from the order list skips this screen.
                finish();
            }
        });

        btnVolver=findViewById(R.id.btn_volver_menu);
        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(Act_solicitar3.this, Act_princ.class);
                // If Act_princ is already in the task, CLEAR_TOP closes every screen above it
                // rather than stacking a new copy on top.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setCurrent runs again so this screen is marked current when the user comes back to it.
        ActivityStateHelper.setCurrent(this);
    }
}
