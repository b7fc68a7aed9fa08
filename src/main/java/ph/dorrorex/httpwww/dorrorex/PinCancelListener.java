/*
 * Negative-button handler for the PIN dialog: it only closes the dialog, so no PIN is stored and
 * no display screen starts.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.view.View;

class PinCancelListener 
implements View.OnClickListener 
{
	final SAActivityConnect activity;
	final PasswordDialog dialog;
	
	PinCancelListener(SAActivityConnect activity, PasswordDialog dialog) 
	{
		this.activity = activity;
		this.dialog = dialog;
	}   
	@Override
	public void onClick(View v) 
	{
	    dialog.dismiss();
	    return;
	}
}
