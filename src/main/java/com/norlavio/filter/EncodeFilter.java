/*
 * Sets the request character encoding and the response content type from the filter's init
 * parameters, then passes every request down the chain. init must run before doFilter so that both
 * fields are filled. Reading a parameter after setting the encoding makes the body get decoded
 * with that encoding.
 */
package com.norlavio.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@WebFilter(urlPatterns = { "/*", "*.html" }, asyncSupported = true, 
  	 initParams = { @WebInitParam(name = "encode", value = "utf-8"),
  			  @WebInitParam(name = "content", value = "text/html;charset=utf-8")
	   
    })
public class EncodeFilter implements Filter {
	private static final Log LOG=LogFactory.getLog(EncodeFilter.class); 
	private String encode;
	private String content;
     
    public EncodeFilter() {
    }

	public void destroy() {
		LOG.info("destroy...encode");
		encode=null;
		
	}

	public void init(FilterConfig fConfig) throws ServletException {
	 // These values come from the @WebInitParam entries above, "utf-8" and
	 // "text/html;charset=utf-8".
	 encode=fConfig.getInitParameter("encode");
	 content=fConfig.getInitParameter("content");	
		
		
		
	}
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// This must run before anything reads a parameter, because the container decodes the body
		// only once, on the first read.
		request.setCharacterEncoding(encode);
		response.setContentType(content);
		// reading a parameter makes the container parse the body with the encoding set above
		request.getParameter("data");
		
		chain.doFilter(request, response);
	}

	

}
