/*
 * Keeps an in-memory table of SASL API key secrets that a broker fills by reading a Kafka topic
 * through a consumer-only KafkaBasedLog. configure reads the topic name and load timeout,
 * registers the instance under its broker session id in a static map and builds the log. start
 * loads the log on a background thread and gives each multitenant listener endpoint a future that
 * waits for that load. Each record then flows through the consume callback, read and
 * updateSecrets, which add or delete entries, keep the user/resource id maps in step and drop
 * records whose per-key sequence id is not newer. An atomic State settles races between start, the
 * load and close, and subclasses supply the session id, consumer config, sensors and credential
 * deletion.
 */
package io.confluent.kafka.server.plugins.auth;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.multitenant.utils.AuthUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.common.errors.SecretsLogFailedException;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Max;
import org.apache.kafka.common.metrics.stats.Rate;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.util.Callback;
import org.apache.kafka.connect.util.KafkaBasedLog;
import org.apache.kafka.server.multitenant.MultiTenantSecretsStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseMultiTenantSaslSecretsStore implements MultiTenantSecretsStore {

  /**
   * Registry of configured stores keyed by broker session id, allowing at most one per session;
   * every access synchronizes on the map itself (configure, close, getInstance).
   */
  protected static final Map<String, BaseMultiTenantSaslSecretsStore> INSTANCES = new HashMap<>();

  protected static final Logger LOG = LoggerFactory.getLogger(BaseMultiTenantSaslSecretsStore.class);

  public static final String METRICS_GROUP = "tenant-metrics";

  /**
   * Stays empty until configure; start uses it to decide which endpoints must wait for the secrets
   * topic to load.
   */
  protected List<String> multitenantListenerNames = Collections.emptyList();

  private final ObjectMapper objectMapper;
  protected String sessionUuid;
  protected String topicName;
  /**
   * Checked to be positive in getTopicLoadTimeout and handed to the KafkaBasedLog constructor.
   */
  protected Long topicLoadTimeoutMs;
  protected final Map<String, ?> baseClientProperties;
  protected final Metrics metrics;
  protected KafkaBasedLog<String, String> secretsLog;
  /**
   * Keyed by API key and also passed to the secrets object returned by load; written only from
   * updateSecrets, which holds this object's lock.
   */
  private final ConcurrentHashMap<String, MultiTenantSaslConfigEntry> secretsMap;
  /**
   * Two-way index between user resource id and user id, changed only by addToUserResourceMap and
   * removeFromUserResourceMap under this object's lock.
   */
  private final Map<String, String> resourceIdToUserId;
  private final Map<String, String> userIdToResourceId;

  private final MultiTenantSaslSecrets secrets;
  /**
   * Moves NOT_RUNNING to STARTING to RUNNING to SHUTTING_DOWN to SHUTDOWN_COMPLETE, or to
   * FAILED_TO_START; compareAndSet steps let only one of start, startLog and close win each
   * transition.
   */
  private final AtomicReference<State> state;

  private final MetricName apiKeyCountMetricName;
  private final Sensor apiKeyCreationSensor;
  private final Sensor apiKeyDeletionSensor;
  private final Sensor topicLoadTimeSensor;

  /**
   * Highest sequence id applied so far for each API key, used by updateSecrets to reject replayed
   * or out-of-order records.
   */
  private final Map<String, Long> lastSequenceId;

  public BaseMultiTenantSaslSecretsStore(Map<String, Object> clientConfigs,
                                             Metrics metrics) {
    LOG.trace("Creating MultiTenantSaslSecretsStore");

    objectMapper = new ObjectMapper();
    baseClientProperties = clientConfigs;
    this.metrics = metrics;

    secretsMap = new ConcurrentHashMap<>();
    resourceIdToUserId = new ConcurrentHashMap<>();
    userIdToResourceId = new ConcurrentHashMap<>();
    secrets = new MultiTenantSaslSecrets(secretsMap);
    state = new AtomicReference<>(State.NOT_RUNNING);

    // Concurrent, since getLastSequenceId hands out a live view read off the consumer thread.
    lastSequenceId = new ConcurrentHashMap<>();

    // Gauge computed when read, from the current size of secrets.entries().
    apiKeyCountMetricName = metrics.metricName("active-api-key-count", METRICS_GROUP,
        "The number of active API keys.");
    metrics.addMetric(apiKeyCountMetricName,
        (MetricConfig config, long now) -> secrets.entries().size());

    apiKeyCreationSensor = metrics.sensor("ApiKeyCreation");
    apiKeyCreationSensor.add(metrics.metricName("api-key-creation-rate", METRICS_GROUP,
        "The rate of new API key creation."), new Rate());

    apiKeyDeletionSensor = metrics.sensor("ApiKeyDeletion");
    apiKeyDeletionSensor.add(metrics.metricName("api-key-deletion-rate", METRICS_GROUP,
        "The rate of API key deletion."), new Rate());

    topicLoadTimeSensor = metrics.sensor("ApiKeyTopicLoadTime");
    topicLoadTimeSensor.add(metrics.metricName("api-key-topic-load-time", METRICS_GROUP,
        "The loading time for the api key topic."), new Max());
  }

  @Override
  public void configure(Map<String, ?> config) {
    // Session id and config values are read before registration, so a ConfigException from the
    // topic or timeout leaves INSTANCES unchanged.
    sessionUuid = getSessionUuid(config);
    multitenantListenerNames = ConfluentConfigs.multitenantListenerNames(config, null);

    topicName = getTopicName(config);
    topicLoadTimeoutMs = getTopicLoadTimeout(config);

    String className = this.getClass().getSimpleName();

    synchronized (INSTANCES) {
      // Calling configure again on the same instance is a no-op, while a second instance for the
      // same session throws.
      BaseMultiTenantSaslSecretsStore instance = INSTANCES.get(sessionUuid);
      if (instance != null) {
        if (this == instance) {
          LOG.info("Skipping configuring this instance (session {}): Already configured.",
              sessionUuid);
          return;
        } else {
          throw new UnsupportedOperationException(className
              + " instance already exists for broker session " + sessionUuid);
        }
      }
      INSTANCES.put(sessionUuid, this);
    }
    // Made only once registered, so reconfiguring never replaces a log that may be running.
    secretsLog = createKafkaBasedLog(config);

    LOG.info("Configured {} instance (broker session {})", className, sessionUuid);
  }

  protected abstract String getSessionUuid(Map<String, ?> config);

  private KafkaBasedLog<String, String> createKafkaBasedLog(Map<String, ?> config) {
    // Subclass-supplied settings come first; the lines below then override any auto-create or
    // deserializer values it set.
    Map<String, Object> consumerProps = getConsumerConfig(config);

    // Never auto-create apikeys topics.
    consumerProps.put(ConsumerConfig.ALLOW_AUTO_CREATE_TOPICS_CONFIG, false);
    consumerProps.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
    consumerProps.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());

    // With no producer the log only reads; records reach the store only through ConsumeCallback.
    return new KafkaBasedLog<>(
        topicName,     // consumer topic config name
        null,          // no producer, topic should already exist
        consumerProps, // consumer properties
        new ConsumeCallback(),
        Time.SYSTEM,
        null,          // no initializer
        topicLoadTimeoutMs
    );
  }

  @Override
  public Map<Endpoint, CompletableFuture<Void>> start(Collection<Endpoint> endpoints) {
    // Only the first call gets past NOT_RUNNING; any later call, even after a failed start,
    // throws.
    if (state.compareAndSet(State.NOT_RUNNING, State.STARTING)) {
      final CompletableFuture<Void> logStartedFuture;
      try {
        // runAsync runs startLog on the common pool, and an exception there completes this future
        // exceptionally instead of reaching the caller.
        logStartedFuture = CompletableFuture.runAsync(this::startLog);
      } catch (Exception e) {
        state.set(State.FAILED_TO_START);
        throw new IllegalStateException("Unable to create a future for startLog()", e);
      }
      // Example: an endpoint whose listener name is in multitenantListenerNames gets
      // logStartedFuture, while one with another name or no name gets an already completed future
      // and never waits for the load.
      return endpoints.stream().collect(Collectors.toMap(Function.identity(),
          e -> e.listenerName()
              .map(name -> multitenantListenerNames.contains(name))
              .orElse(false) ? logStartedFuture : CompletableFuture.completedFuture(null)));
    } else {
      throw new IllegalStateException(
          "Trying to start a MultiTenantSaslSecretsStore which was already started!");
    }
  }

  /**
   * Read-only view that still shows later updates from the consumer thread.
   */
  public Map<String, Long> getLastSequenceId() {
    return Collections.unmodifiableMap(lastSequenceId);
  }

  @Override
  public void close() {
    LOG.info("Closing Multi-tenant Sasl Secrets Store from topic: {}", topicName);
    // `sessionUuid` will be null if `configure` wasn't called or did not complete
    if (sessionUuid != null) {
      close(sessionUuid);
    }
    // Metrics are removed even when configure never completed and no log exists to stop.
    metrics.removeMetric(apiKeyCountMetricName);
    metrics.removeSensor(apiKeyCreationSensor.name());
    metrics.removeSensor(apiKeyDeletionSensor.name());
    metrics.removeSensor(topicLoadTimeSensor.name());
  }

  /**
   * Only the instance registered for the session may stop the shared log; a non-matching instance
   * leaves the map and the log alone.
   */
  private void close(String brokerSessionUuid) {
    boolean shouldStop = false;
    synchronized (INSTANCES) {
      BaseMultiTenantSaslSecretsStore instance = INSTANCES.get(brokerSessionUuid);
      if (instance == this) {
        INSTANCES.remove(brokerSessionUuid);
        shouldStop = true;
        LOG.info("Removed {} instance for broker session {}", this.getClass().getName(),
                brokerSessionUuid);
      } else if (instance != null) {
        LOG.info("Closing instance that doesn't match the instance in the static map "
            + "with the same broker session {} will not remove that instance from the map.",
            brokerSessionUuid);
      }
    }
    // Only the instance registered for the session stops the log: here once RUNNING, or in
    // startLog when its load ends if it is still STARTING.
    if (shouldStop && !state.compareAndSet(State.STARTING, State.SHUTTING_DOWN)
        && state.compareAndSet(State.RUNNING, State.SHUTTING_DOWN)) {
      // Only the closing instance should stop the KafkaBasedLog object.
      try {
        secretsLog.stop();
      } finally {
        state.set(State.SHUTDOWN_COMPLETE);
      }
    }
  }

  @Override
  public MultiTenantSaslSecrets load() {
    // TODO: Plumb failures to throw exceptions and fail authentication during start-up
    return state.get() == State.RUNNING ? secrets : null;
  }

  protected abstract void createSensors(Map<String, MultiTenantSaslConfigEntry> newSecrets);

  private void startLog() {
    try {
      // The consumer gets constructed within the start() method
      final long loadStartNanos = System.nanoTime();
      secretsLog.start();
      // Failing here means close switched STARTING to SHUTTING_DOWN during the load, so this
      // thread owns stopping the log.
      if (!state.compareAndSet(State.STARTING, State.RUNNING)) {
        // close() came while loading and left the log to be stopped here.
        secretsLog.stop();
        state.set(State.SHUTDOWN_COMPLETE);
        return;
      }
      final long loadTimeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - loadStartNanos);
      topicLoadTimeSensor.record(loadTimeMs);
      LOG.info("Started MultiTenantSaslSecretsStore from topic: {} in {} ms", topicName,
          loadTimeMs);
      // Records read during the load skip createSensors because state was not yet RUNNING, so
      // sensors for all loaded entries are built here, off this thread so the start future
      // completes without waiting.
      CompletableFuture.runAsync(() -> createSensors(secrets.entries()));
    } catch (Exception e) {
      // Any failure, including while stopping after a concurrent close, ends in FAILED_TO_START
      // and completes the endpoint futures exceptionally.
      state.set(State.FAILED_TO_START);
      throw new SecretsLogFailedException(
          "Unable to start the consumer for MultiTenantSaslSecretsStore", e);
    }
  }

  private class ConsumeCallback implements Callback<ConsumerRecord<String, String>> {
    @Override
    public void onCompletion(Throwable error, ConsumerRecord<String, String> record) {
      // A failed record is logged and never applied, so its sequence id is not recorded.
      if (error != null) {
        LOG.error("Unexpected error in consumer callback for MultiTenantSaslSecretsStore: ", error);
      } else {
        read(record);
      }
    }
  }

  /**
   * Records without a key or a sequence id header are dropped before updateSecrets, so
   * lastSequenceId is left unchanged for them.
   */
  protected void read(ConsumerRecord<String, String> record) {
    String key = record.key();
    if (key == null) {
      LOG.error("Record is missing a key (which is a must!). Ignoring this record.");
      // TODO: Maybe metric to track without alerting
      return;
    }
    Long sequenceId = AuthUtils.tryParseEventsSequenceId(record);
    if (sequenceId == null) {
      LOG.error("Sequence ID is missing from the headers of record with key {}. "
          + "Ignoring this record.", key);
      // TODO: Maybe metric to track without alerting
      return;
    }
    updateSecrets(record, sequenceId);
    LOG.trace("Finished reading record with sequence id: {}", sequenceId);
  }

  boolean validateEntries(String key, Map<String, MultiTenantSaslConfigEntry> entries) {
    // Example: for key "k1", entries {"k1": e} pass; {}, {"k2": e} or {"k1": e, "k2": f} fail.
    return entries.size() == 1 && entries.keySet().stream().allMatch(k -> k.equals(key));
  }

  /**
   * Applies one record only if its sequence id is strictly greater than the last one seen for that
   * key; an equal or lower id is logged and dropped, so replays and reordered records cannot undo
   * newer state. Must stay synchronized so that the check and the update of lastSequenceId are one.
   */
  public synchronized void updateSecrets(ConsumerRecord<String, String> record, long currSeqId) {
    final String key = record.key();
    final String secretsMsg = record.value();
    final Long prevSeqId = lastSequenceId.get(key);
    // Example: last id 5 and current 6 applies the record; current 5 or 4 is only warned about and
    // dropped.
    if (prevSeqId == null || prevSeqId < currSeqId) {
      try {
        if (secretsMsg != null) {
          // Can be create or update api keys.
          // In case of updates, we don't have an API to track/handle the fact that the API key is
          // only being updated. For all practical purposes, we log it as if a new API key was
          // created.
          maybeLogApiKeyUpdate(key, currSeqId, true);
          // A non-null value is JSON for MultiTenantSaslSecrets that must hold exactly one entry
          // under this record's key.
          MultiTenantSaslSecrets parsed =
              objectMapper.readValue(secretsMsg, MultiTenantSaslSecrets.class);
          if (validateEntries(key, parsed.entries())) {
            secretsMap.putAll(parsed.entries());
            addToUserResourceMap(parsed.entries().values());
            apiKeyCreationSensor.record();
            if (state.get() == State.RUNNING) {
              // During the initial load this is skipped; startLog builds sensors for every loaded
              // entry once RUNNING.
              createSensors(parsed.entries());
            }
          } else {
            // Caught just below and logged, so an invalid message changes no entries but still
            // advances the sequence id.
            throw new IllegalStateException("Invalid secrets message for " + key);
          }
        } else {
          maybeLogApiKeyUpdate(key, currSeqId, false);
          // A null value deletes the key; remove returns null for an unknown key, which
          // removeFromUserResourceMap ignores.
          MultiTenantSaslConfigEntry deletedEntry = secretsMap.remove(key);
          removeFromUserResourceMap(deletedEntry);
          deleteCredential(key);
          apiKeyDeletionSensor.record();
        }
      } catch (Exception e) {
        LOG.error(
            "Error handling message for api key: {}, sequence id: {}, partition: {}, timestamp: {}",
            key, currSeqId, record.partition(), record.timestamp(), e);
      } finally {
        // Done in finally, so a record that failed to parse or apply still advances the key's
        // sequence id and a copy with the same id is then ignored.
        lastSequenceId.put(key, currSeqId);
      }
    } else {
      LOG.warn("Ignoring older message for key {} with sequence id: {} (last seen id is {})",
          key, currSeqId, prevSeqId);
    }
  }

  /**
   * Entries without a user resource id are skipped; a later entry for the same user id replaces
   * the earlier mapping.
   */
  private synchronized void addToUserResourceMap(Collection<MultiTenantSaslConfigEntry> configEntries) {
    try {
      for (MultiTenantSaslConfigEntry config : configEntries) {
        if (config.userResourceId != null) {
          resourceIdToUserId.put(config.userResourceId(), config.userId());
          userIdToResourceId.put(config.userId(), config.userResourceId());
        }
      }
    } catch (Exception e) {
      LOG.error("Ran into an exception while adding to user id <-> resource id maps.", e);
    }
  }

  private synchronized void removeFromUserResourceMap(MultiTenantSaslConfigEntry deletedEntry) {
    try {
      if (deletedEntry != null) {
        // Multiple entries could exist for the same userID
        // We track the last set userId to resourceId in the map.
        // If another entry still exists for the same userID, we shouldn't remove the mapping.
        // Only if no other entry exists for that userID, should we remove the userId<->resourceId
        // entry of the deletion entry.
        Optional<MultiTenantSaslConfigEntry> existingEntry = secretsMap.values()
                .stream()
                .filter(multiTenantSaslConfigEntry -> multiTenantSaslConfigEntry.userId.equals(deletedEntry.userId))
                .findFirst();
        if (!existingEntry.isPresent() && deletedEntry.userResourceId != null) {
          resourceIdToUserId.remove(deletedEntry.userResourceId());
          userIdToResourceId.remove(deletedEntry.userId());
        }
      }
    } catch (Exception e) {
      LOG.error("Ran into an exception while deleting from user id <-> resource id maps.", e);
    }
  }

  private void maybeLogApiKeyUpdate(String key, long sequenceId, boolean isUpdate) {
    // isUpdate is true when the record has a value; messages go to INFO only once RUNNING, so
    // replaying the topic at startup logs at DEBUG.
    final String apiKeyUpdateLogMessage = isUpdate
        ? "Updating api keys for {} from topic (sequence id: {})"
        : "Read null value for key {}, deleting from key store (sequence id: {})";
    if (State.RUNNING.equals(state.get())) {
      LOG.info(apiKeyUpdateLogMessage, key, sequenceId);
    } else {
      LOG.debug(apiKeyUpdateLogMessage, key, sequenceId);
    }
  }

  protected abstract void deleteCredential(String key);

  /**
   * Each state carries a fixed byte code exposed by value().
   */
  public enum State {
    NOT_RUNNING((byte) 0),
    STARTING((byte) 1),
    RUNNING((byte) 2),
    SHUTTING_DOWN((byte) 3),
    SHUTDOWN_COMPLETE((byte) 4),
    FAILED_TO_START((byte) 5);

    private final byte value;

    State(byte value) {
      this.value = value;
    }

    public byte value() {
      return value;
    }
  }

  /**
   * Returns null when no store is configured for the session or after the registered one has
   * closed.
   */
  public static BaseMultiTenantSaslSecretsStore getInstance(String brokerSessionUuid) {
    synchronized (INSTANCES) {
      return INSTANCES.get(brokerSessionUuid);
    }
  }

  /**
   * Shares this object's lock with the map writers, so a lookup never sees one direction updated
   * without the other.
   */
  public synchronized Optional<String> userId(String userResourceId) {
    return Optional.ofNullable(resourceIdToUserId.get(userResourceId));
  }

  public synchronized Optional<String> userResourceId(String userId) {
    return Optional.ofNullable(userIdToResourceId.get(userId));
  }

  protected abstract Map<String, Object> getConsumerConfig(Map<String, ?> config);

  private String getTopicName(Map<String, ?> config) {
    // The cast requires a String; a null or empty value is rejected.
    String topicFromConfig = (String) config.get("confluent.cdc.api.keys.topic");
    if (topicFromConfig == null || topicFromConfig.isEmpty()) {
      throw new ConfigException(
          "Missing value of config: confluent.cdc.api.keys.topic");
    }
    return topicFromConfig;
  }

  private Long getTopicLoadTimeout(Map<String, ?> config) {
    // The value must be a Long object; zero and negative values fail with the same missing-config
    // message as an absent one.
    Long topicLoadTimeoutMs = (Long) config.get("confluent.cdc.api.keys.load.timeout.ms");
    if (topicLoadTimeoutMs == null || topicLoadTimeoutMs <= 0) {
      throw new ConfigException(
          "Missing value of config: confluent.cdc.api.keys.load.timeout.ms");
    }
    return topicLoadTimeoutMs;
  }
}
