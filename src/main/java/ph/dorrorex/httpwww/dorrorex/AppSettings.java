/*
 * Stores app settings in the default SharedPreferences behind one lazily created instance, and
 * keeps the native resolution and rotation in memory only. init must run first: it stores the
 * context, opens the preferences and seeds missing keys through initDefaults, while attachContext
 * swaps the context without seeding. Getters look up each key from string resources and read it
 * with their own fallback. Setters write with apply, so the new value is visible in memory at
 * once. Some methods also repair stored data: getConnectionMode folds the legacy IP flag into the
 * connection mode, and validateFps and validateCompression rewrite unknown values.
 */
package ph.dorrorex.httpwww.dorrorex;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AppSettings {
	/**
	 * Created by getInstance with a plain null check and no locking.
	 */
	private static AppSettings instance;
	public static boolean debugEnabled = false;

	/**
	 * The instance is only usable after init or attachContext has set context and prefs, because
	 * most methods dereference both.
	 */
	public static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}

		return instance;
	}

	/**
	 * Set by init or attachContext and null before either runs.
	 */
	private Context context;
	private SharedPreferences prefs;

	/**
	 * In-memory only, written by setNativeResolution and 0 until then; getSavedWidth and
	 * getSavedHeight copy these values into preferences on their first call.
	 */
	private int nativeWidth = 0;
	private int nativeHeight = 0;
	/**
	 * -1 means updateRotation has not run yet; getRotation reports that state as 1.
	 */
	private int rotation = -1;

	private AppSettings() {
	}

	/**
	 * Indexes with no case, such as 3, 4 or anything outside 0-28, fall to 1024. Paired with
	 * mapIndexToHeight, index 6 gives 1280 by 720 and index 3 gives 1024 by 600.
	 */
	private int mapIndexToWidth(int index) {
		switch (index) {
		case 0:
			return 320;
		case 1:
			return 640;
		case 2:
			return 800;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			return 1280;
		case 18:
		case 19:
			return 1920;
		case 11:
			return 1360;
		case 12:
			return 1366;
		case 13:
			return 1400;
		case 14:
			return 1440;
		case 23:
		case 24:
		case 25:
			return 2560;
		case 26:
			return 2736;
		case 15:
		case 16:
			return 1600;
		case 17:
			return 1680;
		case 5:
			return 1152;
		case 20:
		case 21:
			return 2048;
		case 22:
			return 2280;
		case 27:
			return 3840;
		case 28:
			return 4096;
		default:
			return 1024;
		}
	}

	/**
	 * Shares its index set with mapIndexToWidth, but indexes 4, 7, 11 and 12 have no case here and
	 * return 768, so index 11 gives 1360 by 768.
	 */
	private int mapIndexToHeight(int index) {
		switch (index) {
		case 0:
			return 240;
		case 1:
			return 480;
		case 2:
		case 3:
			return 600;
		case 5:
			return 864;
		case 6:
			return 720;
		case 8:
			return 800;
		case 9:
			return 960;
		case 10:
			return 1024;
		case 16:
		case 19:
			return 1200;
		case 18:
		case 22:
			return 1080;
		case 13:
		case 17:
			return 1050;
		case 14:
		case 15:
			return 900;
		case 23:
			return 1440;
		case 24:
			return 1600;
		case 20:
			return 1152;
		case 21:
			return 1536;
		case 25:
			return 1920;
		case 27:
		case 28:
			return 2160;
		case 26:
			return 1824;

		default:
			return 768;
		}
	}

	// Writes a default value for every preference that has not been stored yet.
	private void initDefaults() {

		// All defaults go into one editor that is applied once at the end. Each put is guarded by
		// contains, so a value the user already stored is not overwritten.
		SharedPreferences.Editor editor = prefs.edit();
		String uuidKey = context.getResources().getString(R.string.uuidKey);
		String imageCompressionKey = context.getResources().getString(R.string.imageCompressionKey);
		String colorDepthKey = context.getResources().getString(R.string.colorDepthKey);
		String renderChannelKey = context.getResources().getString(R.string.renderChannelKey);
		String ktmMouseKey = context.getResources().getString(R.string.ktmMouseKey);
		String ktmTouchTypeKey = context.getResources().getString(R.string.ktmTouchTypeKey);
		String autoRotateKey = context.getResources().getString(R.string.autoRotateKey);
		String displayMenuKey = context.getResources().getString(R.string.displayMenuKey);
		String legacyIpKey = context.getResources().getString(R.string.legacyIpKey);
		String syncKey = context.getResources().getString(R.string.syncKey);
		String secondaryAddressKey = context.getResources().getString(R.string.secondaryAddressKey);
		String fpsKey = context.getResources().getString(R.string.fpsKey);
		String bitmapConfigKey = context.getResources().getString(R.string.bitmapConfigKey);
		String audioSupportedKey = context.getResources().getString(R.string.audioSupportedKey);
		String audioActiveKey = context.getResources().getString(R.string.audioActiveKey);
		String cursorEnabledKey = context.getResources().getString(R.string.cursorEnabledKey);
		String offsetXKey = context.getResources().getString(R.string.offsetXKey);
		String offsetYKey = context.getResources().getString(R.string.offsetYKey);
		String bitrateMinKey = context.getResources().getString(R.string.bitrateMinKey);
		String bitrateMaxKey = context.getResources().getString(R.string.bitrateMaxKey);
		String compressionKey = context.getResources().getString(R.string.compressionKey);
		String autoPersistKey = context.getResources().getString(R.string.autoPersistKey);
		String featureEnabledKey = context.getResources().getString(R.string.featureEnabledKey);
		String autoConnectKey = context.getResources().getString(R.string.autoConnectKey);

		if (!prefs.contains(uuidKey)) {
			// Braced random UUID string, the same form getUuid builds when the key is missing.
			String uuidText = "{" + UUID.randomUUID().toString() + "}";
			editor.putString(uuidKey, uuidText);
		}

		if (!prefs.contains(imageCompressionKey)) {
			editor.putInt(imageCompressionKey, 60);
		}

		if (!prefs.contains(colorDepthKey)) {
			editor.putString(colorDepthKey, "6");
		}

		if (!prefs.contains(renderChannelKey)) {
			editor.putString(renderChannelKey, "2");
		}

		if (!prefs.contains(autoRotateKey)) {
			editor.putBoolean(autoRotateKey, false);
		}

		if (!prefs.contains(displayMenuKey)) {
			editor.putBoolean(displayMenuKey, true);
		}

		if (!prefs.contains(ktmTouchTypeKey)) {
			editor.putString(ktmTouchTypeKey, "0");
		}

		if (!prefs.contains(autoConnectKey)) {
			editor.putBoolean(autoConnectKey, true);
		}

		if (!prefs.contains(featureEnabledKey)) {
			editor.putBoolean(featureEnabledKey, true);
		}

		if (!prefs.contains(ktmMouseKey)) {
			editor.putBoolean(ktmMouseKey, true);
		}

		if (!prefs.contains(legacyIpKey)) {
			editor.putBoolean(legacyIpKey, false);
		}

		if (!prefs.contains(syncKey)) {
			editor.putBoolean(syncKey, true);
		}

		if (!prefs.contains(secondaryAddressKey)) {
			editor.putString(secondaryAddressKey, "");
		}

		if (!prefs.contains(fpsKey)) {
			// One of the values validateFps keeps, so getFps reads 30 before any validation.
			editor.putString(fpsKey, "30");
		}

		if (!prefs.contains(bitmapConfigKey)) {
			editor.putString(bitmapConfigKey, "0");
		}

		if (!prefs.contains(audioSupportedKey)) {
			editor.putBoolean(audioSupportedKey, true);
		}

		if (!prefs.contains(audioActiveKey)) {
			editor.putBoolean(audioActiveKey, false);
		}

		if (!prefs.contains(cursorEnabledKey)) {
			editor.putBoolean(cursorEnabledKey, false);
		}

		// offsetXKey and offsetYKey are read back by getAutoConnectTimer and
		// getConnectionLostTimer, which also fall back to 0.
		if (!prefs.contains(offsetXKey)) {
			editor.putInt(offsetXKey, 0);
		}

		if (!prefs.contains(offsetYKey)) {
			editor.putInt(offsetYKey, 0);
		}

		// bitrateMinKey and bitrateMaxKey are read by getConnectionCheckInterval and
		// getConnectionTimeout, whose fallbacks of 10000 and 20000 match these seeds.
		if (!prefs.contains(bitrateMinKey)) {
			editor.putInt(bitrateMinKey, 10000);
		}

		if (!prefs.contains(bitrateMaxKey)) {
			editor.putInt(bitrateMaxKey, 20000);
		}

		if (!prefs.contains(compressionKey)) {
			// Until validateCompression runs, getCompressionType reads "2" as CHOOSE_BEST.
			// validateCompression then rewrites it to "5", which reads the same.
			editor.putString(compressionKey, "2");
		}

		if (!prefs.contains(autoPersistKey)) {
			editor.putBoolean(autoPersistKey, false);
		}

		editor.apply();

	}

	/**
	 * Integer.parseInt throws NumberFormatException on a non-numeric stored value. Numbers 1-8 map
	 * to their ColorSampling and any other number maps to UNDEFINED, so the seeded "6" yields
	 * YUV420.
	 */
	private ProtocolConstants.ColorSampling getColorDepthMode() {
		String colorDepthKey = context.getResources().getString(R.string.colorDepthKey);
		if (colorDepthKey == null) {
			return ProtocolConstants.ColorSampling.PROTOCOL_V3DDK_SMPL_COLOR_YUV420;
		}

		int colorDepth = Integer.parseInt(prefs.getString(colorDepthKey, "6"));
		switch (colorDepth) {
		case 1:
			return ProtocolConstants.ColorSampling.PROTOCOL_V3DDK_SMPL_UNUSED1;
		case 2:
			return ProtocolConstants.ColorSampling.PROTOCOL_V3DDK_SMPL_UNUSED2;
		case 3:
			return ProtocolConstants.ColorSampling.PROTOCOL_V3DDK_SMPL_UNUSED3;
		case 4:
			return ProtocolConstants.ColorSampling.PROTOCOL_V3DDK_SMPL_UNUSED4;
		case 5:
			return ProtocolConstants.ColorSampling.PROTOCOL_V3DDK_SMPL_COLOR_YUV444;
		case 6:
			return ProtocolConstants.ColorSampling.PROTOCOL_V3DDK_SMPL_COLOR_YUV420;
		case 7:
			return ProtocolConstants.ColorSampling.PROTOCOL_V3DDK_SMPL_COLOR_YUV422;
		case 8:
			return ProtocolConstants.ColorSampling.PROTOCOL_V3DDK_SMPL_COLOR_MAX;
		default:
			return ProtocolConstants.ColorSampling.PROTOCOL_V3DDK_SMPL_COLOR_UNDEFINED;
		}
	}

	/**
	 * Only "3" and "4" select MJPEG and H264. Every other string, including the fallback "5" and
	 * the seeded "2", selects CHOOSE_BEST.
	 */
	public ProtocolConstants.CompressionType getCompressionType() {
		String compressionKey = context.getResources().getString(R.string.compressionKey);

		String compressionSetting = prefs.getString(compressionKey, "5");

		if (compressionSetting.equals("3")) {
			return ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG;
		} else if (compressionSetting.equals("4")) {
			return ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_H264;
		}
		return ProtocolConstants.CompressionType.PROTOCOL_SPCDSK_SMPL_COMPRESSION_CHOOSE_BEST;
	}

	/**
	 * Reads the int under bitrateMinKey, which initDefaults seeds with 10000.
	 */
	public int getConnectionCheckInterval() {
		String checkIntervalKey = context.getResources().getString(R.string.bitrateMinKey);
		return prefs.getInt(checkIntervalKey, 10000);
	}

	/**
	 * Reads the int under bitrateMaxKey, which initDefaults seeds with 20000.
	 */
	public int getConnectionTimeout() {
		String timeoutKey = context.getResources().getString(R.string.bitrateMaxKey);
		return prefs.getInt(timeoutKey, 20000);
	}

	/**
	 * 0 until incrementRetryCount has stored a value; that method never stores more than 5.
	 */
	public int getRetryCount() {
		String retryCountKey = context.getResources().getString(R.string.retryCountKey);
		return prefs.getInt(retryCountKey, 0);
	}

	public int getWidthForIndex(int index) {
		return mapIndexToWidth(index);
	}

	public int getHeightForIndex(int index) {
		return mapIndexToHeight(index);
	}

	/**
	 * The first call copies the current in-memory native width into preferences. Later calls
	 * return that stored value until setSavedWidth replaces it, so a call made before
	 * setNativeResolution stores 0.
	 */
	public int getSavedWidth() {
		String nativeWidthKey = context.getResources().getString(R.string.nativeWidthKey);
		if (!prefs.contains(nativeWidthKey)) {
			prefs.edit().putInt(nativeWidthKey, getNativeWidth()).apply();
		}

		return prefs.getInt(nativeWidthKey, getNativeWidth());
	}

	/**
	 * Same first-call copy as getSavedWidth, using the native height.
	 */
	public int getSavedHeight() {
		String nativeHeightKey = context.getResources().getString(R.string.nativeHeightKey);
		if (!prefs.contains(nativeHeightKey)) {
			prefs.edit().putInt(nativeHeightKey, getNativeHeight()).apply();
		}

		return prefs.getInt(nativeHeightKey, getNativeHeight());
	}

	/**
	 * The key is namespaced with encPasswordPrefix, shared with setServerPin and
	 * removeServerPin. A missing entry reads as an empty string.
	 */
	public String getServerPin(String key) {
		return prefs.getString(ProtocolConstants.encPasswordPrefix + key, "");
	}

	/**
	 * Short.parseShort throws on a non-numeric stored string. Calling validateFps first limits the
	 * value to 30, 60, 90 or 120.
	 */
	public short getFps() {
		String fpsKey = context.getResources().getString(R.string.fpsKey);
		return Short.parseShort(prefs.getString(fpsKey, "60"));
	}

	public int getImageCompression() {
		String imageCompressionKey = context.getResources().getString(R.string.imageCompressionKey);
		return prefs.getInt(imageCompressionKey, 60);
	}

	/**
	 * Returns 1 until updateRotation has stored 0 or 1.
	 */
	public int getRotation() {
		if (rotation == -1) {
			return 1;
		}

		return rotation;
	}

	/**
	 * If the key is missing, generates a braced UUID and persists it, so the same identifier comes
	 * back on later calls.
	 */
	public String getUuid() {
		String uuidKey = context.getResources().getString(R.string.uuidKey);
		if (!prefs.contains(uuidKey)) {
			String uuidText = "{" + UUID.randomUUID().toString() + "}";
			prefs.edit().putString(uuidKey, uuidText).apply();
		}

		return prefs.getString(uuidKey, "");
	}

	public int getKtmTouchType() {
		String ktmTouchTypeKey = context.getResources().getString(R.string.ktmTouchTypeKey);

		if (ktmTouchTypeKey == null) {
			return 0;
		}

		// A non-numeric stored string makes Integer.parseInt throw.
		return Integer.parseInt(prefs.getString(ktmTouchTypeKey, "0"));
	}

	public int getPreferredDisplayIndex() {
		String preferredDisplayKey = context.getResources().getString(R.string.preferredDisplayKey);
		// -1 means no preferred display has been stored.
		return prefs.getInt(preferredDisplayKey, -1);
	}

	public int getFabMode() {
		String displayIndexKey = context.getResources().getString(R.string.displayIndexKey);
		return prefs.getInt(displayIndexKey, 1);
	}

	public int getNativeWidth() {
		return nativeWidth;
	}

	public int getNativeHeight() {
		return nativeHeight;
	}

	/**
	 * Rebuilds the list from recentCountKey and the entries stored under recentPrefixKey followed
	 * by an index from 0 to count-1. Missing indexes are skipped, so count 3 with only keys 0 and
	 * 2 present returns two entries.
	 */
	public List getRecentList() {
		String recentPrefixKey = context.getResources().getString(R.string.recentPrefixKey);
		String recentCountKey = context.getResources().getString(R.string.recentCountKey);
		List list = new ArrayList<String>();

		int count = prefs.getInt(recentCountKey, 0);
		if (count == 0) {
			return list;
		}

		for (int i = 0; i < count; ++i) {
			String entry = prefs.getString(recentPrefixKey + i, null);
			if (entry != null) {
				list.add(entry);
			}
		}

		return list;
	}

	public SharedPreferences getPreferences() {
		return prefs;
	}

	public Context getContext() {
		return context;
	}

	public boolean isNetworkEnabled() {
		String autoConnectKey = context.getResources().getString(R.string.autoConnectKey);
		return prefs.getBoolean(autoConnectKey, true);
	}

	/**
	 * Starts at TJSAMP_420, and only YUV444 and YUV422 change it. UNDEFINED and the UNUSED modes
	 * therefore also give 420.
	 */
	public ProtocolConstants.ChromaSubsampling getChromaSubsampling() {
		ProtocolConstants.ChromaSubsampling output = ProtocolConstants.ChromaSubsampling.TJSAMP_420;
		ProtocolConstants.ColorSampling colorSetting = getColorDepthMode();
		if (colorSetting.equals(ProtocolConstants.ColorSampling.PROTOCOL_V3DDK_SMPL_COLOR_YUV444)) {
			output = ProtocolConstants.ChromaSubsampling.TJSAMP_444;
		} else if (colorSetting.equals(ProtocolConstants.ColorSampling.PROTOCOL_V3DDK_SMPL_COLOR_YUV422)) {
			output = ProtocolConstants.ChromaSubsampling.TJSAMP_422;
		} else if (colorSetting.equals(ProtocolConstants.ColorSampling.PROTOCOL_V3DDK_SMPL_COLOR_YUV420)) {
			output = ProtocolConstants.ChromaSubsampling.TJSAMP_420;
		}

		return output;
	}

	/**
	 * Reads offsetXKey, seeded 0 by initDefaults.
	 */
	public int getAutoConnectTimer() {
		String offsetXKey = context.getResources().getString(R.string.offsetXKey);
		return prefs.getInt(offsetXKey, 0);
	}

	/**
	 * Reads offsetYKey, seeded 0 by initDefaults.
	 */
	public int getConnectionLostTimer() {
		String offsetYKey = context.getResources().getString(R.string.offsetYKey);
		return prefs.getInt(offsetYKey, 0);
	}

	/**
	 * Caps the stored count at 5: when it is already 5, the next value 6 is rejected and nothing
	 * is written.
	 */
	public void incrementRetryCount() {
		int retryCount = getRetryCount() + 1;

		if (retryCount > 5) {
			return;
		}

		String retryCountKey = context.getResources().getString(R.string.retryCountKey);

		prefs.edit().putInt(retryCountKey, retryCount).apply();
	}

	public boolean isFpsCounterShown() {
		// Reads autoPersistKey, seeded false by initDefaults.
		String autoPersistKey = context.getString(R.string.autoPersistKey);
		return prefs.getBoolean(autoPersistKey, false);
	}

	/**
	 * Writes audioActiveKey. isSonarPenEnabled still requires pen input and the RECORD_AUDIO
	 * permission before it reports true.
	 */
	public void setSonarPenEnabled(boolean enabled) {
		String audioActiveKey = context.getResources().getString(R.string.audioActiveKey);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(audioActiveKey, enabled);
		editor.apply();
	}

	/**
	 * Looks up the two keys through the passed context but reads values from the stored prefs,
	 * printing -1 when those keys are absent. The remaining lines go through the getters, so
	 * getFps can throw here on a non-numeric fps value.
	 */
	public void logSettings(Context context) {
		String imageCompressionKey = context.getResources().getString(R.string.imageCompressionKey);
		String colorDepthKey = context.getResources().getString(R.string.colorDepthKey);
		Log.d("SA_SETTINGS", "------------- SETTINGS ----------------", null);
		Log.d("SA_SETTINGS", "Image Compression: " + prefs.getInt(imageCompressionKey, -1), null);
		Log.d("SA_SETTINGS", "Color Depth: " + prefs.getString(colorDepthKey, "-1"), null);
		Log.d("SA_SETTINGS", "Native Res X: " + getNativeWidth() + " Y:" + getNativeHeight(), null);
		Log.d("SA_SETTINGS", "Ktm-Mouse: " + isKtmMouse(), null);
		Log.d("SA_SETTINGS", "Ktm Touch Type: " + getKtmTouchType(), null);
		Log.d("SA_SETTINGS", "Autorotation: " + isAutoRotate(), null);
		Log.d("SA_SETTINGS", "Display Menu: " + isDisplayMenu(), null);
		Log.d("SA_SETTINGS", "Fps: " + getFps(), null);
		Log.d("SA_SETTINGS", "Rendering Format: " + getBitmapConfig(), null);
		Log.d("SA_SETTINGS", "---------------------------------------", null);
	}

	public void setCursorEnabled(boolean enabled) {
		String cursorEnabledKey = context.getResources().getString(R.string.cursorEnabledKey);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(cursorEnabledKey, enabled);
		editor.apply();
	}

	/**
	 * Writes touchEnabledKey, the same key isPlayAudioEnabled reads with a false fallback.
	 */
	public void setPlayAudioEnabled(boolean enabled) {
		String touchEnabledKey = context.getResources().getString(R.string.touchEnabledKey);
		prefs.edit().putBoolean(touchEnabledKey, enabled).apply();
	}

	public void setWelcomeDialogEnabled(boolean enabled) {
		String featureEnabledKey = context.getResources().getString(R.string.featureEnabledKey);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(featureEnabledKey, enabled);
		editor.apply();
	}

	/**
	 * Stores the ordinal as a decimal string. getConnectionMode maps 0, 1 and 2 back to OFF, IP
	 * and HOSTNAME, so the round trip holds only while the enum ordinals match that mapping.
	 */
	public void setConnectionMode(ProtocolConstants.NameDisplayMode mode) {
		String connectionModeKey = context.getResources().getString(R.string.connectionModeKey);
		prefs.edit().putString(connectionModeKey, Integer.toString(mode.ordinal())).apply();
	}

	/**
	 * A null context returns early and leaves the instance as it was. Each non-null call seeds
	 * defaults again, but only keys that are still missing get written.
	 */
	public void init(Context context) {
		if (context == null) {
			return;
		}

		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		initDefaults();
	}

	/**
	 * Integer.parseInt throws on a non-numeric string before anything is written.
	 */
	public void setSavedWidth(String width) {
		String nativeWidthKey = context.getResources().getString(R.string.nativeWidthKey);
		int value = Integer.parseInt(width);
		prefs.edit().putInt(nativeWidthKey, value).apply();
	}

	public boolean isAudioAllowed() {
		String audioAllowedKey = context.getResources().getString(R.string.audioAllowedKey);
		return prefs.getBoolean(audioAllowedKey, true);
	}

	public void setSavedHeight(String height) {
		String nativeHeightKey = context.getResources().getString(R.string.nativeHeightKey);
		int value = Integer.parseInt(height);
		prefs.edit().putInt(nativeHeightKey, value).apply();
	}

	public boolean isPlayAudioEnabled() {
		String touchEnabledKey = context.getResources().getString(R.string.touchEnabledKey);
		return prefs.getBoolean(touchEnabledKey, false);
	}

	/**
	 * Uses the same encPasswordPrefix-prefixed key as getServerPin and removeServerPin.
	 */
	public void setServerPin(String key, String pin) {
		prefs.edit().putString(ProtocolConstants.encPasswordPrefix + key, pin).apply();
	}

	public boolean isAutoRotate() {
		String autoRotateKey = context.getResources().getString(R.string.autoRotateKey);
		return prefs.getBoolean(autoRotateKey, false);
	}

	// Rotations 0 and 2 report portrait as rotated, 1 and 3 report landscape as rotated.
	public void updateRotation(int orientation, int width) {
		// The width argument is switched on as a value from 0 to 3, and any other value sets
		// rotation to 1. For example, 0 in landscape gives 0, while 1 in landscape gives 1.
		switch (width) {
		case 0:
		case 2:
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				rotation = 1;
			} else {
				rotation = 0;
			}
			break;
		case 1:
		case 3:
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				rotation = 1;
			} else {
				rotation = 0;
			}
			break;
		default:
			rotation = 1;
			break;
		}
	}

	public boolean isSyncEnabled() {
		String syncKey = context.getResources().getString(R.string.syncKey);
		return prefs.getBoolean(syncKey, true);
	}

	public void setPreferredDisplayIndex(int displayIndex) {
		String preferredDisplayKey = context.getResources().getString(R.string.preferredDisplayKey);
		prefs.edit().putInt(preferredDisplayKey, displayIndex).apply();
	}

	public boolean isDisplayMenu() {
		String displayMenuKey = context.getResources().getString(R.string.displayMenuKey);
		return prefs.getBoolean(displayMenuKey, true);
	}

	public void setFabMode(int fabMode) {
		String displayIndexKey = context.getResources().getString(R.string.displayIndexKey);
		prefs.edit().putInt(displayIndexKey, fabMode).apply();
	}

	public boolean isKtmMouse() {
		String ktmMouseKey = context.getResources().getString(R.string.ktmMouseKey);
		return prefs.getBoolean(ktmMouseKey, true);
	}

	/**
	 * Not persisted here. getSavedWidth and getSavedHeight take these values only when their keys
	 * are still missing.
	 */
	public void setNativeResolution(int width, int height) {
		nativeWidth = width;
		nativeHeight = height;
	}

	public boolean isCursorEnabled() {
		String cursorEnabledKey = context.getResources().getString(R.string.cursorEnabledKey);
		return prefs.getBoolean(cursorEnabledKey, false);
	}

	/**
	 * Replaces context and prefs without calling initDefaults, unlike init.
	 */
	public void attachContext(Context aContext) {
		context = aContext;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * True only when the stored flag is set, pen input is on and RECORD_AUDIO is granted at the
	 * time of the call.
	 */
	public boolean isSonarPenEnabled() {
		String audioActiveKey = context.getResources().getString(R.string.audioActiveKey);
		return (prefs.getBoolean(audioActiveKey, false) && isPenInputEnabled()
				&& AndroidUtil.hasPermission(context, Manifest.permission.RECORD_AUDIO));
	}

	public boolean isPenInputEnabled() {
		String audioSupportedKey = context.getResources().getString(R.string.audioSupportedKey);
		return prefs.getBoolean(audioSupportedKey, true);
	}

	public boolean isWelcomeDialogEnabled() {
		String featureEnabledKey = context.getResources().getString(R.string.featureEnabledKey);
		return prefs.getBoolean(featureEnabledKey, true);
	}

	/**
	 * Moves the server to the front and rewrites the count before the entries, each with its own
	 * apply. The list has no size limit. Example: [a, b] plus b gives [b, a], and adding c then
	 * gives [c, b, a] with count 3.
	 */
	public void addRecent(String server) {
		String recentPrefixKey = context.getResources().getString(R.string.recentPrefixKey);
		String recentCountKey = context.getResources().getString(R.string.recentCountKey);
		List list = getRecentList();
		// List.remove(Object) removes the first equal entry, so an existing server is not stored
		// twice.
		list.remove(server);
		list.add(0, server);

		prefs.edit().putInt(recentCountKey, list.size()).apply();

		for (int i = 0; i < list.size(); ++i) {
			String entry = (String) list.get(i);
			if (entry != null) {
				prefs.edit().putString(recentPrefixKey + i, entry).apply();
			}
		}
	}

	/**
	 * Any value outside 30/60/90/120 is rewritten to "30".
	 */
	public void validateFps() {
		String fpsKey = context.getResources().getString(R.string.fpsKey);
		String fpsSetting = prefs.getString(fpsKey, "30");
		if (!(fpsSetting.equals("30") || fpsSetting.equals("60") || fpsSetting.equals("90")
				|| fpsSetting.equals("120"))) {
			prefs.edit().putString(fpsKey, "30").apply();
		}
	}

	/**
	 * Keeps "3", "4" and "5" and rewrites anything else, including the seeded "2", to "5".
	 * getCompressionType reads "2" and "5" alike as CHOOSE_BEST.
	 */
	public void validateCompression() {
		String compressionKey = context.getResources().getString(R.string.compressionKey);
		String compressionSetting = prefs.getString(compressionKey, "5");

		if (!(compressionSetting.equals("3") || compressionSetting.equals("4") || compressionSetting.equals("5"))) {
			prefs.edit().putString(compressionKey, "5").apply();
		}
	}

	public void removeServerPin(String key) {
		prefs.edit().remove(ProtocolConstants.encPasswordPrefix + key).apply();
	}

	public String getLastIp() {
		String lastIpKey = context.getResources().getString(R.string.lastIpKey);
		return prefs.getString(lastIpKey, "");
	}

	public String getSecondaryAddress() {
		String secondaryAddressKey = context.getResources().getString(R.string.secondaryAddressKey);
		return prefs.getString(secondaryAddressKey, "");
	}

	public ProtocolConstants.NameDisplayMode getConnectionMode() {
		String connectionModeKey = context.getResources().getString(R.string.connectionModeKey);

		String legacyIpKey = context.getResources().getString(R.string.legacyIpKey);

		// Migrate the old boolean setting into the connection mode setting.
		if (prefs.contains(legacyIpKey)) {
			if (prefs.getBoolean(legacyIpKey, false)) {
				// A true legacy flag becomes mode "1", which reads as IP. A false flag leaves the
				// mode untouched. The key is removed either way, and a later init seeds it again
				// as false, so this branch then only removes it.
				prefs.edit().putString(connectionModeKey, "1").apply();
			}

			prefs.edit().remove(legacyIpKey).apply();
		}

		if (connectionModeKey == null) {
			return ProtocolConstants.NameDisplayMode.OFF;
		}

		// Integer.parseInt throws on a non-numeric stored string. Numbers other than 1 and 2
		// return OFF.
		int mode = Integer.parseInt(prefs.getString(connectionModeKey, "0"));

		switch (mode) {
		case 0:
		default:
			return ProtocolConstants.NameDisplayMode.OFF;
		case 1:
			return ProtocolConstants.NameDisplayMode.IP;
		case 2:
			return ProtocolConstants.NameDisplayMode.HOSTNAME;
		}
	}

	/**
	 * Only a stored "1" gives ARGB_8888. The seeded "0" and any other number give RGB_565, and a
	 * non-numeric string throws.
	 */
	public Bitmap.Config getBitmapConfig() {
		String bitmapConfigKey = context.getResources().getString(R.string.bitmapConfigKey);

		if (bitmapConfigKey == null) {
			return Bitmap.Config.RGB_565;
		}

		int configId = Integer.parseInt(prefs.getString(bitmapConfigKey, "0"));

		if (configId == 1) {
			return Bitmap.Config.ARGB_8888;
		}
		return Bitmap.Config.RGB_565;
	}
}
