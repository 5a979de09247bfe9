package app.order;

import model.IdRef;
import app.net.CorporateAddress;
import app.net.OrderServerClient;
import app.net.OrderServerClient.Listener;

import protocol.IntPacket;
import protocol.SetOrderStateRequest;

/**
 * Sends a new state for one order and reports the reply. Failures go to onError, which does
 * nothing by default.
 */
public class SetOrderStateTask
	implements Runnable
{
	public final String tag= "SetOrderStateRunnable";

	protected IdRef state= null;

	protected long orderId= 0L;

	private CorporateAddress server;
	private Listener listener;

	public SetOrderStateTask(long orderId, IdRef ref, Listener callback, CorporateAddress server){
		this.state= ref;
		this.orderId= orderId;
		this.server= server;
		this.listener= callback;
	}

	@Override
	public void run(){
		OrderServerClient connection= new OrderServerClient(this.server, this.listener);
		SetOrderStateRequest request= new SetOrderStateRequest();
		request.orderId= this.orderId;
		request.ref= this.state;
		// A null response is treated as failure, and it is silent unless onError is overridden.
		IntPacket response= (IntPacket) connection.execute(request);
		if (response != null)
			onSuccess(response);
		else {
			onError(connection.getErrorCode());
		}
	}

	/**
	 * Does nothing by default, so a failed state change goes unreported unless a subclass
	 * overrides it.
	 */
	public void onError(int errorCode){
	}

	// Meant to be overridden by the caller.
	public void onSuccess(IntPacket response){
		throw new NullPointerException();
	}
}
