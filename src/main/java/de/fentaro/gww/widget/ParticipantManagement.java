/*
 * Gathers, for one gguid, the user participants of an appointment and the addresses of its dossier
 * through two asynchronous REST requests and merges them into a single AddressData list passed to
 * the caller's callback. AddressData wraps a single source, either an address or a participant,
 * together with the name taken from it.
 */
package de.fentaro.gww.widget;

import android.content.Context;

import de.fentaro.gww.client_lib.json.JAddress;
import de.fentaro.gww.client_lib.json.JParticipant;
import de.fentaro.gww.client_lib.util.ALog;
import de.fentaro.gww.client_lib.util.Callback;
import de.fentaro.gww.library.UserCredentials;
import de.fentaro.gww.library.networking.RestServiceConnector;

import java.util.ArrayList;

public class ParticipantManagement
{
	private static final String LOG_TAG = "Participant_Man";
	
	public static void fetch(final Context context, String gguid, final Callback<ArrayList<AddressData>> callback)
	{
		UserCredentials credentials = UserCredentials.getCredentials(context);
		// Without credentials nothing is requested and the callback is not called.
		if(credentials == null)
		{
			ALog.d(LOG_TAG, "No user verified!");
			return;
		}
		// Shared by both responses; the callback runs once both have answered, whichever is last.
		final ArrayList<AddressData> list = new ArrayList<AddressData>();
		// Counts the answers still missing: the participants' and the addresses'.
		final int[] pending = {2};
		
		RestServiceConnector.getParticipants(context,
				gguid, credentials.username, credentials.password, credentials.server,
				new Callback<ArrayList<JParticipant>>()
				{
					@Override
					public void call(ArrayList<JParticipant> value)
					{
						if(value == null)
						{
							ALog.d(LOG_TAG, "Appointment participant request failed!");
						}
						else
						{
							for(JParticipant part: value)
							{
								// Only participants of type user are kept; all other types are
								// dropped.
								if(part.pType == JParticipant.ParticipantType.user)
									list.add(new AddressData(part));
							}
						}
						// The count drops even when this request failed, so the list may then hold
						// only dossier addresses.
						if(--pending[0] == 0)
							callback.call(list);
					}
				});
		RestServiceConnector.getDossierAddresses(context, credentials.username, credentials.password, gguid,
				credentials.server, new Callback<ArrayList<JAddress>>()
				{
					@Override
					public void call(ArrayList<JAddress> value)
					{
						if(value == null)
						{
							ALog.d(LOG_TAG, "Dossier address request failed!");
						}
						else
						{
							for(JAddress address: value)
							{
								list.add(new AddressData(address));
							}
							if(--pending[0] == 0)
								callback.call(list);
						}
					}
				});
	}
	
	
	/**
	 * Exactly one of address and participant is set, according to the constructor used; the other
	 * stays null.
	 */
	public static class AddressData
	{
		public final JAddress address;
		public final JParticipant participant;
		
		private final String name;
		
		public AddressData(JAddress address)
		{
			this.address = address;
			this.participant = null;
			this.name = address.getName();
		}
		
		public AddressData(JParticipant participant)
		{
			this.address = null;
			this.participant = participant;
			this.name = participant.displayName;
		}
	}
}
