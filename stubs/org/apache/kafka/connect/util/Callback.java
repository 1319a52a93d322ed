// Stand-in for connect-runtime's Callback, written here beside KafkaBasedLog (see README).
package org.apache.kafka.connect.util;

public interface Callback<V> {

  void onCompletion(Throwable error, V result);
}
