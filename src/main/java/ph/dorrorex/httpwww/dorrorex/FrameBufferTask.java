package ph.dorrorex.httpwww.dorrorex;

import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Drains frame commands from the ConnectionManager and decodes them: H.264 through renderQueue,
 * MJPEG across four slot decoders on mjpegQueue. onEnter sets up, execute runs one wait-and-drain
 * pass and requestExit asks the loop to end.
 */
public class FrameBufferTask implements LoopTask {

	private final H264VideoDecoder h264Task;
	private final BitmapDecoder[] mjpegSlots;
	private final TaskQueue mjpegQueue;
	private final TaskQueue renderQueue;
	private final EventFlags eventSignal;
	/**
	 * Held weakly, and every use checks for null before touching the view.
	 */
	private final WeakReference rendererRef;
	private final ConnectionManager frameSource;
	private final AudioVideoConnection frameOutput;

	private boolean stopped = false;
	private int frameCounter = 0;
	private boolean discardPending;

	private boolean handleFrame(SessionState state) {

		boolean packetResult = false;
		if (!state.getPacket().getHeaderType()
				.equals(ProtocolConstants.HeaderType.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER)) {
			// Non-framebuffer packets drop their buffer and produce no ack.
			state.setBuffer(null);
			return false;
		}

		DisplayGlView displayView = (DisplayGlView) rendererRef.get();
		if (displayView == null) {
			return false;
		}

		ProtocolConstants.CompressionType compressionType = state.getPacket().getCompression();
		displayView.resize(state.getPacket().getImageWidth(), state.getPacket().getImageHeight());
		displayView.setCompressionType(compressionType);

		if (compressionType == ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_H264) {
			h264Task.setPacket(state);
			renderQueue.enqueue(h264Task);
			// Waits for decoding to finish so the requested frame draws the decoded image.
			renderQueue.waitForIdle();
			displayView.requestFrame();
			packetResult = true;
		} else if (compressionType == ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG) {
			// MJPEG frames arrive in up to four parts, each decoded in its own slot.
			int currentSlot = (frameCounter % 4);
			int partCount = state.getPacket().getFragmentFlag();

			mjpegSlots[currentSlot].setPacket(state);
			mjpegQueue.enqueue(mjpegSlots[currentSlot]);
			// A part flag of 0 renders at once without advancing the counter. Otherwise the
			// counter advances, and after slot 3 the queue is drained and rendered.
			if (partCount == 0) {
				mjpegQueue.waitForIdle();
				if (!discardPending) {
					displayView.requestFrame();
				}
				// A frame held back by a pending discard is still acked, so the server keeps sending.
				packetResult = true;
			} else {
				frameCounter++;
				if (3 == currentSlot) {
					mjpegQueue.waitForIdle();
					if (!discardPending) {
						displayView.requestFrame();
					}
					packetResult = true;
				}
			}

			// A pending discard is cleared once no more commands are queued, with one extra frame
			// request.
			if (!frameSource.hasCommands() && discardPending) {
				displayView.requestFrame();
				discardPending = false;
			}
		}
		return packetResult;
	}

	@Override
	public boolean onEnter() {
		DisplayGlView displayView = (DisplayGlView) rendererRef.get();
		if (displayView != null) {
			displayView.resize(AppSettings.getInstance().getNativeWidth(), AppSettings.getInstance().getNativeHeight());
		}
		frameSource.attachSink(eventSignal, 2);
		mjpegQueue.start();
		renderQueue.start();
		return true;
	}

	public void reset() {
		frameCounter = 0;
		stopped = false;
		eventSignal.clearFlags(1);
	}

	public void setDiscardPending(boolean discard) {
		discardPending = discard;
	}

	@Override
	public void onExit() {
		Log.d("SA_FSTM", "OnExit Entry");
		if (mjpegQueue != null) {
			mjpegQueue.stop();
		}
		if (renderQueue != null) {
			renderQueue.stop();
		}

		Log.d("SA_FSTM", "OnExit Exit");
	}

	@Override
	public void requestExit() {
		// Signals exit: stopped is set, the decoder is told to exit and
		// flag 1 wakes execute.
		stopped = true;
		if (h264Task != null) {
			h264Task.requestExit();
		}

		eventSignal.setFlags(1);
	}

	@Override
	public boolean execute() {
		SessionState state;

		Log.d("SA_FSTM", "OnExecute Entry WaitForEvent");
		try {
			eventSignal.awaitFlags();
		} catch (InterruptedException e) {
			Log.e("SA_NETWORK_DISCOVERY",
					"SATaskLoopedFrameBufferProcessor OnExecute WaitForEvent Exception: " + e);
		}

		Log.d("SA_FSTM", "OnExecute End WaitForEvent");
		// Exit (flag 1) takes priority over pending commands (flag 2).
		if (eventSignal.isFlagSet(1)) {
			return false;
		}

		if (eventSignal.isFlagSet(2)) {
			eventSignal.clearFlags(2);
			// Drain pending commands until the queue is empty or the task is stopped.
			while (true) {
				Log.d("SA_THREAD_SYNC", "While loop");
				if ((state = frameSource.takeCommand()) != null && !stopped) {
					if (state.getStateType() == ProtocolConstants.RendererOption.SA_THREAD_RENDERER_OPTION_CLEAR) {
						// A clear in the middle of an MJPEG sequence sends one ack for the
						// unfinished frame before the counter is reset.
						if ((frameCounter % 4) != 0) {
							frameOutput.queuePacket(PacketFactory.buildFlowControlAckPacket());
						}
						frameCounter = 0;
					} else if (state
							.getStateType() == ProtocolConstants.RendererOption.SA_THREAD_RENDERER_OPTION_DISCONNECT_CLEAR) {
						frameCounter = 0;
					} else if (state
							.getStateType() == ProtocolConstants.RendererOption.SA_THREAD_RENDERER_OPTION_PRESENT) {
						// Present commands produce no ack.
						continue;
					} else if (handleFrame(state)) {
						frameOutput.queuePacket(PacketFactory.buildFlowControlAckPacket());
					}
				} else {
					break;
				}
			}
		}

		Log.d("SA_FSTM", "OnExecute Exit");
		return true;
	}

	public FrameBufferTask(ConnectionManager frameSource, AudioVideoConnection frameOutput, DisplayGlView displayView) {
		eventSignal = new EventFlags(3);
		this.frameSource = frameSource;
		this.frameOutput = frameOutput;

		rendererRef = new WeakReference(displayView);
		renderQueue = new TaskQueue(1);
		h264Task = new H264VideoDecoder(displayView, frameSource, null,
				frameOutput.getServerOsType());
		mjpegQueue = new TaskQueue(4);

		mjpegSlots = new BitmapDecoder[4];
		for (int c = 0; c < mjpegSlots.length; ++c) {
			mjpegSlots[c] = new BitmapDecoder(displayView);
		}
	}
}
