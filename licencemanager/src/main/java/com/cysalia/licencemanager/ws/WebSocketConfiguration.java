/*
 * Registers ServerEndpointExporter, which hands @ServerEndpoint classes such as VerifyConnection
 * to the standard websocket container.
 */
package com.cysalia.licencemanager.ws;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
public class WebSocketConfiguration {
	@Bean
	public ServerEndpointExporter serverEndpointExporter(){
		return new ServerEndpointExporter();
	}
}
