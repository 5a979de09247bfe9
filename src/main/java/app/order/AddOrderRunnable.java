package app.order;

import android.text.TextUtils;

import model.Discount;
import model.Order;
import app.net.CorporateAddress;
import app.net.OrderServerClient;
import app.net.OrderServerClient.Listener;

import protocol.NewOrderRequest;
import protocol.StatusReply;

/**
 * Sends one order request through OrderServerClient and reports the reply to onSuccess, or the
 * error code to onError, on the thread running this task.
 */
public class AddOrderRunnable
	implements Runnable
{
	public final String tag= "AddOrderRunnable";

	private final Order order;
	private String email;
	private int orderType= 1;
	private int taxiId= 0;
	private double price= 0;
	private boolean validAddresses= false;
	private Discount discount= new Discount();
	private String serviceId;
	private String services;
	private String cashlessId;
	private String phone= "";
	private int cashlessType= 0;
	private int cashlessSubtype= 1;

	private CorporateAddress server;
	private Listener listener;

	/**
	 * Short form: orderType 1, taxiId 0, price 0, cashlessType 0, cashlessSubtype 1, an empty
	 * discount, and no services or cashless id.
	 */
	public AddOrderRunnable(Order order, String email, boolean validAddresses, String phone, Listener callback, CorporateAddress server, String serviceId){
		this.order= order;
		this.email= email == null? "": email;
		this.validAddresses= validAddresses;
		this.server= server;
		this.listener= callback;
		this.phone= phone == null? "": phone;
		this.serviceId= serviceId;
	}

	/**
	 * Long form: phone stays an empty string.
	 */
	public AddOrderRunnable(Order order, String email, int orderType, int taxiId, double price, boolean validAddresses, Discount discount, String serviceId, String services, String cashlessId, int cashlessType, int cashlessSubtype, Listener callback, CorporateAddress server){
		this.order= order;
		this.email= email != null? email: "";
		this.validAddresses= validAddresses;
		this.orderType= orderType;
		this.taxiId= taxiId;
		this.price= price;
		this.server= server;
		this.listener= callback;
		// A null discount is replaced with an empty Discount, so the request never carries null
		// there.
		this.discount= discount == null? new Discount(): discount;
		this.serviceId= serviceId;
		this.services= services;
		this.cashlessId= cashlessId;
		this.cashlessType= cashlessType;
		this.cashlessSubtype= cashlessSubtype;
	}

	@Override
	public void run(){
		OrderServerClient connection= new OrderServerClient(server, listener);
		NewOrderRequest request= new NewOrderRequest();
		request.order= order;
		request.email= email;
		request.orderType= orderType;
		request.taxiId= taxiId;
		request.price= price;
		request.validAddresses= validAddresses;
		request.discount= discount;
		request.phone= phone;
		// Null or empty service ids, services and cashless ids are sent as empty strings.
		request.serviceId= TextUtils.isEmpty(serviceId)? "": serviceId;
		request.services= TextUtils.isEmpty(services)? "": services;
		request.cashlessId= TextUtils.isEmpty(cashlessId)? "": cashlessId;
		request.cashlessType= cashlessType;
		request.cashlessSubtype= cashlessSubtype;
		// A null reply means failure. The error code is read from the same connection object.
		StatusReply statusReply= (StatusReply) connection.execute(request);
		if (statusReply != null)
			onSuccess(statusReply);
		else {
			onError(connection.getErrorCode());
		}
	}

	// Meant to be overridden by the caller.
	public void onError(int errorCode){
		throw new NullPointerException();
	}

	// Meant to be overridden by the caller.
	public void onSuccess(StatusReply reply){
		throw new NullPointerException();
	}
}
