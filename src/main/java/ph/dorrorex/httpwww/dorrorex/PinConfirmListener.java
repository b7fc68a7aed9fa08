/*
 * Positive-button handler for the PIN dialog. An empty entry shows a toast and leaves the dialog
 * open. An accepted entry is saved for the server and starts the display activity. Any other entry
 * shows a toast and closes the dialog.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.view.View;
import android.widget.Toast;

class PinConfirmListener 
implements View.OnClickListener 
{
	final SAActivityConnect activity;
	final PasswordDialog dialog;
	final PromptState state;
	
	PinConfirmListener(SAActivityConnect activity, PasswordDialog dialog, PromptState request) 
	{
		this.activity = activity;
		this.dialog = dialog;
		this.state = request;
	}   
	@Override
	public void onClick(View v) 
	{
		if(dialog.getPassword().isEmpty())
		{
			AndroidUtil.showAppToast(activity, 
									 activity.getString(R.string.msg_pin_empty), 
									 Toast.LENGTH_SHORT);
			return;
		}
		// The entry is accepted only when it is exactly 8 characters long and isHexString returns
		// true for it.
		if(dialog.getPassword().length() == 8 && AndroidUtil.isHexString(dialog.getPassword()))
		{
			dialog.dismiss();
		    // The stored value keeps the case as typed, while the request gets an uppercased copy,
		    // so a later connectToServer reads the typed form back.
		    activity.settings.setServerPin(state.getServer().getName(), 
		    					 dialog.getPassword());
		    state.getInfo().setPin(dialog.getPassword().toUpperCase());
		    activity.startDisplayActivity(state);
		}
		else
		{
			AndroidUtil.showAppToast(activity, 
					 				 activity.getString(R.string.msg_pin_invalid), 
					 				 Toast.LENGTH_SHORT);
			dialog.dismiss();
		    
		}
	}
}
