package app.order;

import app.net.CorporateAddress;
import app.net.OrderServerClient;
import app.net.OrderServerClient.Listener;

import protocol.NameRequest;
import protocol.OrderListReply;

/**
 * Requests all orders for one user id and reports the batch or the error code.
 */
public class GetOrdersRunnable
	implements Runnable
{
	public final String tag= "GetOrdersRunnable";

	private final String userId;

	private CorporateAddress server;
	private Listener listener;

	public GetOrdersRunnable(String id, Listener callback, CorporateAddress server){
		this.userId= id;
		this.server= server;
		this.listener= callback;
	}

	@Override
	public void run(){
		OrderServerClient connection= new OrderServerClient(this.server, this.listener);
		NameRequest nameRequest= new NameRequest();
		nameRequest.name= this.userId;
		// A null reply is treated as failure. The error code comes from the same connection object.
		OrderListReply orders= (OrderListReply) connection.execute(nameRequest);
		if (orders != null)
			onSuccess(orders);
		else {
			onError(connection.getErrorCode());
		}
	}

	// Meant to be overridden by the caller.
	public void onError(int errorCode){
		throw new NullPointerException();
	}

	// Meant to be overridden by the caller.
	public void onSuccess(OrderListReply orders){
		throw new NullPointerException();
	}
}
