/*
 * Starts the Spring Boot application with caching and Swagger documentation enabled, then passes
 * the started application context to VerifyConnection through its static setter.
 */
package com.cysalia.licencemanager;

import com.cysalia.licencemanager.ws.VerifyConnection;
import com.spring4all.swagger.EnableSwagger2Doc;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.ApplicationContext;

@EnableCaching
@EnableSwagger2Doc
@SpringBootApplication
public class LicencemanagerApplication
{

    public static void main(String[] args)
    {
        ApplicationContext context = SpringApplication.run(LicencemanagerApplication.class, args);
        // This runs only after run() returns, so VerifyConnection receives a context that has
        // already finished starting.
        VerifyConnection.setApplicationContext(context);
    }

}
