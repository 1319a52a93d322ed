/*
 * Fills in the broker-specific parts of the base store: the session id comes from the
 * broker.session.uuid config entry, the consumer gets a fresh copy of the base client properties,
 * and each API key gets one authentication-rate sensor. The sensor is added when a key arrives and
 * removed when its credential is deleted.
 */
package io.confluent.kafka.server.plugins.auth;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.stats.Rate;

/**
 * The store that a broker creates, one per broker session.
 */
public class MultiTenantSaslSecretsStore extends BaseMultiTenantSaslSecretsStore {

  public static final String BROKER_SESSION_UUID_CONFIG = "broker.session.uuid";

  public MultiTenantSaslSecretsStore(Map<String, Object> clientConfigs, Metrics metrics) {
    super(clientConfigs, metrics);
  }

  @Override
  protected String getSessionUuid(Map<String, ?> config) {
    // A missing entry gives null, and a value that is not a String throws ClassCastException.
    return (String) config.get(BROKER_SESSION_UUID_CONFIG);
  }

  @Override
  protected Map<String, Object> getConsumerConfig(Map<String, ?> config) {
    // A new HashMap on each call, so edits to the returned config leave baseClientProperties as
    // they were.
    return new HashMap<>(baseClientProperties);
  }

  /**
   * A sensor per API key, on which the broker records each authentication with that key.
   * Metrics.sensor gets or creates, so a key seen again keeps its sensor.
   */
  @Override
  protected void createSensors(Map<String, MultiTenantSaslConfigEntry> newSecrets) {
    for (String key : newSecrets.keySet()) {
      // For key k1 the sensor is "ApiKeyAuthentication:k1", and deleteCredential builds the name
      // the same way.
      metrics.sensor("ApiKeyAuthentication:" + key).add(metrics.metricName(
          "authentication-rate", METRICS_GROUP, "The rate of authentications with the API key.",
          "api-key", key), new Rate());
    }
  }

  @Override
  protected void deleteCredential(String key) {
    // Removing the sensor also drops its authentication-rate metric from metrics.
    metrics.removeSensor("ApiKeyAuthentication:" + key);
  }
}
