/*
 * Fetches the queue list from the RabbitMQ management HTTP API at the configured host and manager
 * port, using basic authentication with the config's user and password. The JSON reply is read as
 * a raw string and mapped to Queue objects with Gson.
 */
package com.bradera.mq.amqp.manager;

import com.google.gson.Gson;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.owlike.genson.ext.jaxrs.GensonJaxRSFeature;
import com.bradera.framework.mq.MqConfig;
import com.bradera.framework.mq.MqException;
import com.bradera.mq.amqp.AmqpMqConfig;

import javax.ws.rs.core.MediaType;

public class AmqpMqManager {
	public static Queue[] listQueues(MqConfig config) throws MqException {
		Queue[] ret;
		// A config that is not an AmqpMqConfig fails here with ClassCastException, outside the
		// try, so it is not wrapped in MqException.
		AmqpMqConfig amqpConfig=(AmqpMqConfig)config;
		String url="http://"+amqpConfig.getHost()+":"+amqpConfig.getManagerPort()+"/api/"+"queues";
		Client client=null;

		try {
			DefaultClientConfig cc=new DefaultClientConfig();
			cc.getSingletons().add(new GensonJaxRSFeature().disable()); // genson's JSON reader would take String too
			client=Client.create(cc);
			client.addFilter(new HTTPBasicAuthFilter(amqpConfig.getUser(),amqpConfig.getPassword()));
			WebResource resource=client.resource(url);
			WebResource.Builder builder=resource.accept(MediaType.APPLICATION_JSON);
			String json=builder.get(String.class);
			Gson gson=new Gson();
			ret=gson.fromJson(json,Queue[].class);
		} catch(Exception ex) {
			throw new MqException(ex);
		} finally {
			if(client!=null) client.destroy();
		}
		return(ret);
	}
}
