/*
 * Holds one API key's user id and user resource id, as Jackson builds it from the JSON object
 * stored under that key.
 */
package io.confluent.kafka.server.plugins.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MultiTenantSaslConfigEntry {

  final String userId;
  final String userResourceId;

  /**
   * A field absent from the JSON reaches this constructor as null.
   */
  @JsonCreator
  public MultiTenantSaslConfigEntry(@JsonProperty("userId") String userId,
                                    @JsonProperty("userResourceId") String userResourceId) {
    this.userId = userId;
    this.userResourceId = userResourceId;
  }

  public String userId() {
    return userId;
  }

  public String userResourceId() {
    return userResourceId;
  }
}
