package app.order;

import model.Order;
import app.model.AppConfig;
import app.net.OrderServerClient;
import app.net.OrderServerClient.Listener;

import protocol.OrderHistoryReply;
import protocol.OrderHistoryRequest;

import java.util.ArrayList;
import java.util.Date;

/**
 * Requests orders for the same time range from every configured server and merges them into one
 * list.
 */
public class OrderQueryTask
	implements Runnable
{
	public final String tag= "GetHistoryOrdersRunnable";

	private ArrayList<AppConfig> corporates= new ArrayList<>();

	private OrderHistoryRequest request;

	private Listener listener;

	public OrderQueryTask(ArrayList<AppConfig> corporates, String id, Date start, Date end, Listener callback){
		this.corporates= corporates;
		this.request= new OrderHistoryRequest();
		this.request.name= id;
		this.request.start= start;
		this.request.end= end;
		this.listener= callback;
	}

	@Override
	public void run(){
		ArrayList<Order> orders= new ArrayList<>();
		// Servers are queried in turn, and a null reply is skipped silently.
		for (AppConfig config: this.corporates){
			OrderServerClient connection= new OrderServerClient(config.getServerConfig(), this.listener);
			OrderHistoryReply reply= (OrderHistoryReply) connection.execute(this.request);
			if (reply != null){
				orders.addAll(reply.orders);
			}
		}
		// Always reports success, even when every server failed.
		onSuccess(orders);
	}

	// Meant to be overridden by the caller.
	public void onSuccess(ArrayList<Order> orders){
		throw new NullPointerException();
	}
}
