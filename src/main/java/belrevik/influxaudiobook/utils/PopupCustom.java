/*
 * Shows a fullscreen translucent dialog built from the popup layout, with a title, a message and
 * an optional OK button. Every way of closing it reports to the ConfirmationListener. The OK
 * button reports true. A tap on the background, the back key, hide() and onClick all report false.
 */
package belrevik.influxaudiobook.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import belrevik.influxaudiobook.R;

public class PopupCustom implements View.OnClickListener{
	private TextView labelTitle = null;
	private TextView labelMessage = null;
	private Dialog dialog = null;
	private Activity activity = null;
	private RelativeLayout contentView = null;
	
	private RelativeLayout relMain = null;
	private Button btnOK = null;

	private ConfirmationListener confirmationListener = null;

	/**
	 * Only builds the dialog, so the title, message and OK button stay as the layout defines them.
	 */
	public PopupCustom(Activity activity) {
		this.activity = activity;
		this.initDialog();
	}
	
	public PopupCustom(Activity activity, String title, String message, boolean touchable, boolean okButton) {
		this.activity = activity;
		this.initDialog();
		
		labelTitle.setText(title);
		labelMessage.setText(message);
		
		// Controls only whether the back key cancels the dialog; a background tap still dismisses
		// it.
		dialog.setCancelable(touchable);
		
		if (okButton) {
			btnOK.setVisibility(View.VISIBLE);
			btnOK.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (confirmationListener != null) {
						confirmationListener.confirmationPressed(true);
					}
					// dismiss does not fire the cancel listener, so OK reports true only once.
					dialog.dismiss();
				}
			});
		}
		else {
			btnOK.setVisibility(View.GONE);
		}
	}
	
	private void initDialog() {
		// The theme makes the dialog cover the screen with a see-through background.
		dialog = new Dialog(this.activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);

		LayoutInflater inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = (RelativeLayout) inflater.inflate(R.layout.popup, null);
		dialog.setContentView(contentView);

		labelTitle = dialog.findViewById(R.id.txtTitulo);
		labelMessage = dialog.findViewById(R.id.txtMessage);
		relMain = dialog.findViewById(R.id.relMain);
		
		btnOK = dialog.findViewById(R.id.btnOK);

		// Tapping the root layout closes the popup as a refusal.
		relMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (confirmationListener != null)
					confirmationListener.confirmationPressed(false);
				dialog.dismiss();
			}
		});
		// The back key cancels the dialog, and that reports false too.
		dialog.setOnCancelListener(d -> {
			if (confirmationListener != null)
				confirmationListener.confirmationPressed(false);
		});
	}
	
	public void show() {
		dialog.show();
	}
	
	/**
	 * Reports false before closing, so the listener sees the same result as a background tap.
	 */
	public void hide() {
		if (confirmationListener != null)
			confirmationListener.confirmationPressed(false);
		dialog.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		if (this.confirmationListener != null)
			this.confirmationListener.confirmationPressed(false);
		dialog.dismiss();
	}
	
	public ConfirmationListener getConfirmationListener() {
		return confirmationListener;
	}
	
	/**
	 * The listener is read when each event happens, so it may be set or replaced after show().
	 */
	public void setConfirmationListener(ConfirmationListener confirmationListener) {
		this.confirmationListener = confirmationListener;
	}
	
	public interface ConfirmationListener {
		public void confirmationPressed(boolean pressedConfirmation);
	}

}
