/*
 * Holds the Telegram alert settings for the anchor alarm in shared preferences and calls the
 * Telegram bot endpoints. Pairing scans the bot's getUpdates list for a message equal to the
 * pairing key, then stores that chat's id and a display name. Once an id is stored, sendMessage
 * posts text to that chat from a worker thread. Switching the active flag sends a status message
 * and a local broadcast. get(Context) must run before get().
 */
package com.ixvimex.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvimex.R;
import com.ixvimex.anchoralarm.AnchorAlarmManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelegramManager
{
	private static final String TAG = "TelegramManager";
	/**
	 * Created by the first get(Context) call; the context given then is kept, and contexts passed
	 * to later calls are ignored.
	 */
	private static TelegramManager sTelegramManager;
	private Context mAppContext;
	private SharedPreferences mPrefs;

	/**
	 * Bound to the looper of the thread that builds the instance; mTrySendMessage runs there and
	 * moves the network call onto a new thread.
	 */
	Handler sendMessageHandler = new Handler();

	private TelegramManager(Context context)
	{
		mAppContext = context;
		mPrefs = mAppContext.getSharedPreferences("com.ixvimex.mobileApp.prefs", Context.MODE_PRIVATE);
	}


	public static TelegramManager get(Context c)
	{
		if (sTelegramManager == null)
		{
			sTelegramManager = new TelegramManager(c);
		}
		return sTelegramManager;
	}

	/**
	 * Logs and returns null until get(Context) has run.
	 */
	public static TelegramManager get()
	{
		if (sTelegramManager == null)
		{
			Log.e(TAG, "Error Not initialized");
		}
		return sTelegramManager;
	}


	/**
	 * A device in slave mode, or one without a stored chat id, reports inactive whatever the
	 * stored switch says.
	 */
	public boolean isActive()
	{
		boolean isOn = mPrefs.getBoolean("aa_anchor_telegramison", false);
		return isOn && isPaired() && AnchorAlarmManager.get().anchorMode() != AnchorAlarmManager.AnchorAlarmMode.AnchorAlarmModeSlave;
	}
	public void setIsActive(boolean active)
	{
		// Compares with the derived isActive(), not the stored flag. On an unpaired device,
		// setIsActive(false) returns here and leaves a stored true in place, while
		// setIsActive(true) writes and broadcasts again on each call.
		if (active == isActive())
		{
			return;
		}

		mPrefs.edit().putBoolean("aa_anchor_telegramison", active).apply();

		// The text is "AnchorLink ", the lowercased notifications string, " - " and the lowercased
		// enabled or disabled string. The disabled message still goes out, because sending checks
		// pairing, not the flag.
		if (active)
		{
			sendMessage("AnchorLink " + mAppContext.getString(R.string.notifications).toLowerCase()+" - "+ mAppContext.getString(R.string.enabled).toLowerCase());
		}
		else
		{
			sendMessage("AnchorLink " + mAppContext.getString(R.string.notifications).toLowerCase()+" - "+ mAppContext.getString(R.string.disabled).toLowerCase());
		}

		sendNotificationTelegramSettingsChanged();
	}


	public String chatID()
	{
		return mPrefs.getString("aa_anchor_telegrampairedid", "");
	}
	public void setChatID(String chatID)
	{
		mPrefs.edit().putString("aa_anchor_telegrampairedid", chatID).apply();
	}

	public boolean isPaired()
	{
		return chatID().length() > 0;
	}

	public String username() // name of the Telegram user the device is paired with
	{
		return mPrefs.getString("aa_anchor_telegrampaireduser", "");
	}
	public void setUserName(String name)
	{
		mPrefs.edit().putString("aa_anchor_telegrampaireduser", name).apply();
	}


	/**
	 * Blocks the calling thread for the request. Returns false with no network, on an error before
	 * any match, or when no text equals the key; a match stored before a later JSON error still
	 * returns true.
	 */
	public boolean pairDeviceWithKey(String pairingKey)
	{
		boolean result = false;
		if(NetworkStatusReceiver.isNetworkAvailable())
		{
			HttpURLConnection urlConnection = null;
			try
			{
				urlConnection = GECServer.get().newConnection(com.ixvimex.constants.ServerBase.TELEGRAM + "/botYOUR_BOT_TOKEN/getUpdates");
				urlConnection.connect();

				Log.d(TAG, "The response is: " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
				InputStream iStream = urlConnection.getInputStream();
				try
				{
					JSONObject json = GECServer.get().getJsonResponse(null, iStream);
					if (json != null)
					{
						Log.d(TAG, " : " + json.toString());

						JSONArray jsonArray = json.optJSONArray("result");
						if (jsonArray != null)
						{
							// Every update whose text equals the key is applied, so the last match
							// wins. An entry without "message" is skipped; a matching one without
							// "chat" throws and ends the scan, keeping whatever was already stored.
							for (int i = 0; i < jsonArray.length(); i++)
							{
								JSONObject jsonObj = jsonArray.getJSONObject(i).optJSONObject("message");
								if (jsonObj == null)
								{
									continue;
								}

								String message = jsonObj.optString("text", "");
								if (message.equals(pairingKey))
								{
									JSONObject chatData = jsonObj.getJSONObject("chat");
									String chatID = chatData.optString("id", "");
									if (chatID.length() > 0)
									{
										setChatID(chatID);
										String chatUsername = chatData.optString("username", "");
										// Falls back to first and last name joined by an
										// underscore (first "Ann" with no last name gives "Ann_"),
										// then to the localized unknown-value string.
										if (chatUsername.length() <= 0)
										{
											String fName = chatData.optString("first_name", "");
											String lName = chatData.optString("last_name", "");
											if (lName.length() > 0 || fName.length() > 0)
											{
												chatUsername = fName + "_" + lName;
											}
										}

										if (chatUsername.length() <= 0)
										{
											chatUsername = mAppContext.getString(R.string.value_unknown);
										}
										setUserName(chatUsername);

										result = true;
									}
								}
							}
						}
					}
				}
				catch (JSONException e)
				{
					Log.d(TAG, String.format("%s", e.getMessage()));
				}
			}
			catch (IOException e)
			{
				Log.d(TAG, String.format("%s", e.getMessage()));
			}
			finally
			{
				if (urlConnection != null)
				{
					urlConnection.disconnect();
				}
			}

		}
		return result;
	}



	/**
	 * Holds one pending text: each sendMessage replaces it, the worker reads it only when it runs,
	 * and it is not cleared after sending.
	 */
	private String mMessageToSend = "";
	private Runnable mTrySendMessage = new Runnable()
	{
		@Override
		public void run()
		{
			// Drops a queued 30-second retry so that it and this run do not both start a worker.
			sendMessageHandler.removeCallbacks(this);
			Log.d(TAG, "Telegram : sending message");

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// The retry below needs isActive(), which needs pairing, so only a paired
					// device without network retries; an unpaired one drops the text.
					if(NetworkStatusReceiver.isNetworkAvailable() && isPaired())
					{
						if( mMessageToSend != null && mMessageToSend.length() > 0)
						{
							String urlStr = com.ixvimex.constants.ServerBase.TELEGRAM + "/botYOUR_BOT_TOKEN/sendMessage?chat_id=" + chatID() + "&text=" + android.net.Uri.encode(mMessageToSend);


							HttpURLConnection urlConnection = null;
							try
							{
								urlConnection = GECServer.get().newConnection(urlStr);
								urlConnection.connect();

								Log.d(TAG, "The response is: " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
								InputStream iStream = urlConnection.getInputStream();
								try
								{
									JSONObject obj = GECServer.get().getJsonResponse(null, iStream);

									if (obj != null)
									{
										Log.d(TAG, " Succesfully sent message to Telegram: " + obj.toString());
									}
									else
									{
										Log.d(TAG, " Failure sending message to Telegram : ");
									}

								}
								catch (JSONException e)
								{
									Log.d(TAG, String.format("%s", e.getMessage()));
								}
							}
							catch (IOException e)
							{
								Log.d(TAG, String.format("%s", e.getMessage()));
							}
							finally
							{
								if (urlConnection != null)
								{
									urlConnection.disconnect();
								}
							}
						}
					}
					else if (isActive() && mMessageToSend != null && mMessageToSend.length() > 0)
					{// retry later; the retry starts a new worker thread again

						sendMessageHandler.removeCallbacks(mTrySendMessage);
						sendMessageHandler.postDelayed(mTrySendMessage, 30 * 1000);
					}
				}
			}).start();
		}
	};


	/**
	 * Posts rather than running directly, so the send starts on the handler's thread whatever
	 * thread calls this.
	 */
	public void sendMessage( String message )
	{
		mMessageToSend = message;
		sendMessageHandler.post(mTrySendMessage);
	}


	private void sendNotificationTelegramSettingsChanged() {

		// Local broadcast with no extras, telling registered receivers that the Telegram settings
		// changed.
		Intent intent = new Intent("Gec_Event_AASettingsTelegramChanged");
		LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
	}
}
