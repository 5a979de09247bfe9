package app.order;

import model.Bill;
import app.model.AppConfig;
import app.net.OrderServerClient;
import app.net.OrderServerClient.Listener;

import protocol.TaggedListReply;
import protocol.TimeRangeRequest;

import java.util.ArrayList;
import java.util.Date;

/**
 * Requests bills for the same time range from every configured server and merges the results into
 * one list.
 */
public class BaseBillsTask
	implements Runnable
{
	public final String tag= "GetBillsRunnable";

	private ArrayList<AppConfig> corporates= new ArrayList<>();

	private TimeRangeRequest request;

	private Listener listener;

	public BaseBillsTask(ArrayList<AppConfig> corporates, String id, Date start, Date end, Listener callback){
		// The caller's list is used directly.
		this.corporates= corporates;
		this.request= new TimeRangeRequest();
		this.request.name= id;
		this.request.start= start;
		this.request.end= end;
		this.listener= callback;
	}

	@Override
	public void run(){
		ArrayList<Bill> list= new ArrayList<>();
		TaggedListReply taggedListReply;
		// Servers are queried one after another with a single shared request. A server that gives
		// no reply is skipped and not reported.
		for (AppConfig config: this.corporates){
			OrderServerClient connection= new OrderServerClient(config.getServerConfig(), this.listener);
			taggedListReply= (TaggedListReply) connection.execute(this.request);
			if (taggedListReply != null){
				list.addAll(taggedListReply.items);
			}
		}
		// Always reports success, with an empty list if no server answered.
		onSuccess(list);
	}

	// Meant to be overridden by the caller.
	public void onSuccess(ArrayList<Bill> bills){
		throw new NullPointerException();
	}
}
