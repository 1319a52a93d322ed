// Stand-in for the broker's own config class, which is not served: only what the store calls.
package org.apache.kafka.common.config.internals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConfluentConfigs {

  public static final String MULTITENANT_LISTENER_NAMES_CONFIG =
      "confluent.multitenant.listener.names";

  /**
   * The listener names, given as a comma-separated string or a list; defaultValue stands in when
   * the config is absent, and with neither the list is empty.
   */
  public static List<String> multitenantListenerNames(Map<String, ?> config, String defaultValue) {
    Object value = config.get(MULTITENANT_LISTENER_NAMES_CONFIG);
    if (value == null) {
      value = defaultValue;
    }
    if (value == null) {
      return Collections.emptyList();
    }
    List<?> names = value instanceof List ? (List<?>) value : Arrays.asList(value.toString().split(","));
    return names.stream().map(name -> name.toString().trim()).filter(name -> !name.isEmpty())
        .collect(Collectors.toList());
  }
}
