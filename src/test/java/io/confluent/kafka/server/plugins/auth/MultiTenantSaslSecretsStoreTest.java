/*
 * Tests the broker-side store against a one-node cluster that is started once for the class, with
 * one shared producer writing API-key records. Each test builds its stores through newStore, which
 * records them so closeStores can close them afterwards. Most tests also make a fresh topic, so
 * records never carry over between tests. Records carry a sequence_id header, and checks of live
 * state poll a condition because the store applies records on its own thread.
 */
package io.confluent.kafka.server.plugins.auth;

import static org.junit.jupiter.api.Assertions.*;

import io.confluent.kafka.multitenant.utils.AuthUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.common.errors.SecretsLogFailedException;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MultiTenantSaslSecretsStoreTest {

  /**
   * Only the listener name tells these apart. config names EXTERNAL and OTHER as multitenant,
   * which leaves INTERNAL and the null name outside.
   */
  private static final Endpoint EXTERNAL = endpoint("EXTERNAL");
  private static final Endpoint OTHER = endpoint("OTHER");
  private static final Endpoint INTERNAL = endpoint("INTERNAL");
  private static final Endpoint UNNAMED = endpoint(null);

  private static KafkaClusterTestKit cluster;
  private static KafkaProducer<String, String> producer;
  /**
   * JUnit makes a new instance for each test, so this list holds only the current test's stores.
   */
  private final List<MultiTenantSaslSecretsStore> stores = new ArrayList<>();

  @BeforeAll
  static void startBroker() throws Exception {
    cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true)
        .setNumBrokerNodes(1).setNumControllerNodes(1).build()).build();
    cluster.format();
    cluster.startup();
    cluster.waitForReadyBrokers();
    producer = new KafkaProducer<>(Map.of(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG,
        cluster.bootstrapServers()), new StringSerializer(), new StringSerializer());
  }

  @AfterAll
  static void stopBroker() throws Exception {
    producer.close();
    cluster.close();
  }

  @AfterEach
  void closeStores() {
    // Stores a test already closed are closed again here, so close must tolerate a second call.
    stores.forEach(MultiTenantSaslSecretsStore::close);
  }

  private static Endpoint endpoint(String listener) {
    return new Endpoint(listener, SecurityProtocol.PLAINTEXT, "localhost", 9092);
  }

  private static String newTopic() throws Exception {
    return newTopic("api-keys-" + UUID.randomUUID());
  }

  private static String newTopic(String topic) throws Exception {
    try (Admin admin = Admin.create(Map.of(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG,
        cluster.bootstrapServers()))) {
      // One partition with one replica, to fit the single broker; get() waits so sends that follow
      // find the topic.
      admin.createTopics(List.of(new NewTopic(topic, 1, (short) 1))).all().get();
    }
    return topic;
  }

  private static Map<String, Object> config(String topic) {
    Map<String, Object> config = new HashMap<>();
    // A fresh session per config keeps stores from different tests apart in the per-session
    // registry, where a second store under the same session is refused.
    config.put(MultiTenantSaslSecretsStore.BROKER_SESSION_UUID_CONFIG, UUID.randomUUID().toString());
    config.put("confluent.cdc.api.keys.topic", topic);
    config.put("confluent.cdc.api.keys.load.timeout.ms", 30000L);
    // The space after the comma relies on the listener-name parser trimming each name.
    config.put(ConfluentConfigs.MULTITENANT_LISTENER_NAMES_CONFIG, "EXTERNAL, OTHER");
    return config;
  }

  private MultiTenantSaslSecretsStore newStore() {
    MultiTenantSaslSecretsStore store = new MultiTenantSaslSecretsStore(Map.of(
        CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, cluster.bootstrapServers()), new Metrics());
    stores.add(store);
    return store;
  }

  private MultiTenantSaslSecretsStore configured(Map<String, Object> config) {
    MultiTenantSaslSecretsStore store = newStore();
    store.configure(config);
    return store;
  }

  private MultiTenantSaslSecretsStore running(Map<String, Object> config) throws Exception {
    MultiTenantSaslSecretsStore store = configured(config);
    // Starts only EXTERNAL and waits up to 30 s for its future, so the store returned has finished
    // its initial load and is following the topic.
    store.start(List.of(EXTERNAL)).get(EXTERNAL).get(30, TimeUnit.SECONDS);
    return store;
  }

  private static String entry(String key, String userId, String resourceId) {
    // entry("k1", "u1", "r1") gives {"k1": {"userId": "u1", "userResourceId": "r1"}}, with the
    // record key repeated inside the value.
    return "{\"" + key + "\": {\"userId\": \"" + userId + "\", \"userResourceId\": \"" + resourceId
        + "\"}}";
  }

  private static void send(String topic, String key, long sequenceId, String value) throws Exception {
    ProducerRecord<String, String> record = new ProducerRecord<>(topic, key, value);
    record.headers().add(AuthUtils.EVENTS_SEQUENCE_ID_HEADER, Long.toString(sequenceId).getBytes());
    // get() waits for the broker's acknowledgement, so the record is in the topic when send
    // returns.
    producer.send(record).get();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      // Fails the test once 30 s pass; until then the condition is checked every 50 ms.
      assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
      Thread.sleep(50);
    }
  }

  private static double metric(MultiTenantSaslSecretsStore store, String name) {
    // Reads a tag-less metric of the store's group; the cast throws if the metric is not
    // registered.
    return (double) store.metrics.metric(store.metrics.metricName(name,
        BaseMultiTenantSaslSecretsStore.METRICS_GROUP)).metricValue();
  }

  @Test
  void configureRegistersOneInstancePerSession() {
    Map<String, Object> config = config("api-keys");
    MultiTenantSaslSecretsStore store = configured(config);
    // Configuring the same store again with the same session is accepted, while another store
    // under that session gets UnsupportedOperationException.
    store.configure(config);
    String session = (String) config.get(MultiTenantSaslSecretsStore.BROKER_SESSION_UUID_CONFIG);
    assertSame(store, BaseMultiTenantSaslSecretsStore.getInstance(session));
    assertThrows(UnsupportedOperationException.class, () -> newStore().configure(config));

    for (String key : List.of("confluent.cdc.api.keys.topic", "confluent.cdc.api.keys.load.timeout.ms")) {
      Map<String, Object> missing = config("api-keys");
      missing.remove(key);
      // Each of the two required keys, when absent, gives ConfigException on its own.
      assertThrows(ConfigException.class, () -> newStore().configure(missing));
    }
    Map<String, Object> zeroTimeout = config("api-keys");
    zeroTimeout.put("confluent.cdc.api.keys.load.timeout.ms", 0L);
    assertThrows(ConfigException.class, () -> newStore().configure(zeroTimeout));
  }

  @Test
  void startLoadsTheTopicBeforeMultitenantEndpointsOpen() throws Exception {
    String topic = newTopic();
    // Written before the store starts, so these keys can only come from the initial load.
    send(topic, "k1", 1, entry("k1", "u1", "r1"));
    send(topic, "k2", 1, entry("k2", "u2", "r2"));
    MultiTenantSaslSecretsStore store = configured(config(topic));
    assertNull(store.load());

    Map<Endpoint, CompletableFuture<Void>> futures =
        store.start(List.of(EXTERNAL, OTHER, INTERNAL, UNNAMED));
    // The two multitenant endpoints share one future, while the others are complete at once and
    // never wait for the load.
    assertSame(futures.get(EXTERNAL), futures.get(OTHER));
    assertTrue(futures.get(INTERNAL).isDone() && futures.get(UNNAMED).isDone());
    futures.get(EXTERNAL).get(30, TimeUnit.SECONDS);
    assertEquals(Set.of("k1", "k2"), store.load().entries().keySet());
    // The load-time metric holds a number, not NaN, once the load is done.
    assertFalse(Double.isNaN(metric(store, "api-key-topic-load-time")));
    // A second start on the same store throws IllegalStateException.
    assertThrows(IllegalStateException.class, () -> store.start(List.of(EXTERNAL)));
  }

  @Test
  void liveChangesShowInLoadLookUpsAndSensors() throws Exception {
    String topic = newTopic();
    MultiTenantSaslSecretsStore store = running(config(topic));
    // Sent after start, so it reaches the store through the follow thread rather than the initial
    // load.
    send(topic, "k1", 1, entry("k1", "u1", "r1"));
    await(() -> store.load().entries().containsKey("k1"));
    assertNotNull(store.metrics.getSensor("ApiKeyAuthentication:k1"));

    // Sequence id 2 is above 1, so the update is applied: u1 moves from r1 to r2, and the reverse
    // lookup by r2 follows.
    send(topic, "k1", 2, entry("k1", "u1", "r2"));
    await(() -> store.userResourceId("u1").equals(Optional.of("r2")));
    assertEquals(Optional.of("u1"), store.userId("r2"));

    // A null value deletes the key, which removes its sensor and its user mapping.
    send(topic, "k1", 3, null);
    await(() -> store.load().entries().isEmpty());
    assertNull(store.metrics.getSensor("ApiKeyAuthentication:k1"));
    assertEquals(Optional.empty(), store.userId("r2"));
  }

  @Test
  void userMappingStaysWhileAnotherKeyOfTheUserRemains() throws Exception {
    String topic = newTopic();
    MultiTenantSaslSecretsStore store = running(config(topic));
    // Both keys belong to user u1 with resource r1, so deleting k1 alone must leave the mapping in
    // place.
    send(topic, "k1", 1, entry("k1", "u1", "r1"));
    send(topic, "k2", 1, entry("k2", "u1", "r1"));
    send(topic, "k1", 2, null);
    await(() -> store.load().entries().keySet().equals(Set.of("k2")));
    assertEquals(Optional.of("r1"), store.userResourceId("u1"));
    assertEquals(Optional.of("u1"), store.userId("r1"));

    send(topic, "k2", 2, null);
    await(() -> store.load().entries().isEmpty());
    assertEquals(Optional.empty(), store.userResourceId("u1"));
    assertEquals(Optional.empty(), store.userId("r1"));
  }

  @Test
  void missingTopicFailsTheMultitenantEndpointAfterTheTimeout() {
    Map<String, Object> config = config("no-such-topic");
    // One second is enough to fail, since this topic is never created.
    config.put("confluent.cdc.api.keys.load.timeout.ms", 1000L);
    // Names are given as a list here; with only EXTERNAL named, OTHER's future is complete at
    // once.
    config.put(ConfluentConfigs.MULTITENANT_LISTENER_NAMES_CONFIG, List.of("EXTERNAL"));
    MultiTenantSaslSecretsStore store = configured(config);

    Map<Endpoint, CompletableFuture<Void>> futures = store.start(List.of(EXTERNAL, OTHER));
    assertTrue(futures.get(OTHER).isDone());
    ExecutionException e = assertThrows(ExecutionException.class,
        () -> futures.get(EXTERNAL).get(30, TimeUnit.SECONDS));
    // The failure reaches the endpoint as SecretsLogFailedException, and load stays null.
    assertInstanceOf(SecretsLogFailedException.class, e.getCause());
    assertNull(store.load());
  }

  @Test
  void closeUnregistersStopsReadingAndRemovesMetrics() throws Exception {
    String topic = newTopic();
    Map<String, Object> config = config(topic);
    MultiTenantSaslSecretsStore store = running(config);
    store.configure(config);
    String session = store.sessionUuid;
    MultiTenantSaslSecretsStore other = newStore();
    // The second store is refused, and closing it must not unregister the first.
    assertThrows(UnsupportedOperationException.class, () -> other.configure(config));
    other.close();
    assertSame(store, BaseMultiTenantSaslSecretsStore.getInstance(session));

    // entries() is the live map, so it would still change if the log kept reading after close.
    MultiTenantSaslSecrets secrets = store.load();
    store.close();
    assertNull(BaseMultiTenantSaslSecretsStore.getInstance(session));
    send(topic, "k1", 1, entry("k1", "u1", "r1"));
    // Gives a log that wrongly kept running time to apply the record just sent.
    Thread.sleep(1000);
    assertTrue(secrets.entries().isEmpty());
    // Closing also removes the store's own metrics and sensors.
    assertNull(store.metrics.metric(store.metrics.metricName("active-api-key-count",
        BaseMultiTenantSaslSecretsStore.METRICS_GROUP)));
    assertNull(store.metrics.getSensor("ApiKeyCreation"));

    // Closed while loading: the log is stopped once the topic shows up and the load ends.
    String late = "api-keys-" + UUID.randomUUID();
    MultiTenantSaslSecretsStore loading = configured(config(late));
    // Started against a topic that does not exist yet, so the load is still pending when close is
    // called.
    CompletableFuture<Void> loaded = loading.start(List.of(EXTERNAL)).get(EXTERNAL);
    loading.close();
    newTopic(late);
    loaded.get(30, TimeUnit.SECONDS);
    assertNull(loading.load());
  }

  @Test
  void olderOrInvalidRecordsAreDroppedAndCountsFollow() {
    MultiTenantSaslSecretsStore store = configured(config("api-keys"));
    // updateSecrets is called directly with the sequence id, so no broker reading is involved.
    store.updateSecrets(new ConsumerRecord<>("t", 0, 0L, "k1", entry("k1", "u1", "r1")), 2);
    // Sequence id 2 is not above the 2 already held for k1, so "old" is dropped and r1 stays.
    store.updateSecrets(new ConsumerRecord<>("t", 0, 1L, "k1", entry("k1", "u1", "old")), 2);
    assertEquals(Optional.of("r1"), store.userResourceId("u1"));
    assertEquals(1.0, metric(store, "active-api-key-count"));
    assertTrue(metric(store, "api-key-creation-rate") > 0);

    long sequenceId = 3;
    // Sequence ids 3, 4 and 5 carry text that is not JSON, an entry keyed k2 under record key k1,
    // and a two-key map whose entries lack userResourceId.
    for (String bad : List.of("not json", entry("k2", "u1", "bad"),
        "{\"k1\": {\"userId\": \"u1\"}, \"k3\": {\"userId\": \"u1\"}}")) {
      store.updateSecrets(new ConsumerRecord<>("t", 0, sequenceId, "k1", bad), sequenceId);
      // Each rejected value still advances k1's last sequence id to its own id, and the
      // post-increment moves on to the next id.
      assertEquals(sequenceId++, store.getLastSequenceId().get("k1"));
    }
    // None of the rejected values replaced the entry.
    assertEquals(Optional.of("r1"), store.userResourceId("u1"));

    // A null value at sequence id 9 deletes k1, so the active count falls to 0 and the deletion
    // rate rises.
    store.updateSecrets(new ConsumerRecord<>("t", 0, 9L, "k1", null), 9);
    assertEquals(0.0, metric(store, "active-api-key-count"));
    assertTrue(metric(store, "api-key-deletion-rate") > 0);
  }

  @Test
  void recordsWithoutKeyOrSequenceIdAreIgnored() {
    MultiTenantSaslSecretsStore store = configured(config("api-keys"));
    // A record with a sequence id but no key, then one with a key but no sequence id; read applies
    // neither and records no sequence id.
    ConsumerRecord<String, String> noKey = new ConsumerRecord<>("t", 0, 0L, null, entry("k1", "u1", "r1"));
    noKey.headers().add(AuthUtils.EVENTS_SEQUENCE_ID_HEADER, "1".getBytes());
    store.read(noKey);
    store.read(new ConsumerRecord<>("t", 0, 1L, "k1", entry("k1", "u1", "r1")));
    assertEquals(0.0, metric(store, "active-api-key-count"));
    assertTrue(store.getLastSequenceId().isEmpty());
  }
}
