package app.order;

import app.net.CorporateAddress;
import app.net.OrderServerClient;
import app.net.OrderServerClient.Listener;

import protocol.OrderStatusReply;
import protocol.OrderStatusRequest;

/**
 * Requests the status of one order by its id. Failures go to onError, which does nothing by
 * default.
 */
public class OrderStatusTask
	implements Runnable
{
	public final String tag= "GetOrderStatusRunnable";
	// Private, so the screens' status tasks, whose own orderId says whether to poll again, see
	// the screen's field and not this one.
	private long orderId= 0L;
	private CorporateAddress server;
	private Listener listener;

	public OrderStatusTask(long orderId, Listener callback, CorporateAddress server){
		this.orderId= orderId;
		this.server= server;
		this.listener= callback;
	}

	@Override
	public void run(){
		OrderServerClient connection= new OrderServerClient(this.server, this.listener);
		OrderStatusRequest request= new OrderStatusRequest();
		request.orderId= this.orderId;
		OrderStatusReply response= (OrderStatusReply) connection.execute(request);
		if (response != null)
			onSuccess(response);
		else {
			// Unless onError is overridden, a failure here passes silently.
			onError(connection.getErrorCode());
		}
	}

	/**
	 * Does nothing by default, so failures are silent unless a subclass overrides it.
	 */
	public void onError(int errorCode){
	}

	// Meant to be overridden by the caller.
	public void onSuccess(OrderStatusReply response){
		throw new NullPointerException();
	}
}
