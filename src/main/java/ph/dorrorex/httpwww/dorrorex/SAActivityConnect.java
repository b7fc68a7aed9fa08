/*
 * Runs the main connect screen. It lists servers found by a background discovery loop, connects to
 * a chosen server, and launches the display activity for network or USB use. While the network
 * setting is on, a TaskLoopThread runs a NetDiscoveryTask that was initialised with a
 * DiscoveryMessageHandler; messages 200 and 300 on that handler either drain queued servers into
 * the DeviceListAdapter or step the two progress bars. The saved-IP, saved-name and manual-IP
 * flows set flags on the shared ServerHolder and the connecting field, and handleDiscoveredServers
 * reads those flags to decide whether an answer is listed, connected to or dropped. Results from
 * child activities return through onActivityResult, which can show a prompt, chain to the settings
 * or licensing screen, or end the app.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SAActivityConnect extends AppCompatActivity 
{
    /**
     * Static, so it outlives a recreated activity within the same process; the one-time settings
     * init and auto-connect in onResume run only while it is still true.
     */
    private static boolean firstResume = true;
    /**
     * Set when a USB display is launched, so that later resumes do not launch another one; it is
     * cleared only when request 101 returns RESULT_OK.
     */
    private static final AtomicBoolean usbLaunchPending = new AtomicBoolean(false);
    /**
     * Non-null from createSession until disconnectSession. refreshConnectionState compares this
     * nullness with the network setting, and handleDiscoveredServers stops draining once it is
     * null.
     */
    private TaskLoopThread connection;
    /**
     * Holds the server list that saved and manual IP targets are added to and that answers are
     * taken from; a new task is built on every createSession, and the old one is kept after
     * disconnectSession.
     */
    private NetDiscoveryTask discovery;
    
    private ExpandableListView serverList = null;
    private ProgressBar primaryProgress = null;
    private ProgressBar secondaryProgress = null;
    private ProgressDialog connectDialog = null;
    private ImageView logoImage = null;
    
    /**
     * Replaced on every refreshServerList, so the handlers read this field each time rather than
     * keeping their own reference.
     */
    private DeviceListAdapter serverAdapter = null;
    /**
     * Shared connect target. connected means a matching answer for this address should be
     * connected to, and discovering means the target is a server whose name equals the saved last
     * IP value.
     */
    private ServerHolder connectState = null;
    /**
     * Cycles through 0 to 99 in steps of 15 inside animateProgress.
     */
    private int progressValue = 0;

    /**
     * True from showConnectingDialog until resetConnectState clears it; while true, discovery
     * answers are treated as connect candidates instead of being listed.
     */
    private boolean connecting = false;
    /**
     * Counts taps on the logo for the seven-tap debug switch; it is never reset within an activity
     * instance.
     */
    private int logoTapCount = 0;
    
    private SAMovableFloatingActionButton fabMenu = null;
    
    /**
     * Shared singleton, taken in the constructor before any Context exists; init with the
     * application context happens later, in onCreate or initSettings.
     */
    final AppSettings settings;
    
    public SAActivityConnect() 
    {
    	settings = AppSettings.getInstance();
    }

    /**
     * Function to reset the connect state and connecting dialog
     * @param none
     * @return void
     */
    private void resetConnectState()
    {
    	// A saved-IP target that was put in the discovery list is taken out again, so the list
    	// does not keep it.
    	if(connectState.connected)
    		discovery.getServerList().removeServer(connectState.getServer().getAddress());
        // The three flags are cleared only when a connecting dialog has been created; before the
        // first showConnectingDialog, resetConnectState leaves them unchanged.
        if(null != connectDialog)
        {
            connectDialog.dismiss();
            connectState.connected = false;
    		connectState.discovering = false;
    		connecting = false;
        }
    }

    /**
     * Function to display/create the connecting dialog.
     *
     * @param title
     * @param msg
     * @return none
     */
    private void showConnectingDialog(String title, String msg)
    {
        // Each call builds a new dialog; the field keeps only the latest one, and that is the one
        // resetConnectState dismisses.
        connectDialog = new ProgressDialog(this);
        connectDialog.setTitle(title);
        connectDialog.setMessage(msg);
        // Back cannot close it, so the dialog ends only through its Cancel button or through
        // resetConnectState after a matching answer.
        connectDialog.setCancelable(false);
        connectDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                getString(R.string.dlg_button_cancel),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        AndroidUtil.showAppToast(SAActivityConnect.this,
                                                title + " " + getString(R.string.msg_canceled),
                                                Toast.LENGTH_SHORT);
                                        resetConnectState();
                                    }
                                });
        connectDialog.show();
        // From here on, handleDiscoveredServers treats incoming answers as candidates for the
        // current connectState target.
        connecting = true;
    }

    /*
     * sets the connection state
     * @param connected
     *              indicates whether a connection is established
     */
    private void setConnectedState(boolean connected)
    {
        TextView header = findViewById(R.id.text_header);
        TextView connectedLayout = findViewById(R.id.text_network_on);
        TextView disconnectedLayout = findViewById(R.id.text_network_off);
        
        // Turning on builds a new discovery task and loop. Turning off stops the loop and then
        // installs an empty adapter, so servers found earlier disappear.
        if (connected)
            createSession();
        else
        {
            disconnectSession();
            refreshServerList();
        }
        
        // Each view is null-checked, so a layout without these views does not stop the session
        // change above.
        if (null != header)
            header.setText(getString(connected ? R.string.header_network_on : R.string.header_network_off));
        if (null != connectedLayout)
            connectedLayout.setVisibility(connected ? View.VISIBLE : View.GONE);
        if (null != disconnectedLayout)
            disconnectedLayout.setVisibility(connected ? View.GONE : View.VISIBLE);
    }
    
    private static void dismissDialog(OptionDialog dialog, View v)
    {
        dialog.dismiss();
    }
    
    private void openSettingsIfRequested(OptionDialog dialog, boolean openSettings, View v)
    {
        // The dialog is closed before any settings screen is started, on both paths.
        dialog.dismiss();
        // Open the settings screen if requested
        if(openSettings)
        {
            Intent intent = new Intent(this, SAActivitySettings.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("ph.dorrorex.httpwww.dorrorex.EXTRA_MESSAGE_NAVIGATE_ENCODING", true);
            // Request 101 brings the settings result back to onActivityResult, where a RESULT_OK
            // clears usbLaunchPending.
            startActivityForResult(intent, 101);
        }
    }
    
    /**
     * Displays a dialog box asking for a PIN to connect to the display.
     * @param request 
     * PromptState to connect to
     */
    private void showPinDialog(PromptState request) 
    {
        PasswordDialog dialog = new PasswordDialog(this, 
                              ProtocolConstants.ClientPlatform.dorrorex, 
                              getString(R.string.dlg_title_pin), 
                              getString(R.string.dlg_message_pin) + request.getServer().getName(),
                              getString(R.string.dlg_button_pin_ok),
                              getString(R.string.dlg_button_pin_cancel));
        // Not cancelable, so PinConfirmListener and PinCancelListener are the only ways out of the
        // dialog.
        dialog.setCancelable(false);
        dialog.setPositiveListener(new PinConfirmListener(this, dialog, request));
        dialog.setNegativeListener(new PinCancelListener(this, dialog));
        dialog.show();
    }

    private void startDisplayDirect(ServerInfo serverInfo, boolean autosave, ClientIdentity identity)
    {
        startDisplayActivity(new PromptState(serverInfo, autosave, identity));
    }

    /**
     * Package-private so PinConfirmListener can call it. Request 100 makes a RESULT_OK pass its
     * extras to handleServerExtras.
     */
    final void startDisplayActivity(PromptState request)
    {
        Intent intent = new Intent(this, SAActivityDisplay.class);
        intent.putExtra("com.example.myfirstapp.MESSAGE", request);
        startActivityForResult(intent, 100);
    }
    
    private void startUsbDisplay(UsbAccessory accessory)
    {
        Intent intent = new Intent(this, SAActivityDisplayUsb.class);
        intent.putExtra("ph.dorrorex.httpwww.dorrorex.MESSAGE_USB_ACCESSORY", accessory);
        // setFlags replaces every flag on the intent instead of adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 100);
    }

    private void expandAllGroups()
    {
        // Posted to the UI thread because it touches views; the adapter field is read when the
        // runnable runs, not when it is posted.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Every group is expanded, because group clicks are consumed in onCreate and the
                // user cannot expand groups by hand.
                for (int i = 0; i < serverAdapter.getGroupCount(); i++) 
                {
                    serverList.expandGroup(i);
                }
            }
        });
    }

    private void disconnectSession()
    {
        if(null != connection)
        {
            // The loop is woken, told to stop and joined, in that order. The field is cleared
            // last, so a null connection marks a finished loop for refreshConnectionState and
            // handleDiscoveredServers.
            connection.wake();
            connection.stopLoop();
            connection.join();
            connection = null;
        }
    }

    private void pauseSession()
    {
        // The loop is suspended only while the network is on; refreshConnectionState wakes it on
        // the next resume.
        if (settings.isNetworkEnabled())
        {
            if (null != connection) 
                connection.suspend();
        }
    }

    private void refreshConnectionState()
    {
        // The list is rebuilt empty on each call, so after a return from another screen it shows
        // only servers that answer again.
        refreshServerList();
        // A network setting changed elsewhere starts or stops the discovery loop here.
        if (settings.isNetworkEnabled() != (null != connection))
            setConnectedState(settings.isNetworkEnabled());
        // This wakes a loop that onPause suspended.
        if (settings.isNetworkEnabled() && null != connection)
        {
            connection.wake();
        }
        // Visibility is set again here because refreshServerList above always forces
        // text_network_on visible, even when the network is off.
        View networkOnText = findViewById(R.id.text_network_on);
        if (null != networkOnText)
            networkOnText.setVisibility(settings.isNetworkEnabled() ? View.VISIBLE : View.GONE);
        View networkOffText = findViewById(R.id.text_network_off);
        if (null != networkOffText)
            networkOffText.setVisibility(settings.isNetworkEnabled() ? View.GONE : View.VISIBLE);
    }

    private void animateProgress()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Example: 0 becomes 15 and the secondary bar gets (80 - 15) % 100 = 65; the next
                // call gives 30 and 50, so the two bars move in opposite directions; 90 wraps to
                // 5.
                progressValue = (progressValue + 15) % 100;
                primaryProgress.setProgress(progressValue);
                secondaryProgress.setProgress(((100 - 20) - progressValue) % 100);
            }
        });
    }

    private void handleDiscoveredServers()
    {
        ServerInfo serverInfo = null;
        // Answers still queued from a loop that has been stopped (network turned off) are dropped.
        while (null != connection && (serverInfo = discovery.getServerList().takePending()) != null)
        {
        	// While connecting, an answer that does not match the target is consumed here and is
        	// neither listed nor connected to.
        	if(connecting)
            {
        		// If discovering is false, the target is an IP (saved or manual), and the match is
        		// made by comparing addresses.
        		if(!connectState.discovering)
            	{
                	if(null != connectState.getServer().getAddress() &&
                        connectState.getServer().getAddress().equals(serverInfo.getAddress()) &&
                        null != serverInfo.getAddress())
                	{
                    	// The first character of the address text is cut off to form the host
                    	// string, which is also the value addRecent stores below.
                    	final ServerEntry serverEntry = new ServerEntry(serverInfo.getAddress().toString().substring(1),
                                                                     	serverInfo.getName(),
                                                                     	ProtocolConstants.ConnectionType.NETWORK,
                                                                     	serverInfo);
                    	serverAdapter.addDevice(serverEntry);
                    	expandAllGroups();
                        // A manual IP request made while the network is on is recorded as recent
                        // only here, once its server answers; the network-off path records it
                        // right away.
                        settings.addRecent(serverEntry.getHost());
                        // Read before resetConnectState, which clears connected. A manual IP
                        // request never sets connected, so it only lists the server.
                        boolean isServerConnecting = connectState.connected;
                    	resetConnectState();
                    	if(isServerConnecting)
                    	{
                            connectToServer(serverInfo, true);
                    	}
                	}
                }
            	else if (serverInfo.getName().equals(settings.getLastIp()))
            	{
                	resetConnectState();
                	connectToServer(serverInfo, true);
            	}
            }
            else if (null != serverInfo.getAddress())
                {
                    final ServerEntry serverEntry = new ServerEntry(
                            serverInfo.getAddress().toString().substring(1),
                            serverInfo.getName(),
                            ProtocolConstants.ConnectionType.NETWORK,
                            serverInfo);
                    serverAdapter.addDevice(serverEntry);
                    expandAllGroups();
                }
        }
    }
    
    private void launchUsbIfPresent()
    {
        UsbAccessory accessory = findUsbAccessory();
        if (null == accessory)
            return;
        // The pending flag stops repeated resumes from launching a second USB display while the
        // first is still pending.
        if (!usbLaunchPending.get()) 
            {
                usbLaunchPending.set(true);
                startUsbDisplay(accessory);
            }
            
    }

    private void handleServerExtras(Intent data)
    {
        // Both extras must be non-null and non-empty before any prompt is shown; otherwise the
        // returned intent is ignored.
        String title = data.getStringExtra("com.example.myfirstapp.MESSAGE");
        String message = data.getStringExtra("com.example.myfirstapp.MESSAGE2");
        // Passed to showSettingsPrompt, whose OK button then opens the settings screen.
        boolean navigateToSettings = data.getBooleanExtra("ph.dorrorex.httpwww.dorrorex.MESSAGE_NAVIGATE_SETTINGS_ENCODING", false);
        if ((title != null && message != null && 
        		!title.equals("") && !message.equals("")))
        {
        	showSettingsPrompt(title, message, navigateToSettings);
        }
    }

    private void showWelcomeDialog()
    {
        final OptionDialog dialog = new OptionDialog(
            this,
            ProtocolConstants.ClientPlatform.dorrorex,
            getString(R.string.dlg_title_welcome),
            getString(R.string.dlg_message_welcome),
            getString(R.string.dlg_button_welcome_ok),
            null);
                
        dialog.setCancelable(false);
        dialog.setPositiveListener(new View.OnClickListener() 
        {       
            @Override
            public void onClick(View v) 
            {
                // A checked box turns the welcome dialog off in settings, so onCreate no longer
                // shows it.
                if(dialog.isCheckboxChecked())
                    AppSettings.getInstance().setWelcomeDialogEnabled(false);
                dialog.dismiss();
            }
        });
        dialog.setCheckboxText(getString(R.string.dlg_checkbox_welcome));
        dialog.show();
    }

    private void createSession()
    {
        // The handler subclass uses the no-argument Handler constructor, so it is bound to the
        // looper of the thread that calls createSession, and its messages are handled on that
        // thread.
        Handler discoveryMessageHandler = new DiscoveryMessageHandler();
        
        discovery = new NetDiscoveryTask();
        discovery.init(discoveryMessageHandler);
	
        connection = new TaskLoopThread();
        // The task must be initialised with the handler before the loop starts it.
        connection.startLoop(discovery);
    }

    private void autoConnectSaved()
    {
    	// IP mode is used only when a secondary address has been saved.
    	if (settings.getConnectionMode() == ProtocolConstants.NameDisplayMode.IP && 
    		!settings.getSecondaryAddress().isEmpty())
    	{
    		// With the network on, the saved address goes through discovery behind a connecting
    		// dialog; connected = true makes a matching answer lead straight to connectToServer.
    		if(settings.isNetworkEnabled())
        	{
    			connectState.setServer(new ServerInfo("", 
    										  28250+2, 
    										  AppSettings.getInstance().getSecondaryAddress()));
    			connectState.connected = true;
    			
    			showConnectingDialog(getString(R.string.dlg_title_connecting_to, AppSettings.getInstance().getSecondaryAddress()), getString(R.string.dlg_message_connecting_ip));
    			
    			discovery.getServerList().addServer(connectState.getServer());
        	}
        	else
        	{
        		// With the network off, there is no discovery to wait for, so the saved address is
        		// connected to directly.
        		connectToServer(new ServerInfo("", 
        								  	   28250+2, 
        								  	   AppSettings.getInstance().getSecondaryAddress()), 
        						true);
        	}
    	}
    	else if(settings.getConnectionMode() == ProtocolConstants.NameDisplayMode.HOSTNAME && 
        		!settings.getLastIp().isEmpty())
    	{
    		// A name target can only be matched inside handleDiscoveredServers, so with the
    		// network off nothing connects and a toast is shown instead.
    		if(settings.isNetworkEnabled())
        	{
        		connectState.discovering = true;
        		
        		showConnectingDialog(getString(R.string.dlg_title_connecting_to, AppSettings.getInstance().getLastIp()), getString(R.string.dlg_message_connecting_hostname));
            }
        	else
			{
				AndroidUtil.showAppToast(SAActivityConnect.this, 
						getString(R.string.msg_hostname_needs_network), 
						Toast.LENGTH_LONG);
			}
        }
    }

    private void initSettings()
    {
        // Init runs only when no context has been set yet, so an earlier init in onCreate is not
        // repeated.
        if(settings.getContext() == null) 
            settings.init(getApplicationContext());

        settings.validateFps();
        settings.validateCompression();
    }

    private void showSettingsPrompt(String title, String message, boolean openNextDialog)
    {
        final OptionDialog dialog = new OptionDialog(
    		this,
            ProtocolConstants.ClientPlatform.dorrorex,
            title,
            message,
            getString(R.string.dlg_button_prompt_ok),
            null);
                
        dialog.setCancelable(false);
        // The OK button closes the dialog and, if openNextDialog is set, opens the settings screen
        // under request 101.
        dialog.setPositiveListener(v -> openSettingsIfRequested(dialog, openNextDialog, v));
        dialog.show();
    }

    private void postPinDialog(PromptState request)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper, so the dialog is shown on the main thread 250 ms after the
        // call.
        handler.postDelayed(() -> showPinDialog(request), 250);
    }
    
    /**
     * Returns the first attached accessory whose description ends with " (dorrorex)". Returns
     * null when there is none or the list is null.
     */
    public UsbAccessory findUsbAccessory()
    {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        UsbAccessory accessory = null;
        if (accessories == null)
            return null;
        for (UsbAccessory usbAccessory : accessories) 
        {
            if (usbAccessory != null && usbAccessory.getDescription().endsWith(" (dorrorex)")) 
            {
                accessory = usbAccessory;
                break;
            }
        }
        return accessory;
    }
    
    /*
     * Adapter/Event Section
     */
    
    /*
     * refreshes the server list
     */
    public void refreshServerList()
    {
        // A new empty adapter is installed instead of clearing the old one, so any reference to
        // the previous adapter stops affecting the screen.
        serverAdapter = new DeviceListAdapter(this);
        serverList.setAdapter(serverAdapter);
        // The new adapter is empty, so the empty-list text (hidden by the first server) shows again.
        View emptyText = findViewById(R.id.server_list_empty_text);
        if (null != emptyText)
            emptyText.setVisibility(View.VISIBLE);
        
        // This is forced visible whatever the network setting; setConnectedState and
        // refreshConnectionState set the correct value afterwards.
        View networkOnText = findViewById(R.id.text_network_on);
        if (null != networkOnText)
            networkOnText.setVisibility(View.VISIBLE);
    }
    
    public void connectToServer(ServerInfo serverInfo, boolean commandLine)
    {
        // A secure server needs a PIN. The stored PIN is looked up by server name, and an empty
        // result asks the user for one.
        if(serverInfo.isSecure())
        {
            // commandLine is passed on as the second PromptState argument, which
            // startDisplayDirect names autosave.
            PromptState request = new PromptState(serverInfo, commandLine, new ClientIdentity(ProtocolConstants.TlsVersion.TLS1_3));
            if(settings.getServerPin(serverInfo.getName()).isEmpty())
        	{
        		postPinDialog(request);
        	}
            else
            {
            	// A stored PIN skips the dialog and is set on the request exactly as it was
            	// stored.
            	request.getInfo().setPin(settings.getServerPin(serverInfo.getName()));
                startDisplayActivity(request);
            }
        }
        else
        	startDisplayDirect(serverInfo, commandLine, new ClientIdentity(ProtocolConstants.TlsVersion.None));
    }
    
    @SuppressLint("RestrictedApi")
	public void OnFabMenuClick(View v)
    {
    	PopupMenu popupMenu = new PopupMenu(this, v);
        // Popup items go through onOptionsItemSelected, so the popup and the options menu share
        // one handler.
        popupMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);
        popupMenu.getMenuInflater().inflate(R.menu.menu_connect, popupMenu.getMenu());

        // MenuPopupHelper and MenuBuilder are restricted API, which is why the method carries the
        // SuppressLint annotation; they are used here to force the menu icons to show.
        MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder)popupMenu.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }
    
    public void OnFabMenuUsbClick(View v)
    {
        OptionDialog dialog = new OptionDialog(
            this,
            ProtocolConstants.ClientPlatform.dorrorex,
            getString(R.string.dlg_title_usb),
            getString(R.string.dlg_message_usb),
            getString(android.R.string.ok),
            null);
        dialog.setCancelable(false);
        // OK only closes the dialog; the USB display itself is started by launchUsbIfPresent.
        dialog.setPositiveListener(view -> dismissDialog(dialog, view));
        dialog.show();
    }
    
    /**
     * Network on: the IP goes to discovery behind a connecting dialog. Without connected set, a
     * match is only listed, not connected. Network off: connects directly and stores the IP as the
     * last server. Invalid input shows a toast and closes the dialog.
     */
    public void _AddServerManuallyDialogShow(View v)
    {
        final IpAddressDialog dialog = new IpAddressDialog(
            this);
        dialog.setCancelListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.setConnectListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
            	if (dialog.isValidIpAddress())
                {
                    dialog.dismiss();
                	if(settings.isNetworkEnabled())
                	{
                		// connected is left false, so handleDiscoveredServers lists the matching
                		// server but does not connect to it.
                		connectState.setServer(new ServerInfo("", 
                    				  					28250 + 2, 
                    				  					dialog.getIpAddress()));
                		
                		showConnectingDialog(getString(R.string.dlg_title_connecting_manual) + dialog.getIpAddress(), getString(R.string.dlg_message_connecting_ip));
                		
                    	discovery.getServerList().addServer(connectState.getServer());
                	}
                	else
                	{
                		ServerInfo server = new ServerInfo("", 
								  						   28250 + 2, 
								  						   dialog.getIpAddress());
                		// On this path the address is recorded as recent before connecting; with
                		// the network on, it is recorded only once the server answers.
                		settings.addRecent(dialog.getIpAddress());
                    	connectToServer(server, false);
                    }
                }
                else
                {
                    // The rejected input is appended to the toast message.
                    AndroidUtil.showAppToast(SAActivityConnect.this, getString(R.string.msg_invalid_address) + dialog.getIpAddress(), Toast.LENGTH_SHORT);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The list is rebuilt before any branch, so every return from a child screen starts with
        // an empty list.
        refreshServerList();
        super.onActivityResult(requestCode, resultCode, data);

        // A normal return from the display activity only shows a prompt, and only when its extras
        // carry a title and a message.
        if (100 == requestCode && RESULT_OK == resultCode) 
        {
        	handleServerExtras(data);
            return;
        }
        Intent intent = null;
        // Result 769 shows any returned prompt and then opens the licensing screen.
        if (769 == resultCode) 
        {
            handleServerExtras(data);
            intent = new Intent(this, SAActivityLicensing.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } 
        else if (771 == resultCode) 
        {
            // Result 771 opens settings with the same navigate extra that openSettingsIfRequested
            // sets.
            intent = new Intent(this, SAActivitySettings.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("ph.dorrorex.httpwww.dorrorex.EXTRA_MESSAGE_NAVIGATE_ENCODING", true);
        }
        else if(770 == resultCode) 
        {
            intent = new Intent(this, SAActivitySettings.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        
        // Chained screens use request 101, so their RESULT_OK later comes back to the
        // usbLaunchPending branch below.
        if (intent != null) 
        {
            startActivityForResult(intent, 101);
            return;   
        }
        else if (101 == requestCode && RESULT_OK == resultCode) 
        {
            usbLaunchPending.set(false);
            return;
        }
        else if (513 == resultCode)
        {
            // Result 513 removes the task and ends the process; any other combination ends with
            // only the refreshed list.
            finishAndRemoveTask();
            System.exit(0);
            return;
        }
        else if (1280 == resultCode) 
        {
            // Result 1280 closes only this activity.
            finish();
        }
    }
    
    public void onChkWiFiDirectDiscoveryClicked(View v)
    {
        // The box is unchecked again on every click, so it can never stay checked.
        if (v instanceof CheckBox) 
        {
            ((CheckBox)v).setChecked(false);
            AndroidUtil.showAppToast(this, getString(R.string.msg_wifi_direct_unavailable), Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_connect);
        fabMenu = findViewById(R.id.fab_menu);
        
        if (fabMenu != null)
        {
        	fabMenu.setOnClickListener(this::OnFabMenuClick);
        	fabMenu.requestFocus();
        }

        // Settings must have a context before isWelcomeDialogEnabled is read on the next line.
        if(settings.getContext() == null) 
            settings.init(getApplicationContext());
        if(settings.isWelcomeDialogEnabled()) 
            showWelcomeDialog();
        
        serverAdapter = new DeviceListAdapter(this);
        serverList = findViewById(R.id.list_servers);
        
        if(serverList != null) 
            serverList.setAdapter(serverAdapter);
        // This starts or stops discovery to match the setting, so the onResume check finds the
        // loop already in the matching state.
        setConnectedState(settings.isNetworkEnabled());

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        logoImage = findViewById(R.id.image_logo);
        
        if(null != logoImage) // Change logo dimension based on device screen resolution
        {
            // The logo is square and one tenth of the screen height; for example, 1920 px gives a
            // 192 px logo.
            logoImage.getLayoutParams().height = (int)(height / 10.0f);
            logoImage.getLayoutParams().width = (int)(height / 10.0f);
        }
        
        if(null != serverList) 
        	serverList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
            {
            @Override
            public boolean onChildClick(ExpandableListView parent, 
        								View v, 
        								int groupPosition,
        								int childPosition, 
        								long id) 
            {
                // The entry is found through the group key at groupPosition, then that key's child
                // list, then childPosition.
                ServerEntry serverInfo = (ServerEntry) ((List) serverAdapter.getChildrenMap().get(serverAdapter.getGroupKeys().get(groupPosition))).get(childPosition);
                if (serverInfo != null) 
                {
                	connectToServer(serverInfo.getServerInfo(), false);
                }
                // Returning true consumes the click even when no entry was found.
                return true;
            }
        });
        // Disable the "Expand Group" function by returning true
        if(null != serverList) 
        	serverList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        	{
        		@Override
        		public boolean onGroupClick(ExpandableListView parent, 
        									View v, 
        									int groupPosition, 
        									long id)
        		{
        			return true;
        		}
        	});
        // The current orientation and display rotation are passed to settings once per creation.
        AppSettings.getInstance().updateRotation((int)getResources().getConfiguration().orientation, getWindowManager().getDefaultDisplay().getRotation());
        primaryProgress = findViewById(R.id.progress_primary);
        secondaryProgress = findViewById(R.id.progress_secondary);
        if(null != primaryProgress) 
            primaryProgress.getProgressDrawable().setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_IN);
        if(null != secondaryProgress) 
            secondaryProgress.getProgressDrawable().setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_IN);
        
        // Built here, after setConnectedState; the connect flows and handleDiscoveredServers need
        // it before any discovery answer is handled.
        connectState = new ServerHolder();
        
        Animation myRotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        if(null != myRotation)
        {
            // The rotation animation runs only on the USB button, and that button gets its click
            // handler only when the animation has loaded.
            myRotation.setDuration(850);
            FloatingActionButton usbButton = findViewById(R.id.fab_usb);
            if(null != usbButton)
            {
                usbButton.startAnimation(myRotation);
                usbButton.setOnClickListener(this::OnFabMenuUsbClick);
            }
            
        }
        
    }

    @Override
    protected void onDestroy()
    {
    	// Stops a running loop, also when the network setting was turned off elsewhere meanwhile.
    	if(null != connection)
    		disconnectSession();
        super.onDestroy();
    }

    public void onImageMainClicked(View v)
    {
        // debugEnabled is static, so once debug mode is on, further taps are ignored for the rest
        // of the process.
        if(AppSettings.debugEnabled) 
            return;
        logoTapCount++;
        // The seventh tap turns debug mode on and shows a toast.
        if (logoTapCount >= 7)
        {
            AppSettings.debugEnabled = true;
            AndroidUtil.showAppToast(this, getString(R.string.msg_debug_enabled), Toast.LENGTH_SHORT);
        }
    }

    public void onImageViewInfoClicked(View v)
    {
        final OptionDialog dialog = new OptionDialog(
            this,
            ProtocolConstants.ClientPlatform.dorrorex,
            getString(R.string.dlg_title_info),
            getString(R.string.dlg_message_info),
            getString(android.R.string.ok),
            null);
                
        dialog.setCancelable(false);
        dialog.setPositiveListener(new View.OnClickListener() 
        {       
            @Override
            public void onClick(View v) 
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        if (id == R.id.action_settings) 
        {
        	startActivity(new Intent(this, SAActivitySettings.class));
            return true;
        }
        if (id == R.id.action_input_devices) 
        {
        	startActivity(new Intent(this, SAActivityInputDevices.class));
            return true;
        }
        if (id == R.id.action_website) 
        {
            // Any exception from startActivity, such as no app handling ACTION_VIEW, becomes a
            // toast instead of a crash.
            try 
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, 
                		Uri.parse(getString(R.string.url_website)));
                startActivity(intent);
            } 
            catch (Exception ignored) 
            {
            	AndroidUtil.showAppToast(this, getString(R.string.msg_no_browser), Toast.LENGTH_LONG);
            }
            return true;
        }
        if (id == R.id.action_documentation) 
        {
        	
            try 
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, 
                							Uri.parse(getString(R.string.url_documentation)));
                startActivity(intent);
            } 
            catch (Exception ignored) 
            {
            	AndroidUtil.showAppToast(this, getString(R.string.msg_no_browser), Toast.LENGTH_LONG);
            }
            return true;
        }
        if (id == R.id.action_about) 
        {
        	final OptionDialog dialog = new OptionDialog(
    		this,
            ProtocolConstants.ClientPlatform.dorrorex,
            getString(R.string.dlg_title_about),
            AndroidUtil.getAboutMessage(this),
            getString(android.R.string.ok),
            null);
                
        	dialog.setCancelable(false);
        	dialog.setPositiveListener(new View.OnClickListener() 
        	{       
	            @Override
		        public void onClick(View v) 
		        {
		            dialog.dismiss();
		        }
        	});
        	dialog.show();
            return true;
        }
        if (id == R.id.action_licensing) 
        {
            startActivity(new Intent(this, SAActivityLicensing.class));
            return true;
        }
        // Items not listed above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
    	// The loop is suspended before the activity pauses and is woken again in
    	// refreshConnectionState.
    	pauseSession();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // Connection state and list are brought in line with the settings before the base class
        // resume runs.
        refreshConnectionState();
        super.onResume();
        // The USB check runs 1000 ms after every resume, not only the first one.
        new Handler().postDelayed(() -> launchUsbIfPresent(), 1000);
        if(firstResume) 
        {
            firstResume = false;
            initSettings();
            // On the first resume, an attached accessory skips auto-connect and leaves the launch
            // to the delayed USB check.
            if(null != findUsbAccessory())
            {
                return;
            }
            // Auto-connect runs only when a connection mode other than OFF is saved.
            if(settings.getConnectionMode() != ProtocolConstants.NameDisplayMode.OFF)
            {
            	autoConnectSaved();
            }
        }
    }
    
    /*
     * handles the messages of the network discovery thread
     */
    private class DiscoveryMessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Message 200 drains the discovered servers and message 300 steps the progress bars;
            // any other value is ignored.
            switch (msg.what) 
            {
                case 200: {
                    Log.d("SA_THREAD_SYNC", "NetDiscoveryMessageHandler received message - APP_DISCOVERY_THREAD_SERVER_AVAILABLE!");
                    handleDiscoveredServers();
                    break;
                }
                case 300: {
                    Log.d("SA_THREAD_SYNC", "NetDiscoveryMessageHandler received message - APP_DISCOVERY_THREAD_PROGRESS!");
                    animateProgress();
                    break;
                }
            }
        }
    }
}
