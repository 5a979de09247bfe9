package app.order;

import model.Order;
import app.net.CorporateAddress;
import app.net.OrderServerClient;
import app.net.OrderServerClient.Listener;

import protocol.LastOrderReply;
import protocol.LastOrderRequest;

/**
 * Sends the given order as a request and reports the acknowledgement or the error code.
 */
public class GetLastOrderRunnable
	implements Runnable
{
	public final String tag= "GetLastOrderRunnable";
	protected Order order= null;
	private CorporateAddress server;
	private Listener listener;

	public GetLastOrderRunnable(Order order, Listener callback, CorporateAddress server){
		this.order= order;
		this.server= server;
		this.listener= callback;
	}

	@Override
	public void run(){
		OrderServerClient connection= new OrderServerClient(this.server, this.listener);
		LastOrderRequest request= new LastOrderRequest();
		request.order= this.order;
		// A null reply is treated as failure, and the error code comes from the same connection
		// object.
		LastOrderReply ack= (LastOrderReply) connection.execute(request);
		if (ack != null)
			onSuccess(ack);
		else {
			onError(connection.getErrorCode());
		}
	}

	// Meant to be overridden by the caller.
	public void onError(int errorCode){
		throw new NullPointerException();
	}

	// Meant to be overridden by the caller.
	public void onSuccess(LastOrderReply ack){
		throw new NullPointerException();
	}
}
