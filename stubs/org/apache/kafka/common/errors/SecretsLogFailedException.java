// Stand-in for the broker's exception of this name, which is not served.
package org.apache.kafka.common.errors;

import org.apache.kafka.common.KafkaException;

public class SecretsLogFailedException extends KafkaException {

  public SecretsLogFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
