package app.order;

import android.text.TextUtils;

import model.Discount;
import model.Order;
import app.net.CorporateAddress;
import app.net.OrderServerClient;
import app.net.OrderServerClient.Listener;

import protocol.SimulationReply;
import protocol.SimulationRequest;

/**
 * Sends one price simulation request built from the order fields and reports the reply or the
 * error code.
 */
public class SimulateRunnable
	implements Runnable
{
	public final String tag= "SimulateRunnable";
	private final Order order;
	private int orderType= 1;
	private int taxiId= 0;
	private Discount discount= new Discount();
	private String serviceId;
	private String services;
	private String cashlessId;
	private int cashlessType= 0;
	private int cashlessSubtype= 1;
	private CorporateAddress server;
	private Listener listener;

	/**
	 * Long form: every field is given.
	 */
	public SimulateRunnable(Order order, int orderType, int taxiId, Discount discount, String serviceId, String services, String cashlessId, int cashlessType, int cashlessSubtype, Listener callback, CorporateAddress server){
		this.order= order;
		this.orderType= orderType;
		this.taxiId= taxiId;
		this.discount= discount;
		this.serviceId= serviceId;
		this.services= services;
		this.cashlessId= cashlessId;
		this.cashlessType= cashlessType;
		this.cashlessSubtype= cashlessSubtype;
		this.server= server;
		this.listener= callback;
	}

	/**
	 * Short form: orderType 1, taxiId 0, cashlessType 0, cashlessSubtype 1, and an empty discount.
	 * Services and the cashless id stay null and are sent as empty strings.
	 */
	public SimulateRunnable(Order order, Listener callback, CorporateAddress server, String serviceId){
		this.order= order;
		this.server= server;
		this.listener= callback;
		this.serviceId= serviceId;
	}

	@Override
	public void run(){
		OrderServerClient connection= new OrderServerClient(this.server, this.listener);
		SimulationRequest request= new SimulationRequest();
		request.order= this.order;
		request.orderType= this.orderType;
		request.taxiId= this.taxiId;
		// discount is passed through as given. A null from the long constructor is not replaced.
		request.discount= this.discount;
		// Null or empty text fields are sent as empty strings.
		request.serviceId= TextUtils.isEmpty(this.serviceId)? "": this.serviceId;
		request.services= TextUtils.isEmpty(this.services)? "": this.services;
		request.cashlessId= TextUtils.isEmpty(this.cashlessId)? "": this.cashlessId;
		request.cashlessType= this.cashlessType;
		request.cashlessSubtype= this.cashlessSubtype;
		// A null reply is treated as failure.
		SimulationReply reply= (SimulationReply) connection.execute(request);
		if (reply != null)
			onSuccess(reply);
		else {
			onError(connection.getErrorCode());
		}
	}

	// Meant to be overridden by the caller.
	public void onError(int errorCode){
		throw new NullPointerException();
	}

	// Meant to be overridden by the caller.
	public void onSuccess(SimulationReply reply){
		throw new NullPointerException();
	}
}
