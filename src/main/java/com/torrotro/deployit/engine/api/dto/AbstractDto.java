package com.torrotro.deployit.engine.api.dto;

/** The base of the objects that the REST interface sends and receives as they are. */
public abstract class AbstractDto {
}
