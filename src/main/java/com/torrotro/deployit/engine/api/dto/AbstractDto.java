/*
 * Common base type for the objects this API sends and receives.
 */
package com.torrotro.deployit.engine.api.dto;

public abstract class AbstractDto {
}
