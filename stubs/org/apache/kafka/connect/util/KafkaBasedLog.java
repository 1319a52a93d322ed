// Replacement for connect-runtime's KafkaBasedLog, whose constructor differs from the one the store
// calls (see README): reads a whole topic into a callback, then follows it. It never writes.
package org.apache.kafka.connect.util;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike connect-runtime's KafkaBasedLog, this class has no send or readToEnd methods, so after
 * start nothing can write to the topic or ask for it to be read to its end again.
 */
public class KafkaBasedLog<K, V> {

  private static final Logger LOG = LoggerFactory.getLogger(KafkaBasedLog.class);

  private final String topic;
  private final Map<String, Object> consumerConfigs;
  private final Callback<ConsumerRecord<K, V>> consumedCallback;
  private final Time time;
  private final Runnable initializer;
  private final long loadTimeoutMs;
  private KafkaConsumer<K, V> consumer;
  private Thread thread;
  private volatile boolean stopRequested;

  /**
   * Null producerConfigs and a null initializer mean none: this log only reads.
   */
  public KafkaBasedLog(String topic, Map<String, Object> producerConfigs,
                       Map<String, Object> consumerConfigs,
                       Callback<ConsumerRecord<K, V>> consumedCallback, Time time,
                       Runnable initializer, long loadTimeoutMs) {
    this.topic = topic;
    this.consumerConfigs = consumerConfigs;
    this.consumedCallback = consumedCallback;
    this.time = time;
    this.initializer = initializer;
    this.loadTimeoutMs = loadTimeoutMs;
  }

  /**
   * Returns once every partition is read up to the end offsets found here, then keeps following
   * the topic on a thread of its own. Throws when that takes longer than the load timeout.
   */
  public void start() {
    if (initializer != null) {
      initializer.run();
    }
    final long deadline = time.milliseconds() + loadTimeoutMs;
    consumer = new KafkaConsumer<>(consumerConfigs);
    try {
      List<TopicPartition> partitions;
      // A missing topic has no partitions: look again until it shows up or time runs out.
      while ((partitions = consumer.partitionsFor(topic, remaining(deadline)).stream()
          .map(p -> new TopicPartition(p.topic(), p.partition()))
          .collect(Collectors.toList())).isEmpty()) {
        checkDeadline(deadline);
        time.sleep(100);
      }
      consumer.assign(partitions);
      consumer.seekToBeginning(partitions);
      Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions, remaining(deadline));
      for (TopicPartition partition : partitions) {
        while (consumer.position(partition, remaining(deadline)) < endOffsets.get(partition)) {
          checkDeadline(deadline);
          poll(remaining(deadline));
        }
      }
    } catch (RuntimeException e) {
      consumer.close();
      throw e;
    }
    thread = new Thread(this::work, "KafkaBasedLog Work Thread - " + topic);
    thread.setDaemon(true);
    thread.start();
  }

  public void stop() {
    stopRequested = true;
    consumer.wakeup();
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      consumer.close();
    }
    LOG.info("Stopped KafkaBasedLog for topic {}", topic);
  }

  private void work() {
    while (!stopRequested) {
      try {
        poll(Duration.ofMillis(Long.MAX_VALUE));
      } catch (WakeupException e) {
        // stop() asked this thread to end.
      } catch (Exception e) {
        consumedCallback.onCompletion(e, null);
      }
    }
  }

  private void poll(Duration timeout) {
    for (ConsumerRecord<K, V> record : consumer.poll(timeout)) {
      consumedCallback.onCompletion(null, record);
    }
  }

  private Duration remaining(long deadline) {
    return Duration.ofMillis(Math.max(0, deadline - time.milliseconds()));
  }

  private void checkDeadline(long deadline) {
    if (time.milliseconds() >= deadline) {
      throw new TimeoutException("Could not read topic " + topic + " to its end within "
          + loadTimeoutMs + " ms");
    }
  }
}
