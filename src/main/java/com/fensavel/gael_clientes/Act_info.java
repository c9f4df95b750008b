/*
 * About screen: a button opens Act_contactese, and acerca_de shows CliSrv.aboutText in a dialog.
 */
package com.fensavel.gael_clientes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;

import com.fensavel.gael_clientes.taxipuerto.R;

public class Act_info extends androidx.fragment.app.FragmentActivity implements MessageDialog.MessageDialogListener{
	Button contactButton;
	/**
	 * Shows the about text in a dialog with id 0.
	 */
	public void acerca_de(View view)
	{
		showMessage(0, "Acerca de esta aplicación",
				CliSrv.aboutText);
	}
	/**
	 * Puts title, message, id and is_question false in the arguments and tags the dialog "msg_id_"
	 * plus the id. An earlier dialog with that tag is dismissed first, and this one cannot be
	 * cancelled.
	 */
	public void showMessage(int message_id, String message_title, String message_content) {
		Bundle mb = new Bundle();
		MessageDialog md = new MessageDialog();
		mb.putBoolean("is_question", false);
		mb.putString("title", message_title);
		mb.putString("message", message_content);
		mb.putInt("id", message_id);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		androidx.fragment.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("msg_id_" + message_id);
		if (prev!=null) {
			((androidx.fragment.app.DialogFragment)prev).dismiss();
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		md.setArguments(mb);
		md.setCancelable(false);
		md.show(getSupportFragmentManager(), "msg_id_" + message_id);
	}
	/**
	 * No dialog on this screen needs follow-up, so dismissals are ignored.
	 */
	@Override
	public void onMessageDismissed(int message_id, int result) {

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_info);
		contactButton = (Button) findViewById(R.id.btn_contactese);
		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Act_info.this, Act_contactese.class);
				startActivity(intent);
			}
		});
	}
	
}
