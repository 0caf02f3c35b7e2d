/*
 * Maps every runtime exception that reaches JAX-RS to a response. The checks run in order and the
 * first match wins, so anything not matched becomes a logged 500 with the message as plain text.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.core.rest.api.InvalidDeploymentException;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.security.PermissionDeniedException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/** Turns the server's exceptions into HTTP answers: 403 for a refused permission, 400 for a bad request
 * (with the deployment and its validation messages when it is an invalid deployment). */
@Component
@Provider
public class DeployitExceptionMapper implements ExceptionMapper<RuntimeException> {

    @Override
    public Response toResponse(RuntimeException e) {
        // An exception that already carries a response keeps it unchanged, whatever its type.
        if (e instanceof WebApplicationException) {
            return ((WebApplicationException) e).getResponse();
        }
        if (e instanceof PermissionDeniedException) {
            return text(Response.Status.FORBIDDEN, e);
        }
        // An invalid deployment with no deployment attached skips this branch, and the later
        // checks decide its status.
        if (e instanceof InvalidDeploymentException && ((InvalidDeploymentException) e).getDeployment() != null) {
            return Response.status(Response.Status.BAD_REQUEST).entity(((InvalidDeploymentException) e).getDeployment()).type(MediaType.APPLICATION_XML).build();
        }
        // These broad types come after the specific cases above, so a permission refusal or an
        // invalid deployment that also extends one of them is not answered as plain-text 400.
        if (e instanceof DeployitException || e instanceof IllegalArgumentException || e instanceof IllegalStateException) {
            return text(Response.Status.BAD_REQUEST, e);
        }
        // Only unexpected exceptions are logged, with their stack trace; the earlier cases return
        // without logging.
        LoggerFactory.getLogger(DeployitExceptionMapper.class).error("Request failed", e);
        return text(Response.Status.INTERNAL_SERVER_ERROR, e);
    }

    private static Response text(Response.Status status, RuntimeException e) {
        // String.valueOf turns a null message into the text null rather than an empty body.
        return Response.status(status).entity(String.valueOf(e.getMessage())).type(MediaType.TEXT_PLAIN).build();
    }
}
