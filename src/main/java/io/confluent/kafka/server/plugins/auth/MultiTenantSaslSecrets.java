/*
 * Wraps the API-key map so Jackson can read it whole: the delegating creator hands the JSON object
 * to this constructor as a map, so {"k1": {"userId": "u1", "userResourceId": "r1"}} becomes one
 * entry under k1.
 */
package io.confluent.kafka.server.plugins.auth;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

/**
 * API keys and their entries; as JSON, one object keyed by API key.
 */
public class MultiTenantSaslSecrets {

  /**
   * Kept as given, neither copied nor wrapped, so whoever built the map can still change what
   * entries returns.
   */
  private final Map<String, MultiTenantSaslConfigEntry> entries;

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public MultiTenantSaslSecrets(Map<String, MultiTenantSaslConfigEntry> entries) {
    this.entries = entries;
  }

  /**
   * The map this was made with, not a copy, so the store's updates show through it.
   */
  public Map<String, MultiTenantSaslConfigEntry> entries() {
    return entries;
  }
}
