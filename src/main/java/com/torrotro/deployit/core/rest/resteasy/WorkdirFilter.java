package com.torrotro.deployit.core.rest.resteasy;

import java.lang.reflect.Method;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Gives each call of a {@link Workdir} method a fresh work dir in {@link WorkdirHolder}, and clears the holder
 * after the call; the method hands the dir on, so nothing deletes it here.
 */
@Component
@Provider
public class WorkdirFilter implements ContainerRequestFilter, ContainerResponseFilter {

    @Context
    private ResourceInfo resourceInfo;

    @Autowired
    private ApplicationContext context;

    @Override
    public void filter(ContainerRequestContext request) {
        WorkdirHolder.clear();
        Method method = resourceInfo.getResourceMethod();
        if (method == null) {
            return;
        }
        try {
            // The resource class may be the interface that carries the JAX-RS annotations; Workdir sits on the bean's method.
            method = context.getBean(resourceInfo.getResourceClass()).getClass().getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException ignored) {
            // the method as declared carries no Workdir either
        }
        Workdir workdir = method.getAnnotation(Workdir.class);
        if (workdir != null) {
            WorkdirHolder.initWorkdir(workdir.prefix());
        }
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        WorkdirHolder.clear();
    }
}
