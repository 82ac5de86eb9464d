/*
 * Wraps another response error handler. The delegate decides which responses count as errors and
 * raises the status exception, and this class turns selected status codes into a ServiceException
 * carrying the code and message from the JSON error body.
 */
package com.zalsavo.faar.service;

import com.zalsavo.faar.protocol.ErrorResponse;
import com.zalsavo.faar.service.exception.ServiceException;
import com.zalsavo.faar.service.util.JsonConverter;
import com.zalsavo.gojira.util.JsonPrinter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResponseErrorHandler;

public class RestErrorHandler implements ResponseErrorHandler {

    private static final Logger logger = LoggerFactory.getLogger(RestErrorHandler.class);

    private final ResponseErrorHandler delegate;
    private final JsonConverter jsonConverter;

    public RestErrorHandler(final ResponseErrorHandler delegate, final JsonConverter jsonConverter) {
        this.delegate = delegate;
        this.jsonConverter = jsonConverter;
    }

    /** {@inheritDoc} */
    @Override
    public void handleError(final ClientHttpResponse httpResponse) throws IOException {
        logger.debug("REST ERROR - status code: {}", httpResponse.getStatusCode()); //$NON-NLS-1$
        try {
            // If the delegate returns without throwing, this method returns too; exceptions other
            // than HttpStatusCodeException pass through unchanged.
            delegate.handleError(httpResponse);
        } catch (final HttpStatusCodeException e) {
            logger.error(e.getMessage(), e);
            final int errorCode = e.getStatusCode().value();
            // The body is parsed into an ErrorResponse; a null result makes the branch below fall
            // back to the HTTP status and the exception message.
            final ErrorResponse response = jsonConverter.readValue(e.getResponseBodyAsString(), ErrorResponse.class);

            if (logger.isDebugEnabled()) {
                logger.debug("REST ERROR - {}\n{}", httpResponse.getStatusCode(), JsonPrinter.toJson(response)); //$NON-NLS-1$
            }

            // Status 400 or 10000 becomes a ServiceException. For example, a 400 with a parsed
            // body takes the status code and message from that body. Every other code rethrows the
            // original exception.
            if (errorCode == HttpStatus.BAD_REQUEST.value() || errorCode == 10000) {
                if (response != null) {
                    throw new ServiceException(response.getStatusCode(), response.getErrorMessage());
                } else {
                    throw new ServiceException(errorCode, e.getMessage());
                }
            } else {
                throw e;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasError(final ClientHttpResponse httpResponse) throws IOException {
        return delegate.hasError(httpResponse);
    }

}
