package app.order;

import app.net.CorporateAddress;
import app.net.OrderServerClient;
import app.net.OrderServerClient.Listener;

import protocol.OrderDataReply;
import protocol.OrderDataRequest;

/**
 * Requests data for one order, identified by its id, and reports the response or the error
 * code.
 */
public class GetOrderDataRunnable
	implements Runnable
{
	public final String tag= "GetOrderDataRunnable";

	private long orderId= 0L;

	private CorporateAddress server;
	private Listener listener;

	public GetOrderDataRunnable(long orderId, Listener callback, CorporateAddress server){
		this.orderId= orderId;
		this.server= server;
		this.listener= callback;
	}

	@Override
	public void run(){
		OrderServerClient connection= new OrderServerClient(this.server, this.listener);
		OrderDataRequest request= new OrderDataRequest();
		request.orderId= this.orderId;
		// A null response is treated as failure.
		OrderDataReply response= (OrderDataReply) connection.execute(request);
		if (response != null)
			onSuccess(response);
		else {
			onError(connection.getErrorCode());
		}
	}

	// Meant to be overridden by the caller.
	public void onError(int errorCode){
		throw new NullPointerException();
	}

	// Meant to be overridden by the caller.
	public void onSuccess(OrderDataReply response){
		throw new NullPointerException();
	}
}
