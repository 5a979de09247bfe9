package app.order;

import app.net.CorporateAddress;
import app.net.OrderServerClient;
import app.net.OrderServerClient.Listener;

import protocol.EntryReply;
import protocol.LabelPacket;

/**
 * Sends one discount key and reports the reply or the error code.
 */
public class CheckDiscountKeyRunnable
	implements Runnable
{
	public final String tag= "CheckDiscountKeyRunnable";

	protected String discountKey= null;

	private CorporateAddress server;
	private Listener listener;

	public CheckDiscountKeyRunnable(String discountKey, Listener callback, CorporateAddress server){
		// The key is sent unchanged, null included.
		this.discountKey= discountKey;
		this.server= server;
		this.listener= callback;
	}

	@Override
	public void run(){
		OrderServerClient connection= new OrderServerClient(server, listener);
		LabelPacket labelPacket= new LabelPacket();
		labelPacket.label= discountKey;
		// A null reply is treated as failure.
		EntryReply entryReply= (EntryReply) connection.execute(labelPacket);
		if (entryReply != null)
			onSuccess(entryReply);
		else {
			onError(connection.getErrorCode());
		}
	}

	// Meant to be overridden by the caller.
	public void onError(int errorCode){
		throw new NullPointerException();
	}

	// Meant to be overridden by the caller.
	public void onSuccess(EntryReply reply){
		throw new NullPointerException();
	}
}
