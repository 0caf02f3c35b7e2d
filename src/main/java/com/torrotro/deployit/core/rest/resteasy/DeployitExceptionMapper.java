package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.security.PermissionDeniedException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/** Turns the server's exceptions into HTTP answers: 403 for a refused permission, 400 for a bad request. */
@Component
@Provider
public class DeployitExceptionMapper implements ExceptionMapper<RuntimeException> {

    @Override
    public Response toResponse(RuntimeException e) {
        if (e instanceof WebApplicationException) {
            return ((WebApplicationException) e).getResponse();
        }
        if (e instanceof PermissionDeniedException) {
            return text(Response.Status.FORBIDDEN, e);
        }
        if (e instanceof DeployitException || e instanceof IllegalArgumentException || e instanceof IllegalStateException) {
            return text(Response.Status.BAD_REQUEST, e);
        }
        LoggerFactory.getLogger(DeployitExceptionMapper.class).error("Request failed", e);
        return text(Response.Status.INTERNAL_SERVER_ERROR, e);
    }

    private static Response text(Response.Status status, RuntimeException e) {
        return Response.status(status).entity(String.valueOf(e.getMessage())).type(MediaType.TEXT_PLAIN).build();
    }
}
