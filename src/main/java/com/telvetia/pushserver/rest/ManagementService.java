/*
 * Saves an APNS key store into a service's configuration from a management POST whose parameters
 * come from the query string. The data parameter is a JSON object giving a key file path, its
 * password, a production flag and the last modifier. After the server-started, credential and
 * empty-data checks, the service's configuration id is looked up. The file at that path is then
 * read whole into bytes and written with the other fields through the database mediator.
 * Non-exception outcomes answer 200 with a JSON body holding either serviceId or an error text.
 */
package com.telvetia.pushserver.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvetia.platform.utils.StringUtils;
import com.telvetia.pushserver.core.auth.Authentication;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.context.PushServerContext;
import com.telvetia.pushserver.db.DatabaseMediator;
import com.telvetia.pushserver.dto.ServiceConfDto;
import com.telvetia.pushserver.rest.converter.ListMapToJsonConverter;
import com.telvetia.pushserver.rest.converter.MapToJsonConverter;
import com.telvetia.pushserver.rest.converter.StringToJsonConverter;
import com.telvetia.pushserver.rest.parser.StringParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("management")
@Path("management")
public class ManagementService
{
    private static final Logger LOGGER = LoggerFactory.getLogger("push");
    private static final StringToJsonConverter strJsonConvertor = new StringToJsonConverter();
    private static final MapToJsonConverter mapJsonConvertor = new MapToJsonConverter();
    private static final ListMapToJsonConverter listMapJsonConverter  =  new ListMapToJsonConverter();
    private static final StringParser strParser =  new StringParser();
    

    @Resource
    private PushServerContext context;
    @Resource
    private DatabaseMediator databaseMediator;
    @Resource
    private PushCache cacheManager;
    @Resource
    private Authentication auth;
    
    
    
    private boolean authenticate(String service,String authKey) {
    	return auth.enPass(service, authKey);
    }
    
    @POST
    @Path("apnsSave")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response apnsSave(@QueryParam("service") String service, @QueryParam("authKey") String authKey, @QueryParam("data") String data) {
    	
    	
    	
    	System.out.println("-------------start----------------");
    	// Masks the password before logging. A member such as "password" : "abc" becomes
    	// "password" : "*", keeping the original spacing, and the \\. branch consumes escaped
    	// quotes inside the value. String.valueOf turns a null data into the text null so this
    	// line never throws.
    	String logData = String.valueOf(data).replaceAll("(\"password\"\\s*:\\s*)\"(\\\\.|[^\"\\\\])*\"", "$1\"*\"");
    	LOGGER.debug("apns save service is excuted with a requested service :"+service+" : data : "+logData);
    	System.out.println("service :"+service+" : data : "+logData);
    	
    	
    	// Only requires the server to have started; unlike the other endpoints, it does not check
    	// isStable.
    	if (!context.isServerStarted()) return Response.status(Status.SERVICE_UNAVAILABLE).build();
    	System.out.println("-------------start-1---------------");
		// 유효 id, password
		if (!authenticate(service, authKey)) return Response.status(Status.UNAUTHORIZED).build();
		System.out.println("-------------start-2---------------");
		// accepted data
		if (StringUtils.defaultIfEmpty(data, "").equals("")) return Response.status(Status.NO_CONTENT).build();
		
		System.out.println("-------------start-3---------------");
		Map<String,Object> result = new HashMap<String,Object>();
		Map<String,Object> map= new HashMap<String,Object>();
		
		ObjectMapper objectMapper = new ObjectMapper();
		
		try
		{			
			// Data must parse as a JSON object. Any parse failure answers 400 before the database
			// or file system is touched.
			map = objectMapper.readValue(data,new TypeReference<Map<String,Object>>(){});
		}
		catch (Exception e)
		{
			LOGGER.error("JacksonParser parse ", e);
			return Response.status(Status.BAD_REQUEST).build();
		}
		byte[] apnsKeyStoreData = null;
		System.out.println("-------------start-4---------------");
		try
		{
			// A missing member yields null, and calling toString on it throws. The outer catch
			// turns that into a 400.
			String keyPath = map.get("keyPath").toString();
			String password = map.get("password").toString();
			// Only the exact text Y counts as production; N, y or any other value stores false.
			String production = map.get("production").toString().equals("Y") ? "true" : "false";
			String lastModifier = map.get("lastModifier").toString();
			
			System.out.println("keyPath: "+ keyPath);
			
			// An id of 0 is treated as an unknown service. It is reported in the response body
			// rather than as an HTTP error status.
			int serviceId = (int) databaseMediator.getServiceConfigInfoId(service); // 서비스 Id
			
			if(serviceId != 0)
			{			
				File attachFile = new File(keyPath);
					
				// keyPath is resolved on the server's own file system. A path that does not exist
				// produces an error entry instead of a 400.
				if(attachFile.exists())
				{		
					apnsKeyStoreData =  this.readAttachFile(attachFile);

					ServiceConfDto serviceConfDto = new ServiceConfDto();
					serviceConfDto.setId(serviceId);
					serviceConfDto.setApnsKeyStoreData(apnsKeyStoreData);
					serviceConfDto.setApnsKeyStorePassword(password);
					serviceConfDto.setApnsKeyStoreProduction(production);
					serviceConfDto.setLastModifier(lastModifier);
					
					// The dto carries only the id and the APNS and modifier fields set above.
					// serviceId is added to the result only after this update returns without
					// throwing.
					databaseMediator.serviceConfUpdate(serviceConfDto);				
					
					result.put("serviceId",serviceId);
				}
				else
				{														
					result.put("error","file not found");
					System.out.println("file not found");
				}
			}
			else
			{
				result.put("error","service not found");
				System.out.println("service not found");
			}
			System.out.println("-------------end----------------");
			// Success and both not-found cases all answer 200, so callers must look for the error
			// member to tell them apart.
			return Response.ok(mapJsonConvertor.convert(result)).build();
		}
        catch (Exception e)
		{
			LOGGER.error("apns save service", e);
			return Response.status(Status.BAD_REQUEST).build();
		}
    	
    }
    /**
     * Reads the whole file into memory in 4096-byte chunks and returns its bytes. Open or read
     * errors propagate after both streams are closed, while errors from close itself are ignored.
     * toByteArray still works after close because closing a ByteArrayOutputStream has no effect.
     */
    public byte[] readAttachFile(File file) throws IOException {
		ByteArrayOutputStream ous = null;
		InputStream ios = null;
		try {
			byte[] buffer = new byte[4096];
			ous = new ByteArrayOutputStream();
			
			ios = new FileInputStream(file);
			
			int read = 0;
			while((read = ios.read(buffer)) != -1) {
				ous.write(buffer, 0, read);
			}
		} finally {
			try {
				if(ous != null) 
					ous.close();
			} catch(IOException e) { }
			try {
				if(ios != null) 
					ios.close();
			} catch(IOException e) { }
		}	
		return ous.toByteArray();
	}
    
   
    
              
}
