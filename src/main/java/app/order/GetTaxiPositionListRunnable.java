package app.order;

import app.net.CorporateAddress;
import app.net.OrderServerClient;
import app.net.OrderServerClient.Listener;

import protocol.EmptyPacket;
import protocol.ItemListReply;

/**
 * Requests the position list and reports the reply or the error code.
 */
public class GetTaxiPositionListRunnable
	implements Runnable
{
	public final String tag= "GetTaxiPositionListRunnable";
	
	protected CorporateAddress server= null;
	
	protected Listener listener= null;

	public GetTaxiPositionListRunnable(Listener callback, CorporateAddress server){
		this.server= server;
		this.listener= callback;
	}
	
	@Override
    public void run(){
		OrderServerClient connection= new OrderServerClient(server, listener);
		// The request carries no data; only the reply decides success.
		ItemListReply positionListReply= (ItemListReply) connection.execute(new EmptyPacket());
		if (positionListReply != null)
			onSuccess(positionListReply);
		else {
			onError(connection.getErrorCode());
		}
	}

	// Meant to be overridden by the caller.
	public void onError(int errorCode){
		throw new NullPointerException();
	}

	// Meant to be overridden by the caller.
	public void onSuccess(ItemListReply positionListReply){
		throw new NullPointerException();
	}
}
