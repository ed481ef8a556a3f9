package de.belvodor.aWARemotePro;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneListener extends PhoneStateListener
{
	private String ip;
	private String port;
	private boolean enabled = false;
	/**
	 * Counts callbacks. The first one, which reports the current state on registering, is skipped.
	 */
	private int i = 0;
	/**
	 * Set when a call starts while nothing is playing, so the call's end does not start playback.
	 */
	private boolean dontPlay = false;
	/**
	 * Set from a call's first callback to its end, so that ringing and then off-hook count as one call.
	 */
	private boolean inCall = false;
	
	public PhoneListener(String ip, String port, boolean enabled)
	{
		super();
		this.ip = ip;
		this.port = port;
		this.enabled = enabled;
	}
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		super.onCallStateChanged(state, incomingNumber);
		try
		{
			// the first callback after registering is ignored
			if(i>0) {
			// Ringing and then off-hook both arrive during one call: only the first decides.
			if(((state == TelephonyManager.CALL_STATE_RINGING && enabled) || (state == TelephonyManager.CALL_STATE_OFFHOOK && enabled)) && !inCall)
			{
				inCall = true;
				if(awc.isPlaying == 1)
				{
					SendMsgThread pause = new SendMsgThread("pause", ip, Integer.parseInt(port));
					pause.start();
				}
				else
				{
					dontPlay = true;
				}
			}
			
			if(state == TelephonyManager.CALL_STATE_IDLE && enabled)
			{
				if(!dontPlay)
				{
					SendMsgThread play = new SendMsgThread("play", ip, Integer.parseInt(port));
					play.start();
				}
				// Reset after each call so the next call starts fresh.
				dontPlay = false;
				inCall = false;
			}
			}
			i++;
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
