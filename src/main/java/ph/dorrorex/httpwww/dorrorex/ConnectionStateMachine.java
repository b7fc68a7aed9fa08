/*
 * Routes connection events through a table-driven state machine. `states` holds one StageRunner
 * per ConnectionState, at that state's ordinal, and each runner is built with one EventHandler per
 * ConnectionEvent in event ordinal order. dispatchEvent asks the current state's runner for the
 * next state and stores it. Only when the state differs does it call notifyHandler on the new
 * state's runner and then the listener given to the constructor. The machine starts in
 * SA_FSTM_STATE_DISCONNECTED, and `states` is assigned only in the constructor.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

public class ConnectionStateMachine
{

	/**
	 * Constant order matters because dispatchEvent indexes `states` with ordinal(), and the
	 * constructor's final array lists the stages in exactly this order; inserting or moving a
	 * constant here without moving its stage sends events to the wrong table.
	 */
	public static enum ConnectionState
	{
		/**
		 * SA_FSTM_STATE_MAX, at ordinal 10, has no stage in `states`; the ten states before it map
		 * to array slots 0 to 9.
		 */
		SA_FSTM_STATE_DISCONNECTED, SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN, SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER, SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN, SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER, SA_FSTM_STATE_CONNECTED_DISPLAY_OFF, SA_FSTM_STATE_CONNECTED_DISPLAY_ON, SA_FSTM_STATE_DISCONNECTING_SERVER, SA_FSTM_STATE_CONNECTION_LOST_WLAN, SA_FSTM_STATE_CONNECTED_FULLSCREEN, SA_FSTM_STATE_MAX,
	}

	/**
	 * Each stage's handler array is positional, so the event at ordinal n is handled by entry n;
	 * an event added here needs an entry at the same position in all ten tables, or every later
	 * entry shifts by one.
	 */
	public static enum ConnectionEvent
	{
		/**
		 * Menu events take ordinals 0 to 4.
		 */
		SA_FSTM_EVENT_MENU_CONNECT_SERVER,
		SA_FSTM_EVENT_MENU_AUTO_CONNECT_SERVER,

		SA_FSTM_EVENT_MENU_CONNECT_WIFI_HOTSPOT,
		SA_FSTM_EVENT_MENU_DISCONNECT_SERVER,

		SA_FSTM_EVENT_MENU_DISCONNECT_WIFI_HOTSPOT,

		/**
		 * Ordinal 5; the connecting server and reconnecting server stages build this entry with
		 * display off.
		 */
		SA_FSTM_EVENT_SERVER_CONNECTED,

		/**
		 * Ordinals 6 and 7. RECONNECT_OFF (7) is built with disconnected in every stage except
		 * reconnecting WLAN, which keeps its own state; RECONNECT_ON (6) is where the reconnect
		 * paths start.
		 */
		SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_ON,
		SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_OFF,

		/**
		 * Ordinals 8 to 10.
		 */
		SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_ON,
		SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_OFF,
		SA_FSTM_EVENT_SERVER_POWER_SUSPEND,

		/**
		 * Ordinals 11 to 14.
		 */
		SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTION_STARTED,
		SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTION_FAILED,
		SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTED,
		SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_DISCONNECTED,

		/**
		 * Ordinals 15 to 18. Display off, display on and fullscreen give 15 and 16 a BufferHandler
		 * and 17 and 18 their own touch and pen handlers, while every other stage uses plain
		 * EventHandlers here.
		 */
		SA_FSTM_EVENT_CLIENT_INPUT_MOUSE,
		SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD,
		SA_FSTM_EVENT_CLIENT_INPUT_TOUCH,
		SA_FSTM_EVENT_CLIENT_INPUT_PEN,
		/**
		 * Ordinal 19; only display on and fullscreen give it an OrientationChangeHandler.
		 */
		SA_FSTM_EVENT_CLIENT_DISPLAY_ORIENTATION_CHANGED,
		/**
		 * Ordinals 20 and 21.
		 */
		SA_FSTM_EVENT_CLIENT_FULLSCREEN_ON,
		SA_FSTM_EVENT_CLIENT_FULLSCREEN_OFF,
		/**
		 * Ordinal 22; reconnecting WLAN and reconnecting server are the only stages with a
		 * dedicated timer handler, the first staying put and the second built with disconnected.
		 */
		SA_FSTM_EVENT_TIMER,

		/**
		 * Ordinal 23, so each table holds 23 entries for ordinals 0 to 22, and MAX itself has no
		 * entry.
		 */
		SA_FSTM_EVENT_MAX,
	}

	/**
	 * Finds the text for the log line in dispatchEvent by comparing the event against each
	 * constant in turn; each returned string equals the constant's declared name.
	 */
	private String eventName(ConnectionEvent event)
	{
		String ret = "";

		if(ConnectionEvent.SA_FSTM_EVENT_MENU_CONNECT_SERVER == event)
		{
			ret = "SA_FSTM_EVENT_MENU_CONNECT_SERVER";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_MENU_AUTO_CONNECT_SERVER == event)
		{
			ret = "SA_FSTM_EVENT_MENU_AUTO_CONNECT_SERVER";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_MENU_CONNECT_WIFI_HOTSPOT == event)
		{
			ret = "SA_FSTM_EVENT_MENU_CONNECT_WIFI_HOTSPOT";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_MENU_DISCONNECT_SERVER == event)
		{
			ret = "SA_FSTM_EVENT_MENU_DISCONNECT_SERVER";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_MENU_DISCONNECT_WIFI_HOTSPOT == event)
		{
			ret = "SA_FSTM_EVENT_MENU_DISCONNECT_WIFI_HOTSPOT";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_SERVER_CONNECTED == event)
		{
			ret = "SA_FSTM_EVENT_SERVER_CONNECTED";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_ON == event)
		{
			ret = "SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_ON";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_OFF == event)
		{
			ret = "SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_OFF";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_ON == event)
		{
			ret = "SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_ON";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_OFF == event)
		{
			ret = "SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_OFF";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_SERVER_POWER_SUSPEND == event)
		{
			ret = "SA_FSTM_EVENT_SERVER_POWER_SUSPEND";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTION_STARTED == event)
		{
			ret = "SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTION_STARTED";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTION_FAILED == event)
		{
			ret = "SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTION_FAILED";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTED == event)
		{
			ret = "SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTED";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_DISCONNECTED == event)
		{
			ret = "SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_DISCONNECTED";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_MOUSE == event)
		{
			ret = "SA_FSTM_EVENT_CLIENT_INPUT_MOUSE";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD == event)
		{
			ret = "SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_TOUCH == event)
		{
			ret = "SA_FSTM_EVENT_CLIENT_INPUT_TOUCH";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_CLIENT_INPUT_PEN == event)
		{
			ret = "SA_FSTM_EVENT_CLIENT_INPUT_PEN";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_CLIENT_DISPLAY_ORIENTATION_CHANGED == event)
		{
			ret = "SA_FSTM_EVENT_CLIENT_DISPLAY_ORIENTATION_CHANGED";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_CLIENT_FULLSCREEN_ON == event)
		{
			ret = "SA_FSTM_EVENT_CLIENT_FULLSCREEN_ON";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_CLIENT_FULLSCREEN_OFF == event)
		{
			ret = "SA_FSTM_EVENT_CLIENT_FULLSCREEN_OFF";
		}
		else if(ConnectionEvent.SA_FSTM_EVENT_TIMER == event)
		{
			ret = "SA_FSTM_EVENT_TIMER";
		}
		else
		{
			// Reached for SA_FSTM_EVENT_MAX and for a null event, since null equals no constant.
			ret = "SA_FSTM_EVENT_ invalid";
		}

		return ret;
	}

	/**
	 * Same scheme for states, used only in the transition log line.
	 */
	private String stateName(ConnectionState state)
	{
		String ret = "";
		if(ConnectionState.SA_FSTM_STATE_DISCONNECTED == state)
		{
			ret = "SA_FSTM_STATE_DISCONNECTED";
		}
		else if(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN == state)
		{
			ret = "SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN";
		}
		else if(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER == state)
		{
			ret = "SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER";
		}
		else if(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN == state)
		{
			ret = "SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN";
		}
		else if(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER == state)
		{
			ret = "SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER";
		}
		else if(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF == state)
		{
			ret = "SA_FSTM_STATE_CONNECTED_DISPLAY_OFF";
		}
		else if(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON == state)
		{
			ret = "SA_FSTM_STATE_CONNECTED_DISPLAY_ON";
		}
		else if(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER == state)
		{
			ret = "SA_FSTM_STATE_DISCONNECTING_SERVER";
		}
		else if(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN == state)
		{
			ret = "SA_FSTM_STATE_CONNECTION_LOST_WLAN";
		}
		else if(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN == state)
		{
			ret = "SA_FSTM_STATE_CONNECTED_FULLSCREEN";
		}
		else
		{
			// Reached for SA_FSTM_STATE_MAX and for a null state.
			ret = "SA_FSTM_STATE_ invalid";
		}

		return ret;
	}

	/**
	 * Hears about transitions after the machine has already switched; it is not called when an
	 * event leaves the state unchanged.
	 */
	public static interface StateChangeListener
	{
		/**
		 * event is the one passed to dispatchEvent that caused the switch.
		 */
		public void onStateChanged(ConnectionState oldState, ConnectionState newState, ConnectionEvent event);
	}

	/**
	 * One runner per state, at that state's ordinal; lookup uses only the array position.
	 */
	private StageRunner[]    states;
	/**
	 * Every new machine starts disconnected, and only dispatchEvent changes this field.
	 */
	private ConnectionState  state = ConnectionState.SA_FSTM_STATE_DISCONNECTED;
	/**
	 * Called on each state change without a null check, so a null listener throws
	 * NullPointerException on the first real transition.
	 */
	private StateChangeListener listener;

	/**
	 * Package-private; inside the enter handler and listener calls it already reports the new
	 * state.
	 */
	ConnectionState getState()
	{
		return state;
	}

	/**
	 * Runs one transition step. The current state's runner picks the next state from the event and
	 * context, and the same context goes on to the new state's notifyHandler. Example: in
	 * SA_FSTM_STATE_DISCONNECTED, SA_FSTM_EVENT_MENU_CONNECT_SERVER selects entry 0 of the
	 * disconnected table, a NotifyEventHandler built with
	 * SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER.
	 */
	void dispatchEvent(ConnectionEvent event, HandlerEvent context)
	{
		Log.d("SA_FSTM", "Event:" + eventName(event));

		// Kept because state is overwritten below, and both the enter handler and the listener
		// need the previous value.
		ConnectionState oldState = state;
		// SA_FSTM_STATE_MAX has no slot here and would throw ArrayIndexOutOfBoundsException.
		ConnectionState newState = states[oldState.ordinal()].runStage(event, context);

		// state still holds the old value at this point, so the log reads old ==>> new even when
		// the two are equal.
		Log.d("SA_FSTM", "State:" + stateName(state) + "==>>" + stateName(newState));

		// Assigned before the callbacks so getState already returns the new state inside them.
		state = newState;

		// Self-transitions skip both callbacks. On a real change the new state's enter handler
		// runs before the listener.
		if(oldState != newState)
		{
			// new state enter function
			states[newState.ordinal()].notifyHandler(context, oldState, event);
			// notify local class to do upper layer notifications
			listener.onStateChanged(oldState, newState, event);
		}
	}

	// each stage holds one handler per ConnectionEvent, indexed by the event's ordinal
	public ConnectionStateMachine(StateChangeListener newListener)
	{
		// Stored before the tables are built; nothing in the constructor calls it.
		listener = newListener;

		// Disconnected stage. MENU_CONNECT_SERVER (0) is built with connecting server,
		// MENU_AUTO_CONNECT_SERVER (1) and SERVER_DISCONNECTED_RECONNECT_ON (6) with reconnecting
		// server, and WIFI_HOTSPOT_CONNECTION_STARTED (11) with connecting WLAN. The hotspot menu
		// entries (2, 4) and the hotspot failed, connected and disconnected entries (12, 13, 14)
		// have their own handler classes but are built with disconnected, like all remaining
		// entries.
		StageRunner stageDisconnected = new StageRunner("Disconnected ", new StatusDisplayUpdater(),
			new EventHandler[] {
				new NotifyEventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new SessionEventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new HotspotConnectMenuHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED), new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new HotspotDisconnectMenuHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED), new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new PassthroughEventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new ForwardingEventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new DefaultEventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
				});

		// Connecting WLAN stage. The two SERVER_DISCONNECTED events (6, 7) and the hotspot failed,
		// connected and disconnected events (12, 13, 14) are built with
		// SA_FSTM_STATE_DISCONNECTED. Entry 13 uses HotspotConnectedHandler. All menu, display and
		// input events keep connecting WLAN.
		StageRunner stageConnectingWlan = new StageRunner("Connecting WiFi... ", new EmptyStateHandler(),
			new EventHandler[] {
				new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),

					new PassthroughEventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new HotspotConnectedHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),

					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
					});

		// Connecting server stage, which passes null as its second argument, as do the display on
		// and WiFi lost stages. SERVER_CONNECTED (5) carries display off through DisplayHandler,
		// and both SERVER_DISCONNECTED entries (6, 7) are built with disconnected. Every other
		// entry keeps connecting server, including MENU_DISCONNECT_SERVER (3),
		// WIFI_HOTSPOT_DISCONNECTED (14) and TIMER (22).
		StageRunner stageConnectingServer = new StageRunner("Connecting Server... ", null,
			new EventHandler[] {
				new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),

					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new DisplayHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),

					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),

					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
				});

		// Reconnecting WLAN stage. MENU_DISCONNECT_SERVER (3) carries disconnected through
		// DisconnectHandler, and WIFI_HOTSPOT_CONNECTED (13) carries reconnecting server.
		// WIFI_HOTSPOT_DISCONNECTED (14) and TIMER (22) keep reconnecting WLAN through their own
		// handlers, and both SERVER_DISCONNECTED entries (6, 7) also stay here.
		StageRunner stageReconnectingWlan = new StageRunner("Reconnecting WiFi... ", new NoOpListener(),
			new EventHandler[] {
				new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new DisconnectHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),

					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new ReconnectingHotspotConnectedHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),

					new ReconnectingHotspotLostHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new WlanReconnectTimeoutHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					});

		// Reconnecting server stage. MENU_DISCONNECT_SERVER (3), SERVER_DISCONNECTED_RECONNECT_OFF
		// (7) and TIMER (22) are built with SA_FSTM_STATE_DISCONNECTED. SERVER_CONNECTED (5)
		// carries display off, and WIFI_HOTSPOT_DISCONNECTED (14) falls back to reconnecting WLAN.
		// SERVER_DISCONNECTED_RECONNECT_ON (6) stays here through ReconnectHandler.
		StageRunner stageReconnectingServer = new StageRunner("Reconnecting Server... ", new StateMessageHandler(),
			new EventHandler[] {
				new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new DisconnectMenuHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new DisplayHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),

					new ReconnectHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),

					new ReconnectingHotspotLostHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
					new ReconnectTimeoutHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
				});

		// Display off stage, which connecting server and reconnecting server reach on
		// SERVER_CONNECTED. DISPLAY_VISIBILITY_ON (8) is one of only two entries in all tables
		// built with display on, the other being FULLSCREEN_OFF in the fullscreen stage.
		// MENU_DISCONNECT_SERVER (3) carries disconnecting. Both hotspot disconnect entries (4,
		// 14) carry WiFi lost, and FULLSCREEN_ON (20) stays in display off.
		StageRunner stageDisplayOff = new StageRunner("Connected - Display OFF", new ShowMessageHandler(),
			new EventHandler[] {
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					new DisconnectHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),

					new ReconnectHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),

					new GracefulDisconnectHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new DisplayOnHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),

					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),

					new PowerSuspendHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),

					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),

					new HotspotLostHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),

					new BufferHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					new BufferHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					new TouchInputHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					new PenInputHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
					});

		// Display on stage. MENU_DISCONNECT_SERVER (3) carries disconnecting. RECONNECT_ON (6) and
		// POWER_SUSPEND (10) carry reconnecting the server, RECONNECT_OFF (7) carries
		// disconnected, and DISPLAY_VISIBILITY_OFF (9) carries display off. Both hotspot
		// disconnect entries (4, 14) keep display on. ORIENTATION_CHANGED (19) uses OrientationChangeHandler.
		// FULLSCREEN_ON (20) carries fullscreen, and this is the only stage other than fullscreen
		// with such an entry.
		StageRunner stageDisplayOn = new StageRunner("Connected - Display ON", null,
			new EventHandler[] {

					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
					new DisconnectHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),

					new ReconnectHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),

					new GracefulDisconnectHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),

					new PowerSuspendHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),

					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),

					new HotspotLostHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),

					new BufferHandler( ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
					new BufferHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
					new TouchInputHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
					new PenInputHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
					new OrientationChangeHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON) ,


					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
					new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
				});

		// Disconnecting stage, built as the MENU_DISCONNECT_SERVER target of display off, display
		// on and fullscreen. Only the two SERVER_DISCONNECTED entries (6, 7) are built with
		// another state, disconnected. Menu, hotspot, input and TIMER entries all stay, so only a
		// server disconnect event moves the machine on.
		StageRunner stageDisconnecting = new StageRunner("Disconnecting... ", new ShowStatusTextHandler(),
			new EventHandler[] {
			new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),

				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),

				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),

				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
			});

		// WiFi lost stage, the target of both hotspot disconnect entries in display off and of
		// WIFI_HOTSPOT_DISCONNECTED in fullscreen. SERVER_DISCONNECTED_RECONNECT_ON (6) carries
		// reconnecting WLAN through WifiLostReconnectHandler, and RECONNECT_OFF (7) carries
		// disconnected. Every other entry stays, including WIFI_HOTSPOT_CONNECTED (13) and TIMER
		// (22).
		StageRunner stageWifiLost = new StageRunner("WiFi Connection Lost", null,
			new EventHandler[] {
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),

				new WifiLostReconnectHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
					new EventHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),

				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),

				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
			});


		// Fullscreen stage. Entries 3, 6, 7 and 10 have the same targets as in display on:
		// disconnecting, reconnecting server, disconnected and reconnecting server.
		// DISPLAY_VISIBILITY_OFF (9) carries display off through FullscreenDisplayOffHandler, and
		// WIFI_HOTSPOT_DISCONNECTED (14) carries WiFi lost. FULLSCREEN_OFF (21) returns to display
		// on, while MENU_DISCONNECT_WIFI_HOTSPOT (4) and DISPLAY_VISIBILITY_ON (8) stay
		// fullscreen.
		StageRunner stageFullscreen = new StageRunner("Connected - Fullscreen", new NoOpStage(),
			new EventHandler[] {
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),

				new DisconnectMenuHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),

				new ReconnectHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
				new GracefulDisconnectHandler(ConnectionState.SA_FSTM_STATE_DISCONNECTED),

				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
				new FullscreenDisplayOffHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
				new PowerSuspendHandler(ConnectionState.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
				new FullscreenHotspotLostHandler(ConnectionState.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
				new BufferHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
				new BufferHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
				new TouchInputHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
				new PenInputHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
				new OrientationChangeHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN) ,

				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
				new FullscreenOffHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
				new EventHandler(ConnectionState.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
			});


		// Slot order must match ConnectionState ordinals 0 to 9, because dispatchEvent finds a
		// stage only by its position in this array.
		states = new StageRunner[] { stageDisconnected, stageConnectingWlan, stageConnectingServer, stageReconnectingWlan, stageReconnectingServer, stageDisplayOff, stageDisplayOn, stageDisconnecting, stageWifiLost, stageFullscreen };
	}
}
