package com.zalsavo.faar.service.rest.privateapi;

import com.zalsavo.faar.json.JsonHttpMessageConverter;
import com.zalsavo.faar.json.JsonMapper;
import com.zalsavo.faar.json.ProtocolMapperFactory;
import com.zalsavo.faar.service.RestErrorHandler;
import com.zalsavo.faar.service.rest.RestTemplateCall;
import com.zalsavo.faar.service.util.privateapi.ObjectMapperFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Builds a rest template to be used for rest calls against the backend.
 * Integrates the following concerns:
 * <ul>
 *     <li>Spring Rest template</li>
 *     <li>JSON marshaling/unmarshaling with the protocol JSON mapper</li>
 * </ul>
 *
 * <p>RestTemplateCall wrappers created by this factory upon request share the same instance of RestTemplate.</p>
 */
public class RestTemplateWrapperFactoryImpl implements RestTemplateWrapperFactory {


    private final RestTemplate restTemplate;
    private final DefaultHttpClient httpClient;
    private final UserAgentBuilder userAgentBuilder;


    /**
     * Every call made through this factory goes through the given client and shares one template
     * configuration.
     */
    public RestTemplateWrapperFactoryImpl(DefaultHttpClient httpClient, final UserAgentBuilder userAgentBuilder) {
        this.httpClient = httpClient;
        this.userAgentBuilder = userAgentBuilder;

        JsonMapper jsonMapper = ProtocolMapperFactory.create();

        final HttpMessageConverter<?> jsonHttpMessageConverter = new JsonHttpMessageConverter(jsonMapper);
        final List<HttpMessageConverter<?>> messageConverterList = new ArrayList<HttpMessageConverter<?>>();
        messageConverterList.add(jsonHttpMessageConverter);

        restTemplate = new RestTemplate();
        // Replaces the default converters, so request and response bodies are handled only as
        // JSON.
        restTemplate.setMessageConverters(messageConverterList);
        // Responses the default handler treats as errors go through RestErrorHandler, which
        // receives the wrapper from ObjectMapperFactory.
        restTemplate.setErrorHandler(new RestErrorHandler(new DefaultResponseErrorHandler(),
                ObjectMapperFactory.createWrapper()));
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(this.httpClient));
    }

    @Override
    public RestCall getRestCall() {
        // Each call gets a new wrapper, but all wrappers share the same RestTemplate.
        return new RestTemplateCall(restTemplate, userAgentBuilder);
    }
}
