/*
 * A stateless IOException subtype that I/O error handling can catch.
 */
package io.landaria.player.Apis.models;

import java.io.IOException;

public final class UpdateRequiredException extends IOException {}
