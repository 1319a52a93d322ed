/*
 * Runs the broker-side store by hand, either against the bootstrap servers given or against a
 * one-node cluster started here, where the topic is also created. It configures the store under a
 * random session id, starts it with a multitenant EXTERNAL endpoint and a plain INTERNAL one, then
 * waits on each endpoint's future and prints a failure instead of exiting. It then reads standard
 * input until end of input: an empty line prints the loaded API keys and the store's metrics, and
 * any other line is looked up in both directions. Teardown undoes setup in reverse order.
 */
package io.confluent.kafka.server.plugins.auth;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;

/**
 * Does a broker's part for the store: arguments [bootstrap servers] [topic]. Without servers it
 * runs a one-node broker of its own and creates the topic there.
 */
public class MultiTenantSaslSecretsStoreExample {

  public static void main(String[] args) throws Exception {
    // The topic argument can only follow a servers argument, so the built-in cluster always uses
    // "api-keys".
    String topic = args.length > 1 ? args[1] : "api-keys";
    KafkaClusterTestKit cluster = null;
    String bootstrap;
    if (args.length > 0) {
      bootstrap = args[0];
    } else {
      cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true)
          .setNumBrokerNodes(1).setNumControllerNodes(1).build()).build();
      // format writes the node's storage before startup, and waitForReadyBrokers blocks so the
      // admin client finds a live broker.
      cluster.format();
      cluster.startup();
      cluster.waitForReadyBrokers();
      bootstrap = cluster.bootstrapServers();
      try (Admin admin = Admin.create(Map.of(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, bootstrap))) {
        // One partition with one replica, the most a single broker can hold; get() waits so the
        // topic exists before the store starts reading it.
        admin.createTopics(List.of(new NewTopic(topic, 1, (short) 1))).all().get();
      }
    }
    System.out.println("bootstrap servers: " + bootstrap + ", topic: " + topic);

    String sessionId = UUID.randomUUID().toString();
    Metrics metrics = new Metrics();
    // The store registers its metrics on this Metrics, which printState reads back.
    MultiTenantSaslSecretsStore store = new MultiTenantSaslSecretsStore(
        Map.of(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, bootstrap), metrics);
    // The load timeout must be a positive Long (the tests reject zero). Only EXTERNAL is named as
    // a multitenant listener, so INTERNAL is not meant to wait for the load.
    store.configure(Map.of(MultiTenantSaslSecretsStore.BROKER_SESSION_UUID_CONFIG, sessionId,
        "confluent.cdc.api.keys.topic", topic,
        "confluent.cdc.api.keys.load.timeout.ms", 10000L,
        ConfluentConfigs.MULTITENANT_LISTENER_NAMES_CONFIG, "EXTERNAL"));
    Map<Endpoint, CompletableFuture<Void>> futures = store.start(List.of(
        new Endpoint("EXTERNAL", SecurityProtocol.SASL_PLAINTEXT, "localhost", 9092),
        new Endpoint("INTERNAL", SecurityProtocol.PLAINTEXT, "localhost", 9093)));
    // Each get blocks until that endpoint's future ends. A failure arrives wrapped in
    // ExecutionException, and both its cause and the cause's cause are printed, the second
    // possibly as null.
    for (Map.Entry<Endpoint, CompletableFuture<Void>> e : futures.entrySet()) {
      try {
        e.getValue().get();
        System.out.println(e.getKey().listener() + " is ready");
      } catch (ExecutionException failure) {
        System.out.println(e.getKey().listener() + " failed: " + failure.getCause()
            + ", caused by " + failure.getCause().getCause());
      }
    }

    // Looked up by session id as a broker would do it, so this shows that configure registered the
    // store.
    BaseMultiTenantSaslSecretsStore registered = BaseMultiTenantSaslSecretsStore.getInstance(sessionId);
    printState(registered, metrics);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isEmpty()) {
        printState(registered, metrics);
      } else {
        // The input is passed to userId as a resource id and to userResourceId as a user id; each
        // result prints as an Optional.
        System.out.println("userId(" + line + ") = " + registered.userId(line)
            + ", userResourceId(" + line + ") = " + registered.userResourceId(line));
      }
    }
    // The store closes first so its log stops reading while the broker is still up.
    store.close();
    metrics.close();
    if (cluster != null) {
      cluster.close();
    }
    System.out.println("closed the store" + (cluster != null ? " and the broker" : ""));
  }

  private static void printState(BaseMultiTenantSaslSecretsStore store, Metrics metrics) {
    MultiTenantSaslSecrets secrets = store.load();
    if (secrets == null) {
      System.out.println("load() is null: the store is not running");
    } else {
      secrets.entries().forEach((key, entry) -> System.out.println("api key " + key + ": userId "
          + entry.userId() + ", userResourceId " + entry.userResourceId()));
    }
    // A new Metrics also registers its own count metric in another group, which this filter hides.
    metrics.metrics().forEach((name, metric) -> {
      if (name.group().equals(BaseMultiTenantSaslSecretsStore.METRICS_GROUP)) {
        System.out.println(name.name() + " " + name.tags() + " = " + metric.metricValue());
      }
    });
  }
}
